/*
 * A widget picker cell that shows a widget's name, an optional span and a preview image.
 * bindWidget stores the widget object as the view's tag and fills in the name and span.
 * updatePreview then hands that tag to the preview image view, which loads the picture. Widgets
 * are platform AppWidgetProviderInfo or CustomWidgetInfo objects.
 */
package com.valvatec.launcher.ui.editview;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.item.CustomWidgetInfo;

public class PagedViewWidget extends FrameLayout {
	
	public PagedViewWidget(Context context){
		this(context, null);
	}
	
	public PagedViewWidget(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public PagedViewWidget(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// A ViewGroup skips its own onDraw by default; this turns drawing back on.
		setWillNotDraw(false);
		setClipToPadding(false);
	}
	
	public final void bindWidget(Object widget, int [] xy){
		setTag(widget);
		
		findViewById(R.id.widget_preview);
		final TextView name = (TextView) findViewById(R.id.widget_name);
		// For any other type the name text is left as it was.
		if (widget instanceof AppWidgetProviderInfo) {
			name.setText(((AppWidgetProviderInfo) widget).label);
		}else if (widget instanceof CustomWidgetInfo){
			name.setText(((CustomWidgetInfo) widget).title);
		}
		
		final WidgetCellView cell = (WidgetCellView) findViewById(R.id.widget_cell);
    	// Nothing happens when xy is null or the layout has no cell view.
    	if (cell != null && xy != null) cell.setSpan(xy[0], xy[1]);
	}
	
	public final void updatePreview(){
		PagedViewWidgetImageView image = (PagedViewWidgetImageView) findViewById(R.id.widget_preview);
		if (image != null){
			image.setAlpha(1.0F);
			image.setPreviewTag(getTag());
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    super.onTouchEvent(ev);
	    // Always consumes the event, so the cell gets the whole gesture even when super does not
	    // handle it.
	    return true;
	}
}
