package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * A page of the widget list: a grid of cellCountX columns by cellCountY rows. Its width is at
 * most its minimum width, so every page has the width of one full grid.
 */
public class PagedViewGridLayout extends GridLayout implements Page {
	private final int cellCountX;
	private final int cellCountY;

	public PagedViewGridLayout(Context context, int cellCountX, int cellCountY) {
		super(context, null, 0);
		this.cellCountX = cellCountX;
		this.cellCountY = cellCountY;
	}

	public int getCellCountX() {
		return cellCountX;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The minimum width (one full grid) caps the width offered, so a wide pager still gives
		// every page the same width. The height spec passes through unchanged.
		int width = Math.min(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	}

	/** All items are added: the page is kept in a layer so scrolling it is cheap. */
	public void onPageFilled() {
		// The layer is set only once the page is complete; removeAllViewsOnPage drops it again.
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public void removeAllViewsOnPage() {
		removeAllViews();
		// An emptied page keeps no hardware layer.
		setLayerType(LAYER_TYPE_NONE, null);
	}

	/** Layout params of a page inside the pager: it fills the pager. */
	public static class PageLayoutParams extends ViewGroup.LayoutParams {
		public PageLayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}
	}
}
