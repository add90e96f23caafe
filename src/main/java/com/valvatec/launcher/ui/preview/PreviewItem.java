/*
 * Provides the view for one preview slot: a preview image and a bottom image found after
 * inflation. Taps and long presses on the image go to the listener as item clicks, and taps on the
 * bottom image report page selection with the item's tag index. The owner sets the tag and the
 * listener. With no listener, taps are ignored and long presses are consumed.
 */
package com.valvatec.launcher.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pribevia.privacy.R;

public class PreviewItem extends FrameLayout {
	private ImageView previewImage, bottomImage;
	private OnPreviewItemListener listener;
	public PreviewItem(Context context) {
		super(context);
	}

	public PreviewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		previewImage = (ImageView) findViewById(R.id.preview_image);
		previewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(PreviewItem.this);
				}
			}
		});
		previewImage
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public final boolean onLongClick(View v) {
						// With no listener, the long press is still consumed by returning true.
						return listener != null ? listener.onItemLongClick(PreviewItem.this) : true;
					}
				});
		bottomImage = (ImageView) findViewById(R.id.preview_bottom);
		bottomImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (listener != null) {
					// The tag must be a Preview.PreviewTag set by the owner; its current index is
					// reported, which follows the item when it is shifted.
					Preview.PreviewTag itemTag = (Preview.PreviewTag) PreviewItem.this.getTag();
					listener.onPageSelected(itemTag.index);
				}
			}
		});
	}

	final void setPreviewBitmap(Bitmap bitmap) {
		previewImage.setImageBitmap(bitmap);
	}

	final void setAddIcon() {
		previewImage.setImageResource(R.drawable.home_preview_icon_add);
	}

	@Override
	public void setBackgroundResource(int resId) {
		previewImage.setBackgroundResource(resId);
	}

	final void setListener(OnPreviewItemListener listener) {
		this.listener = listener;
	}

	final void setBottomVisible(boolean visible) {
		// GONE also removes the bottom image from layout, unlike INVISIBLE.
		bottomImage.setVisibility(visible ? VISIBLE : View.GONE);
	}

	public interface OnPreviewItemListener {
		void onItemClick(View view);

		boolean onItemLongClick(View view);

		void onPageSelected(int index);
	}

	final void setDefaultScreenIcon(boolean isDefault) {
		bottomImage.setImageResource(isDefault ? R.drawable.home_preview_icon_default_screen : R.drawable.home_preview_icon_normal_screen);
	}
}
