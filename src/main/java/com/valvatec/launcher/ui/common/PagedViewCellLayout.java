package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page laid out as a grid of equal cells. The widget list measures one to learn how many cells
 * fit and how wide a full page is; before Ice Cream Sandwich it is also the page type.
 */
public class PagedViewCellLayout extends ViewGroup implements Page {
	/**
	 * Horizontal offset applied when the page is drawn; it stands in for View.setTranslationX on
	 * platforms that lack it.
	 */
	public float translationX;
	private int cellWidth;
	private int cellHeight;
	private int cellCountX;
	private int cellCountY;

	public PagedViewCellLayout(Context context) {
		super(context);
	}

	public void setCellDimensions(int width, int height) {
		cellWidth = width;
		cellHeight = height;
		requestLayout();
	}

	/**
	 * Counts the cells that fit into width by height (padding taken off), at least one and at
	 * most maxCellCountX by maxCellCountY.
	 */
	public void calculateCellCount(int width, int height, int maxCellCountX, int maxCellCountY) {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		int availableHeight = height - getPaddingTop() - getPaddingBottom();
		// A cell size of 0 counts as one cell, so each axis gets at least one cell. Example: 500
		// free px with 120 px cells gives 4, then capped by maxCellCountX.
		cellCountX = Math.min(maxCellCountX, Math.max(1, cellWidth > 0 ? availableWidth / cellWidth : 1));
		cellCountY = Math.min(maxCellCountY, Math.max(1, cellHeight > 0 ? availableHeight / cellHeight : 1));
		requestLayout();
	}

	public int getCellCountX() {
		return cellCountX;
	}

	public int getCellCountY() {
		return cellCountY;
	}

	/** Width of a full row of cells plus the padding. */
	public int getContentWidth() {
		// Example: 4 cells of 120 px with 10 px padding on each side give 500.
		return cellCountX * cellWidth + getPaddingLeft() + getPaddingRight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Under AT_MOST or UNSPECIFIED the page takes the size of its grid, not the size offered.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			width = getContentWidth();
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = cellCountY * cellHeight + getPaddingTop() + getPaddingBottom();
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child gets exactly one cell; there are no spans.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children fill the cells row by row.
		int count = getChildCount();
		for (int i = 0; i < count && cellCountX > 0; i++) {
			View child = getChildAt(i);
			// Child i goes to column i % cellCountX, row i / cellCountX. Example: with 4 columns,
			// child 5 sits in column 1 of row 1.
			int left = getPaddingLeft() + (i % cellCountX) * cellWidth;
			int top = getPaddingTop() + (i / cellCountX) * cellHeight;
			child.layout(left, top, left + cellWidth, top + cellHeight);
		}
	}

	@Override
	public void removeAllViewsOnPage() {
		removeAllViews();
	}
}
