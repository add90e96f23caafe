/*
 * An image view for widget previews that asks WidgetPreviewCache to load the image for its tag.
 * The load runs on attach, or at once when the tag is set while the view is attached.
 * layoutEnabled lets callers suppress layout requests.
 */
package com.valvatec.launcher.ui.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvatec.launcher.data.WidgetPreviewCache;

class PagedViewWidgetImageView extends ImageView{
	
	public PagedViewWidgetImageView (Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public boolean layoutEnabled = true;
	
	@Override
	public void requestLayout() {
	    // When false, layout requests, such as those from a new drawable, are dropped and the view
	    // keeps its current size.
	    if (layoutEnabled)
	    	super.requestLayout();
	}
		
	public boolean attached = false;
	
	@Override
	protected void onAttachedToWindow() {
		attached = true;
		Object tag = this.getTag();
		// Loads the preview for a tag that was set before the view was attached.
		if (tag != null) WidgetPreviewCache.getInstance(getContext()).loadPreview(this, tag);
		super.onAttachedToWindow();
	}
	
	public final void setPreviewTag(Object tag){
		this.setTag(tag);
		
		if (attached){
			WidgetPreviewCache.getInstance(this.getContext()).loadPreview(this, tag);
		}
	}
}
