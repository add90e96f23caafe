package com.valvatec.launcher.ui.dragdrop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.LauncherAppWidgetView;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.preview.Preview;
import com.valvatec.launcher.ui.widget.MaskWidgetManager;

/**
 * Bar shown while an item that may be removed is dragged. An app dropped or flung on it is
 * uninstalled through the system; a folder, widget or other item is removed from the store and
 * from the home screen; a screen dragged out of the preview is removed through the controller.
 */
public class DeleteZone extends FrameLayout implements DropTarget2, DragSource {

	/** Value of the direction attribute for a bar that slides in from the top; 1 slides in from the side. */
	private static final int ORIENTATION_HORIZONTAL = 0;

	/**
	 * Read once from the direction attribute. Any value but 0 takes the slide from the side.
	 */
	private final int orientation;
	/** Tints the drag view while it is over the bar. */
	private final Paint hoverPaint = new Paint();
	private LauncherUiController controller;
	private ImageView icon;
	private View draggedView;
	private boolean active;
	private boolean deletable;

	public DeleteZone(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeleteZone);
		orientation = a.getInt(R.styleable.DeleteZone_direction, ORIENTATION_HORIZONTAL);
		a.recycle();
		// SRC_ATOP tints only the drawn pixels of the drag view, so its shape is kept.
		hoverPaint.setColorFilter(new PorterDuffColorFilter(
				context.getResources().getColor(R.color.delete_color_filter), PorterDuff.Mode.SRC_ATOP));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		icon = (ImageView) findViewById(R.id.delete_zone_icon);
		// Shown only from onBeginDrag to onEndDrag.
		setVisibility(View.GONE);
	}

	public final void setController(LauncherUiController controller) {
		this.controller = controller;
	}

	/**
	 * Shows the bar, sliding it in, or hides it. A hidden bar takes no drops.
	 */
	public final void setActive(boolean active) {
		// A repeated call with the same state does nothing, so the slide-in is not restarted
		// during a drag.
		if (this.active == active) {
			return;
		}
		this.active = active;
		if (active) {
			AnimationSet in = new AnimationSet(true);
			in.addAnimation(new AlphaAnimation(0f, 1f));
			if (orientation == ORIENTATION_HORIZONTAL) {
				// Starts one full height above its place and slides down.
				in.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f));
			} else {
				// Starts one full width to the right and slides left.
				in.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
			}
			in.setDuration(200);
			setVisibility(View.VISIBLE);
			startAnimation(in);
		} else {
			// Stops a slide-in that is still running. The bar hides at once, with no animation
			// out.
			clearAnimation();
			setVisibility(View.GONE);
		}
	}

	/**
	 * Called by DragController when a drag that may remove its item starts. The bar becomes the
	 * fling-to-delete target; items that cannot be removed show the disabled icon and are refused.
	 */
	public final void onBeginDrag(Object dragInfo) {
		// Decided once per drag; isDropEnabled uses it for every later drop and fling.
		deletable = canDelete(dragInfo);
		// A view left over from the previous drag must not be removed by this one.
		draggedView = null;
		if (icon != null) {
			icon.setImageResource(deletable ? R.drawable.trashcan : R.drawable.trashcan_disable);
		}
		setActive(true);
		// Registered at the start, not only on enter, so a fling can end here even though the
		// finger never reached the bar.
		controller.getDragController().setCurrentDropTarget(this);
	}

	public final void onEndDrag(boolean success) {
		setActive(false);
		draggedView = null;
		// Cleared so the next drag starts with no target.
		controller.getDragController().setCurrentDropTarget(null);
	}

	/**
	 * The view the drag started from; DragController sets it just before a drop or fling lands here.
	 */
	public final void setDraggedView(View view) {
		draggedView = view;
	}

	/**
	 * Preset items (the app's own shortcuts and folders) and system apps cannot be removed.
	 */
	private boolean canDelete(Object info) {
		// A screen dragged out of the preview can always be removed.
		if (info instanceof Preview.PreviewTag) {
			return true;
		}
		if (!(info instanceof WorkspaceItemInfo)) {
			return false;
		}
		WorkspaceItemInfo item = (WorkspaceItemInfo) info;
		if (item.isPreset) {
			return false;
		}
		// For an app, IconRenderer decides. Every other non-preset item can be removed.
		if (item instanceof ShortcutInfo) {
			return IconRenderer.isRemovable(getContext(), item);
		}
		return true;
	}

	private void delete(DragSource source, Object info) {
		if (info instanceof Preview.PreviewTag) {
			// draggedView is whatever setDraggedView last set, or null.
			controller.onDrop(source, draggedView, info);
			return;
		}
		if (!(info instanceof WorkspaceItemInfo)) {
			return;
		}
		WorkspaceItemInfo item = (WorkspaceItemInfo) info;
		if (item instanceof ShortcutInfo) {
			// The app stays on the home screen until the system has removed its package; the dock
			// and folders put it back themselves.
			controller.uninstallPackage(((ShortcutInfo) item).intent.getComponent().getPackageName());
			return;
		}
		AllDataManager dataManager = AllDataManager.getInstance(getContext());
		if (item instanceof FolderInfo) {
			dataManager.removeFolder((FolderInfo) item);
		} else {
			dataManager.removeItem(item);
		}
		if (item instanceof CustomWidgetInfo) {
			MaskWidgetManager.getInstance(getContext()).sendWidgetDeleted(((CustomWidgetInfo) item).appWidgetId);
		}
		// The workspace leaves a view dropped here in its page; the dock and folders remove theirs.
		if (draggedView instanceof LauncherAppWidgetView) {
			((LauncherAppWidgetView) draggedView).removeWidget();
		} else if (source instanceof Workspace && draggedView != null && draggedView.getParent() instanceof ViewGroup) {
			((ViewGroup) draggedView.getParent()).removeView(draggedView);
		}
	}

	@Override
	public final void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView,
			Object info) {
		delete(source, info);
	}

	/**
	 * Called when a fling to delete has ended on this bar.
	 */
	@Override
	public final void onDragStart(DragSource source, Object info) {
		// A fling runs the same removal as a drop.
		delete(source, info);
	}

	@Override
	public final void onDragEnter(DragSource source, int x, int xOffset, DragController2 dragView, Object info) {
		controller.getDragController().setCurrentDropTarget(this);
		if (dragView != null) {
			// The tint stays until onDragExit clears it.
			dragView.setPaint(hoverPaint);
		}
		if (icon != null) {
			icon.setImageResource(R.drawable.trashcan_hover);
		}
	}

	@Override
	public final void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView,
			Object info) {
	}

	@Override
	public final void onDragExit(DragSource source, int x, int xOffset, DragController2 dragView, Object info) {
		if (dragView != null) {
			dragView.setPaint(null);
		}
		if (icon != null) {
			icon.setImageResource(R.drawable.trashcan);
		}
	}

	@Override
	public final boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragController2 dragView, Object info) {
		// Every drop is refused while the bar is hidden or when canDelete rejected the item.
		return isDropEnabled();
	}

	@Override
	public final boolean isDropEnabled() {
		return active && deletable;
	}

	@Override
	public final void onDragViewChanged(View dropTarget, boolean successfulDrop) {
	}

	@Override
	public final boolean supportsDragAnimation() {
		return false;
	}

	@Override
	public final boolean canFlingToDelete() {
		return false;
	}
}
