/*
 * Shows a swipeable, paged grid of widget previews for choosing a widget to add. loadWidgets
 * gathers installed widget providers, filtered by packages that workspace items mark as hidden,
 * then appends custom widgets read from an XML resource into one mixed list. updatePageCount
 * splits that list into pages of columns × rows, rebuildPages creates empty page views, and
 * bindPage fills one page on request. Page index 0 is the last child view, and scrolling drives
 * the scale, fade and wrap-around transforms of updatePageTransforms and the scroll indicator. A
 * long press hands the pressed widget's info to the OnWidgetActionListener.
 */
package com.valvatec.launcher.ui.widgetlist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.GridLayout;

import com.android.internal.util.XmlUtils;
import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.common.DraggableViewPagger;
import com.valvatec.launcher.ui.common.PagedViewCellLayout;
import com.valvatec.launcher.ui.common.PagedViewGridLayout;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget;
import com.valvatec.launcher.ui.editview.PagedViewWidget;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WidgetPagedView extends DraggableViewPagger implements View.OnClickListener, DropTarget, DragSource {
	/**
	 * Upper bounds for the cell grid; a value below zero leaves that axis unbounded in onMeasure.
	 */
	private int maxWidth;
	private int maxHeight;
	private int cellGapX;
	private int cellGapY;
	/**
	 * Columns and rows per page; their product is the number of widgets on one page.
	 */
	private int columns;
	private int rows;
	/**
	 * Content width of the measuring cell layout, used as each page's minimum width.
	 */
	private int minCellWidth;
	private LauncherUiController dataListener;
	private OnWidgetActionListener actionListener;
	private final LayoutInflater inflater;
	/**
	 * Page count once updatePageCount has run; right after loadWidgets it holds the raw item count
	 * instead.
	 */
	private int pageCount;
	/**
	 * Mixed list of AppWidgetProviderInfo and CustomWidgetInfo entries, in display order.
	 */
	private ArrayList<Object> items;
	/**
	 * Used only to work out cell counts and content width; no shown code adds it as a child.
	 */
	private PagedViewCellLayout cellLayout;
	private WidgetIndicator indicator;
	/**
	 * Shared constants for updatePageTransforms: camera distance, minimum scale, edge pivot ratio,
	 * edge rotation in degrees, and the edge shift ratio for older platforms.
	 */
	private static float CAMERA_DISTANCE = 6500.0F;
	private static float SCALE_FACTOR = 0.48F;
	private static float PIVOT_RATIO = 0.65F;
	private static float ROTATION_ANGLE = 22.0F;
	private static float SHIFT_RATIO = 0.38F;
	WidgetPagedView.SettleInterpolator settleInterpolator = new WidgetPagedView.SettleInterpolator();
	private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(0.9F);
	private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(4.0F);
	/**
	 * Set to 1 by scrollLeft and 2 by scrollRight, and reset to 0 by onSnapComplete.
	 */
	private int pageTurnDirection = 0;

	public WidgetPagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflater = LayoutInflater.from(context);
		this.items = new ArrayList();
		// Attribute indexes follow the styleable's order: max width, max height, horizontal gap,
		// vertical gap, columns (default 2) and rows (default 3).
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppsCustomizePagedView, 0, 0);
		this.maxWidth = a.getInt(0, -1);
		this.maxHeight = a.getInt(1, -1);
		this.cellGapX = a.getDimensionPixelSize(2, 0);
		this.cellGapY = a.getDimensionPixelSize(3, 0);
		this.columns = a.getInt(4, 2);
		this.rows = a.getInt(5, 3);
		a.recycle();
		this.cellLayout = new PagedViewCellLayout(this.getContext());
		this.layoutRequested = false;
		// Only the item list is filled here; page count and pages come later from onMeasure or
		// reloadWidgets.
		this.loadWidgets();
	}

	@Override
	protected final void resetScrollState() {
		super.resetScrollState();
		this.isScrolling = false;
		// The resource integer is a percentage, so a value of 50 gives a slop ratio of 0.5.
		this.setSlopRatio(((float)this.getContext().getResources().getInteger(R.integer.config_appsCustomizeDragSlopeThreshold)) / 100.0F);
	}

	private void loadWidgets() {
		this.items.clear();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.mContext);
		List<WorkspaceItemInfo> allItems = AllDataManager.getInstance(this.mContext).getAllItems();
		ArrayList hidden = new ArrayList();
		ArrayList temp = new ArrayList();
		Iterator allIterator = allItems.iterator();

		// The first pass walks every workspace item and records the package of each itemType 0
		// item whose visible flag is 0. Once those items run out, the provider scan runs and the
		// method returns from inside the loop.
		while(true) {
			WorkspaceItemInfo itemInfo;
			do {
				if(!allIterator.hasNext()) {
					Iterator providerIterator = widgetManager.getInstalledProviders().iterator();

					scanProviders: {
						AppWidgetProviderInfo appWidget;
						while(true) {
							if(!providerIterator.hasNext()) {
								break scanProviders;
							}

							appWidget = (AppWidgetProviderInfo)providerIterator.next();
							// Own widgets are always listed; the others depend on whether their package is in the hidden list
							if(LauncherSettings.isConfigured) {
								// When configured, a foreign provider is listed only if its
								// package is in the hidden list. Otherwise it is listed only if
								// its package is not. A package may appear in hidden more than
								// once, which contains() handles the same way.
								if(hidden.contains(appWidget.provider.getPackageName()) || this.mContext.getPackageName().equals(appWidget.provider.getPackageName())) {
									this.items.add(appWidget);
								}
							} else if(!hidden.contains(appWidget.provider.getPackageName()) || this.mContext.getPackageName().equals(appWidget.provider.getPackageName())) {
								this.items.add(appWidget);
							}
						}
					}

					// Custom widgets go after every system provider, so they fill the last pages.
					this.parseDefaultWidgets(temp);
					this.items.addAll(temp);
					this.pageCount = this.items.size();
					return;
				}

				itemInfo = (WorkspaceItemInfo)allIterator.next();
			} while(itemInfo.itemType != 0);

			if(itemInfo.visible == 0) {
				hidden.add(itemInfo.packageName);
			}
		}
	}

	private void parseDefaultWidgets(List<Object> defaultWidget) {
		int widgetResourceId;
		// A 3-column workspace reads the 3-column default file; any other column count falls back
		// to the 4-column file.
		switch(Integer.valueOf(LauncherSettings.workspaceColumns).intValue()) {
		case 3:
			widgetResourceId = R.xml.default_workspace_3_n;
			break;
		default:
			widgetResourceId = R.xml.default_workspace_4_n;
		}

		try {
			XmlPullParser parser = this.mContext.getResources().getXml(widgetResourceId);
			// Fails with XmlPullParserException unless the root element is "launcher". The catch
			// below then leaves the list empty.
			XmlUtils.beginDocument(parser, "launcher");
			int depth = parser.getDepth();

			int type;
			// Event type 2 is a start tag, 3 an end tag and 1 the end of the document. The loop
			// stops at the end tag of the root level or at the end of the document.
			while(((type = parser.next()) != 3 || parser.getDepth() > depth) && type != 1) {
				if(type == 2) {
					String name = parser.getName();
					if("maskwidget".equals(name)) {
						// Each numeric attribute is parsed with Integer.valueOf. A missing or
						// non-numeric value throws NumberFormatException, which neither catch
						// below handles.
						int screen = Integer.valueOf(parser.getAttributeValue((String)null, "screen")).intValue();
						int spanX = Integer.valueOf(parser.getAttributeValue((String)null, "spanX")).intValue();
						int spanY = Integer.valueOf(parser.getAttributeValue((String)null, "spanY")).intValue();
						int widgetid = Integer.valueOf(parser.getAttributeValue((String)null, "widgetid")).intValue();
						String className = parser.getAttributeValue((String)null, "className");
						String layout = parser.getAttributeValue((String)null, "layout");
						String title = parser.getAttributeValue((String)null, "title");

						// The title attribute holds the name of a string resource
						try {
							Class clazz = Class.forName("com.pribevia.privacy.R$string");
							// Looks up the static int field named by the title in the app's
							// generated string resource class, then resolves it to localized text.
							Field idField = clazz.getField(title);
							idField.setAccessible(true);
							int id = idField.getInt((Object)null);
							title = this.mContext.getString(id);
						} catch (Exception ex) {
							// If the lookup fails, title keeps the raw attribute text and the
							// widget is still added.
							ex.printStackTrace();
						}

						CustomWidgetInfo widgetInfo = new CustomWidgetInfo(widgetid);
						widgetInfo.screen = screen;
						widgetInfo.spanX = spanX;
						widgetInfo.spanY = spanY;
						widgetInfo.packageName = parser.getAttributeValue((String)null, "packageName");
						widgetInfo.maskLayoutName = layout;
						widgetInfo.title = title;
						ComponentName providerName = new ComponentName(widgetInfo.packageName, className);
						Intent intent = new Intent();
						intent.setComponent(providerName);
						widgetInfo.providerName = providerName;
						// Every custom widget gets container -100 and the screen and spans written
						// in the XML.
						widgetInfo.container = -100L;
						defaultWidget.add(widgetInfo);
					}
				}
			}
		} catch (XmlPullParserException ex) {
			// Parse and read errors are swallowed, so widgets added before the failure stay in the
			// list.
			;
		} catch (IOException ex) {
			;
		}

	}

	/**
	 * Order matters: the item list must be rebuilt before the page count is recomputed, and the
	 * pages invalidated after that.
	 */
	public final void reloadWidgets() {
		this.loadWidgets();
		this.updatePageCount();
		this.invalidatePages();
	}

	public final void setDataListener(LauncherUiController dataListener) {
		this.dataListener = dataListener;
	}

	public final void setActionListener(WidgetPagedView.OnWidgetActionListener actionListener) {
		this.actionListener = actionListener;
	}

	@Override
	public final void setCurrentPageIndex(int currentPage) {
		super.setCurrentPageIndex(currentPage);
	}

	@Override
	public final int getCurrentPage() {
		return this.currentPage;
	}

	@Override
	protected final void scrollToPage(int whichPage, int scrollRate, int duration) {
		super.scrollToPage(whichPage, scrollRate, duration);
	}

	private void updatePageCount() {
		if(this.rows != 0 && this.columns != 0) {
			// Example: 13 items with 2 columns and 3 rows gives 6 per page, and ceil(13 / 6) = 3
			// pages. An empty list still yields one page.
			this.pageCount = (int)Math.ceil((double)((float)this.items.size() / (float)(this.columns * this.rows)));
			if(this.pageCount == 0) {
				this.pageCount = 1;
			}

		} else {
			// A zero column or row count would make the division meaningless, so no pages are
			// reported.
			this.pageCount = 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		boolean isLayoutReady = this.isLayoutReady();
		// Cell sizing runs only while the layout is not ready and there is something to show.
		// super.onMeasure runs in every case.
		if(!isLayoutReady && !this.items.isEmpty()) {
			this.prepareLayout();
			this.setMeasuredDimension(widthSize, heightSize);
			int maxWidthConstraint = Integer.MAX_VALUE;
			int maxHeightConstraint = Integer.MAX_VALUE;
			if(this.maxWidth >= 0) {
				// Math.min against Integer.MAX_VALUE simply adopts maxWidth when it is set; the
				// same holds for maxHeight below.
				maxWidthConstraint = Math.min(maxWidthConstraint, this.maxWidth);
			}

			if(this.maxHeight >= 0) {
				maxHeightConstraint = Math.min(maxHeightConstraint, this.maxHeight);
			}

			this.cellLayout.setCellDimensions(this.cellWidth, this.cellHeight);
			this.cellLayout.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
			this.cellLayout.calculateCellCount(widthSize, heightSize, maxWidthConstraint, maxHeightConstraint);
			this.cellCountX = this.cellLayout.getCellCountX();
			this.cellCountY = this.cellLayout.getCellCountY();
			if(this.cellCountY < 3) {
				// At least three rows of cells are kept whatever the available height allows.
				this.cellCountY = 3;
			}

			this.updatePageCount();
			int measuredWidth = this.getMeasuredWidth();
			int measuredHeight = this.getMeasuredHeight();
			// Children may be at most this view's size.
			int childWidthSize = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
			int childHeightSize = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
			this.cellLayout.measure(childWidthSize, childHeightSize);
			// Measuring the template at most this view's size gives the content width that
			// setupPage applies as each page's minimum width.
			this.minCellWidth = this.cellLayout.getContentWidth();
			int availableWidth = Math.max(0, 0);
			this.setPageWidth(availableWidth);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int pageCount = this.getChildCount();
		if(pageCount > 0) {
			// visibleRange receives page indexes, not child indexes; getPageAt maps them back to
			// children.
			this.computeVisiblePages(this.visibleRange);
			int leftScreen = this.visibleRange[0];
			int rightScreen = this.visibleRange[1];
			if(leftScreen != -1 && rightScreen != -1) {
				long drawingTime = this.getDrawingTime();
				int i;
				View v;
				float x;
				if(LauncherApplication.isIceCreamSandwichOrLater()) {
					canvas.save();
					// Clips to the currently visible viewport, which is the scroll offset plus
					// this view's own width and height.
					canvas.clipRect((float)this.mScrollX, (float)this.mScrollY, (float)(this.mScrollX + this.mRight - this.mLeft), (float)(this.mScrollY + this.mBottom - this.mTop));

					// Pages are drawn from the highest visible index down, so lower page indexes
					// end up on top.
					for (i = rightScreen; i >= leftScreen; --i) {
						v = this.getPageAt(i);
						this.drawChild(canvas, v, drawingTime);
					}

					if(this.isLooping && pageCount > 1) {
						// With wrapping enabled, the page from the other end is drawn whenever
						// only the first or only the last page is visible. Its translation comes
						// from updatePageTransforms.
						if(rightScreen == 0 && leftScreen == 0) {
							v = this.getPageAt(pageCount - 1);
							this.drawChild(canvas, v, drawingTime);
						} else if(rightScreen == pageCount - 1 && leftScreen == pageCount - 1) {
							v = this.getPageAt(0);
							this.drawChild(canvas, v, drawingTime);
						}
					}

					canvas.restore();
				} else {
					for (i = leftScreen; i <= rightScreen; ++i) {
						v = this.getPageAt(i);
						if(v instanceof PagedViewCellLayout) {
							// Older platforms keep the horizontal shift in the page's own
							// translationX field rather than the view property, so it is applied
							// by translating the canvas.
							x = ((PagedViewCellLayout)v).translationX;
						} else {
							x = 0.0F;
						}

						canvas.save();
						canvas.translate(x, 0.0F);
						this.drawChild(canvas, v, drawingTime);
						canvas.restore();
					}

					// Draw the opposite end page next to the edge so the pages appear to wrap around
					if(pageCount > 1) {
						if(rightScreen == 0 && leftScreen == 0) {
							v = this.getPageAt(pageCount - 1);
							// The offset is the total span of all pages. Example: three pages 1000
							// wide with 20 spacing give 3060, placing the last page just left of
							// the first.
							x = (float)((v.getMeasuredWidth() + this.pageSpacing) * pageCount);
							canvas.save();
							canvas.translate(-x, 0.0F);
							this.drawChild(canvas, v, drawingTime);
							canvas.restore();
						} else if(rightScreen == pageCount - 1 && leftScreen == pageCount - 1) {
							v = this.getPageAt(0);
							x = (float)((v.getMeasuredWidth() + this.pageSpacing) * pageCount);
							canvas.save();
							canvas.translate(x, 0.0F);
							this.drawChild(canvas, v, drawingTime);
							canvas.restore();
						}
					}
				}

			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return super.onLongClick(v);
	}

	@Override
	public void onClick(View v) {
		WidgetPagedView.OnWidgetActionListener dataObject = this.actionListener;
		Object tag = v.getTag();
	}

	@Override
	protected final void onTouchCancel(MotionEvent ev) {
	}

	@Override
	protected final boolean onChildLongPress(View view) {
		Object data = view.getTag();
		// The tag is the widget info set in bindPage. setActionListener must have been called
		// before any long press reaches this line. Returning true consumes the press.
		this.actionListener.onWidgetAction(view, data);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public final void resetPageState() {
		// Rebuilds pageVisibility with one true entry per child, after emptying every page.
		this.pageVisibility.clear();

		for(int i = 0; i < this.getChildCount(); ++i) {
			((com.valvatec.launcher.ui.common.Page)this.getPageAt(i)).removeAllViewsOnPage();
			this.pageVisibility.add(Boolean.valueOf(true));
		}

	}

	@Override
	public final void rebuildPages() {
		// Rebuilds pageCount empty pages; their content comes later from bindPage. Newer platforms
		// get a grid page with this view's columns and rows, older ones a cell layout page.
		this.removeAllViews();
		Context context = this.getContext();

		for(int i = 0; i < this.pageCount; ++i) {
			Object page;
			if(LauncherApplication.isIceCreamSandwichOrLater()) {
				page = new PagedViewGridLayout(context, this.columns, this.rows);
				this.setupPage((View)page);
				this.addView((View)page, new PagedViewGridLayout.PageLayoutParams());
			} else {
				page = new PagedViewCellLayout(context);
				this.setupPage((View)page);
				this.addView((View)page, new PagedViewGridLayout.PageLayoutParams());
			}
		}

	}

	private void setupPage(View page) {
		page.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
		int measuredWidth = this.getMeasuredWidth();
		int measuredHeight = this.getMeasuredHeight();
		int childWidthSize = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
		int childHeightSize = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
		page.setMinimumWidth(this.minCellWidth);
		// Each page is measured before it is added, bounded by this view's measured size, with
		// padding and minimum width matching the template.
		page.measure(childWidthSize, childHeightSize);
	}

	@Override
	public final void bindPage(int page) {
		// Does nothing for out-of-range pages or on older platforms, where pages stay empty.
		if(page < this.pageCount && LauncherApplication.isIceCreamSandwichOrLater()) {
			int numItemsPerPage = this.columns * this.rows;
			ArrayList pageItems = new ArrayList();
			// Cell width is the content width minus padding and gaps, split evenly. Example: 720
			// content, 20 padding per side, 2 columns and a gap of 16 give (720 − 40 − 16) / 2 =
			// 332.
			int offset = (this.cellLayout.getContentWidth() - this.paddingLeft - this.paddingRight - (this.columns - 1) * this.cellGapX) / this.columns;
			int heightOffset = (this.getMeasuredHeight() - this.paddingTop - this.paddingBottom - (this.rows - 1) * this.cellGapY) / this.rows;
			// Example: with 6 items per page and 13 items, page 1 takes indexes 6–11 and page 2
			// only index 12.
			int startIndex = page * numItemsPerPage;

			for(int index = startIndex; index < Math.min(startIndex + numItemsPerPage, this.items.size()); ++index) {
				pageItems.add(this.items.get(index));
			}

			PagedViewGridLayout layout = (PagedViewGridLayout)this.getPageAt(page);
			// The grid's column count comes from the page's own cell count, not from this.columns
			// used for placement below.
			layout.setColumnCount(layout.getCellCountX());
			int size = 0;
			int[] spanSize = new int[2];

			for(size = 0; size < pageItems.size(); ++size) {
				Object info = pageItems.get(size);
				PagedViewWidget widget = (PagedViewWidget)this.inflater.inflate(R.layout.edit_widget_view, layout, false);
				if(info instanceof AppWidgetProviderInfo) {
					AppWidgetProviderInfo providerInfo = (AppWidgetProviderInfo)info;
					// System providers get a computed span, while custom widgets use their XML
					// spans. An entry of neither type reuses the previous span, starting from {0,
					// 0}.
					spanSize = WidgetSizeCalculator.computeSpan(this.mContext, providerInfo);
				} else if(info instanceof CustomWidgetInfo) {
					CustomWidgetInfo widgetInfo = (CustomWidgetInfo)info;
					spanSize = new int[]{widgetInfo.spanX, widgetInfo.spanY};
				}

				widget.bindWidget(info, spanSize);
				// The tag carries the info object that onChildLongPress later passes to the
				// listener.
				widget.setTag(info);
				widget.setOnClickListener(this);
				widget.setOnLongClickListener(this);
				widget.updatePreview();
				// Row-major placement. Example: with 2 columns, the fourth item (index 3) lands in
				// column 1, row 1.
				int x = size % this.columns;
				int y = size / this.columns;
				GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(y, GridLayout.TOP), GridLayout.spec(x, GridLayout.LEFT));
				params.width = offset;
				params.height = heightOffset;
				params.setGravity(Gravity.TOP | Gravity.LEFT);
				// Margins go only on cells after the first column or row, so gaps appear between
				// cells and never at the outer edge.
				if(x > 0) {
					params.leftMargin = this.cellGapX;
				}

				if(y > 0) {
					params.topMargin = this.cellGapY;
				}

				layout.addView(widget, params);
			}

			layout.onPageFilled();
		}
	}

	@Override
	public final View getPageAt(int index) {
		// Pages are stored in reverse child order. With 3 children, page 0 is child 2 and page 2
		// is child 0.
		return this.getChildAt(this.getChildCount() - index - 1);
	}

	@Override
	public final int toChildIndex(int index) {
		return this.getChildCount() - index - 1;
	}

	@Override
	public final void onScrollBegin() {
		super.onScrollBegin();
		// The indicator is shown during scrolling and hidden at the end, but only on newer
		// platforms when there is more than one page.
		if(this.getChildCount() > 1 && LauncherApplication.isIceCreamSandwichOrLater()) {
			this.getIndicator();
			if(this.indicator != null) {
				this.updateIndicator((float)this.mScrollX);
				this.indicator.show(false);
			}
		}

	}

	@Override
	public final void onScrollFinish() {
		super.onScrollFinish();
		if(this.getChildCount() > 1 && LauncherApplication.isIceCreamSandwichOrLater()) {
			this.getIndicator();
			if(this.indicator != null) {
				this.updateIndicator((float)this.mScrollX);
				this.indicator.hide();
			}
		}

	}

	@Override
	public final void updatePageTransforms(int page) {
		View v;
		if(LauncherApplication.isIceCreamSandwichOrLater()) {
			this.updateIndicator((float)this.mScrollX);
			// Wrapping applies whenever there is more than one page. Edge rotation happens only
			// with a single page.
			boolean isLoop = this.getChildCount() > 1;
			int pageSize;
			if(this.mScrollX < 0) {
				// While scrolled left of the start, the last page is skipped here because the wrap
				// block below positions it.
				pageSize = this.getChildCount() - 1;
			} else {
				pageSize = this.getChildCount();
			}

			int index;
			if(this.mScrollX > this.pageWidth && pageSize > 1) {
				// Once scrolled past pageWidth, page 0 is skipped here for the same reason: the
				// wrap block below positions it.
				index = 1;
			} else {
				index = 0;
			}

			for(; index < pageSize; ++index) {
				v = this.getPageAt(index);
				if(v == null) {
					continue;
				}

				float progress = this.getTransformProgress(page, v, index);
				float interpolation = this.settleInterpolator.getInterpolation(Math.abs(Math.min(progress, 0.0F)));
				// Pages behind the current one shrink toward SCALE_FACTOR. Example: progress −0.5
				// gives a settle value of 0.75, so scale = 0.25 + 0.75 × 0.48 = 0.61.
				float scale = (1.0F - interpolation) * 1.0F + interpolation * SCALE_FACTOR;
				float alpha;
				if(progress < 0.0F) {
					if(progress < 0.0F) {
						// Negative progress fades with an accelerating curve and positive progress
						// with a decelerating one; progress 0 gives full opacity either way.
						alpha = this.accelerateInterpolator.getInterpolation(1.0F - Math.abs(progress));
					} else {
						alpha = 1.0F;
					}
				} else {
					alpha = this.decelerateInterpolator.getInterpolation(1.0F - progress);
				}

				// Only negative progress shifts a page. Example: −0.5 on a 1000-wide page gives
				// −500.
				float translation = Math.min(0.0F, progress) * (float)v.getMeasuredWidth();
				v.setCameraDistance(this.densityScale * CAMERA_DISTANCE);
				int measuredWidth = v.getMeasuredWidth();
				int measuredHeight = v.getMeasuredHeight();
				// Without wrapping, the first and last pages rotate when pulled beyond the edge
				if(index == 0 && progress < 0.0F && !isLoop) {
					v.setPivotX(PIVOT_RATIO * (float)measuredWidth);
					// Example: progress −0.3 gives a rotation of 6.6 degrees around a pivot at 65%
					// of the width. Scale, alpha and shift are reset so that only the rotation
					// shows.
					v.setRotationY(-ROTATION_ANGLE * progress);
					scale = 1.0F;
					alpha = 1.0F;
					translation = 0.0F;
				} else if(index == this.getChildCount() - 1 && progress > 0.0F && !isLoop) {
					v.setPivotX((1.0F - PIVOT_RATIO) * (float)measuredWidth);
					v.setRotationY(-ROTATION_ANGLE * progress);
					scale = 1.0F;
					alpha = 1.0F;
					translation = 0.0F;
				} else {
					v.setPivotY((float)measuredHeight * 0.5F);
					v.setPivotX((float)measuredWidth * 0.5F);
					v.setRotationY(0.0F);
				}

				v.setTranslationX(translation);
				v.setScaleX(scale);
				v.setScaleY(scale);
				v.setAlpha(alpha);
				if(alpha < 0.01F) {
					// Values 4 and 0 are View.INVISIBLE and View.VISIBLE. A page faded below 1%
					// opacity is hidden, and any other page is made visible again.
					v.setVisibility(4);
				} else if(v.getVisibility() != 0) {
					v.setVisibility(0);
				}
			}

			// Move the page from the opposite end next to the edge while scrolling past it
			if(isLoop && this.mScrollX < 0) {
				v = this.getPageAt(this.getChildCount() - 1);
				if(v != null) {
					v.setCameraDistance(this.densityScale * CAMERA_DISTANCE);
					float pageWidth1 = (float)v.getMeasuredWidth();
					v.setPivotY((float)v.getMeasuredHeight() * 0.5F);
					v.setPivotX(pageWidth1 * 0.5F);
					v.setRotationY(0.0F);
					// Moves the last page so its right edge sits one page spacing to the left of
					// the origin, at full size and opacity.
					v.setTranslationX((float)(-v.getLeft() - v.getMeasuredWidth() - this.pageSpacing));
					v.setScaleX(1.0F);
					v.setScaleY(1.0F);
					v.setAlpha(1.0F);
					v.setVisibility(0);
				}
			} else if(isLoop && this.mScrollX > this.pageWidth) {
				v = this.getPageAt(0);
				if(v != null) {
					int childOffset = this.getChildOffset(v);
					int spaceToOnePage = this.pageSpacing + childOffset;
					// Measures how far the scroll has passed the last page, in page units.
					// Example: spacing plus offset of 1000 with 3 pages and scrollX 2500 gives
					// (2500 − 3000) / 1000 = −0.5.
					float scrollProgress = (float)(this.mScrollX - this.getChildCount() * spaceToOnePage) / (float)(spaceToOnePage * 1);
					float translation = Math.min(0.0F, scrollProgress) * (float)v.getMeasuredWidth();
					float pivotScale = this.settleInterpolator.getInterpolation(Math.abs(Math.min(scrollProgress, 0.0F)));
					float launcherToPage = pivotScale * SCALE_FACTOR + (1.0F - pivotScale);
					float alpha;
					if(scrollProgress < 0.0F) {
						if(scrollProgress < 0.0F) {
							alpha = this.accelerateInterpolator.getInterpolation(1.0F - Math.abs(scrollProgress));
						} else {
							alpha = 1.0F;
						}
					} else {
						alpha = this.decelerateInterpolator.getInterpolation(1.0F - scrollProgress);
					}

					v.setCameraDistance(this.densityScale * CAMERA_DISTANCE);
					float width1 = (float)v.getMeasuredWidth();
					v.setPivotY((float)v.getMeasuredHeight() * 0.5F);
					v.setPivotX(width1 * 0.5F);
					v.setRotationY(0.0F);
					// Page 0 is placed one full page span past the last page, minus the same shift
					// other pages get, so it slides in after the end.
					v.setTranslationX((float)(spaceToOnePage * this.getChildCount()) + translation);
					v.setScaleX(launcherToPage);
					v.setScaleY(launcherToPage);
					v.setAlpha(alpha);
					v.setVisibility(0);
				}
			}
		} else if(this.touchOffset >= 0 && this.touchOffset <= this.pageWidth || this.getChildCount() > 1) {
			PagedViewCellLayout firstPage = (PagedViewCellLayout)this.getChildAt(0);
			PagedViewCellLayout lastPage = (PagedViewCellLayout)this.getChildAt(this.getChildCount() - 1);
			if(firstPage != null) {
				firstPage.translationX = 0.0F;
			}

			if(lastPage != null) {
				lastPage.translationX = 0.0F;
			}

			this.updateIndicator((float)this.mScrollX);
		} else {
			int edgeIndex;
			if(this.touchOffset < 0) {
				edgeIndex = 0;
			} else {
				edgeIndex = this.getChildCount() - 1;
			}

			PagedViewCellLayout cl = (PagedViewCellLayout)this.getPageAt(edgeIndex);
			if(cl != null) {
				// With a single page pulled past an edge, the page shifts against the pull by 38%
				// of its width. Example: progress −0.5 on a 1000-wide page gives 190. The
				// indicator subtracts that shift.
				cl.translationX = (float)((int)(-this.getTransformProgress(page, cl, edgeIndex) * (float)cl.getWidth() * SHIFT_RATIO));
				this.updateIndicator((float)this.mScrollX - cl.translationX);
			}
		}

	}

	@Override
	public final void onSnapComplete() {
		super.onSnapComplete();
		this.pageTurnDirection = 0;
	}

	private void updateIndicator(float offsetX) {
		this.getIndicator();
		if(this.indicator != null) {
			float maxRange = (float)((this.getChildCount() - 1) * this.getMeasuredWidth());
			// Maps the offset to a 0–1 fraction of the total scroll range. Example: 3 pages 1000
			// wide and offset 1000 give 1000 / 2000 = 0.5.
			float scroll = offsetX / maxRange;
			this.indicator.setScroll(scroll, this.getChildCount());
		}

	}

	public final void refreshIndicator() {
		// Flashes only if an earlier call has already found the indicator; unlike the other
		// callers, no lookup happens here.
		if(this.indicator != null) {
			this.indicator.flash();
		}

	}

	private WidgetIndicator getIndicator() {
		if(this.indicator == null) {
			// Found once among the parent's children and cached. The parent must be a ViewGroup
			// holding a view with that id.
			this.indicator = (WidgetIndicator)((ViewGroup)this.getParent()).findViewById(R.id.paged_view_indicator);
		}

		return this.indicator;
	}

	/**
	 * Widgets are picked by long press rather than dragged, so drag, overscroll, drag animation
	 * and fling-to-delete are turned off while swiping stays on.
	 */
	@Override
	public final boolean isDragEnabled() {
		return false;
	}

	@Override
	public final boolean isSwipeEnabled() {
		return true;
	}

	@Override
	public final boolean isOverscrollEnabled() {
		return false;
	}

	@Override
	public final void onChildFocus(View child, boolean focused) {
	}

	@Override
	public final void scrollLeft() {
		// A new page turn is accepted only after the previous scroll has finished. The direction
		// is recorded only when a page exists on that side.
		if(this.scroller.isFinished()) {
			if(this.currentPage > 0) {
				this.pageTurnDirection = 1;
			}

			super.scrollLeft();
		}
	}

	@Override
	public final void scrollRight() {
		if(this.scroller.isFinished()) {
			if(this.currentPage < this.getChildCount() - 1) {
				this.pageTurnDirection = 2;
			}

			super.scrollRight();
		}

	}

	@Override
	public final boolean canScroll() {
		return true;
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

	public final void markLayoutPending() {
		// Only sets the inherited flag; acting on it is left to the base class.
		this.layoutPending = true;
	}

	/**
	 * Curve that rises steeply and then flattens, mapping 0 to 0 and 1 to 1. updatePageTransforms
	 * uses it to ease the scale of receding pages.
	 */
	final class SettleInterpolator implements Interpolator {
		private float tension = 0.5F;

		public SettleInterpolator() {
		}

		@Override
		public final float getInterpolation(float input) {
			// With tension 0.5, input 0.5 gives (1 − 0.5/1.0) / (1 − 0.5/1.5) = 0.5 / 0.667 =
			// 0.75.
			return (1.0F - this.tension / (this.tension + input)) / (1.0F - this.tension / (this.tension + 1.0F));
		}
	}

	/**
	 * Receives the long-pressed preview view and its widget info, which is either an
	 * AppWidgetProviderInfo or a CustomWidgetInfo.
	 */
	public interface OnWidgetActionListener {
		void onWidgetAction(View v, Object data);
	}
}
