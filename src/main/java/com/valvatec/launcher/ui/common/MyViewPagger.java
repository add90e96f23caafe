package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.pribevia.privacy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally paged view: its children are pages of equal width laid out side by side; a swipe
 * scrolls them and a release snaps to the nearest page or, on a fling, to the next one. With
 * more than one page it loops: past the last page comes the first and before the first the
 * last. Pages are filled lazily: {@link #rebuildPages()} creates them, {@link #bindPage(int)}
 * fills one, and only the current page and its neighbours are kept filled.
 * <p>
 * Page index and child index may differ ({@link #getPageAt(int)}, {@link #toChildIndex(int)}).
 * This class applies the scroll transforms ({@link #updatePageTransforms(int)}) but leaves the
 * drawing of the pages to the subclass's dispatchDraw, which picks the pages to draw and their
 * order.
 */
public abstract class MyViewPagger extends ViewGroup {
	private static final int INVALID_POINTER = -1;
	/**
	 * Snap durations are in milliseconds.
	 */
	private static final int SNAP_DURATION = 550;
	private static final int MAX_SNAP_DURATION = 750;
	/**
	 * This value and MIN_LENGTH_FOR_FLING are in dp and are multiplied by densityScale. At density
	 * 2 they become 500 px/s and 50 px.
	 */
	private static final int MIN_FLING_VELOCITY = 250;
	private static final int MIN_LENGTH_FOR_FLING = 25;
	/**
	 * Both thresholds are fractions of the current page's width. For a 400 px page they are 160 px
	 * and 132 px.
	 */
	private static final float SIGNIFICANT_MOVE_THRESHOLD = 0.4F;
	private static final float RETURN_TO_ORIGINAL_PAGE_THRESHOLD = 0.33F;

	/** 0 at rest, 1 while a touch scrolls the pages. */
	protected int touchState;
	/** Page a snap is heading for, -1 when none is running. */
	protected int nextPage = -1;
	protected int activePointerId = INVALID_POINTER;
	protected float lastMotionX;
	protected float lastMotionY;
	protected int touchSlop;
	/** Cleared once a touch turns into a scroll, so the page's long press is cancelled once. */
	protected boolean allowLongPress;
	protected int currentPage;
	/** Set when the pages were rebuilt: the next layout scrolls to the current page. */
	protected boolean layoutRequested;
	/** True while the pages move (from the start of a scroll until a snap settles). */
	protected boolean isScrolling;
	/** Size of one cell of a page's grid (dimens apps_customize_cell_width/height). */
	protected int cellWidth;
	protected int cellHeight;
	protected int cellCountX;
	protected int cellCountY;
	/** Padding given to each page (R.styleable.PagedView pageLayoutPadding*). */
	protected int paddingLeft;
	protected int paddingTop;
	protected int paddingRight;
	protected int paddingBottom;
	/** First and last visible page, filled by {@link #computeVisiblePages(int[])}. */
	protected int[] visibleRange = new int[2];
	/** With more than one page, scrolling past either end wraps around. */
	protected boolean isLooping = true;
	protected int pageSpacing;
	/** Per page: true while the page still has to be filled by {@link #bindPage(int)}. */
	protected List<Boolean> pageVisibility = new ArrayList<Boolean>();
	/** Scroll position of the last page. */
	protected int pageWidth;
	/**
	 * Pixels per dp, used to turn the dp thresholds into pixels.
	 */
	protected float densityScale;
	/** Scroll position as the touch asked for it, before it is kept within the pages. */
	protected int touchOffset;
	protected Scroller scroller;
	/** Forces {@link #updatePageTransforms(int)} on the next draw. */
	protected boolean layoutPending;

	private boolean dataReady;
	private float downMotionX;
	private float totalMotionX;
	private VelocityTracker velocityTracker;
	private int maximumVelocity;
	private int lastScreenCenter = -1;

	public MyViewPagger(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedView, defStyle, 0);
		paddingTop = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingTop, 0);
		paddingBottom = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingBottom, 0);
		paddingLeft = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingLeft, 0);
		paddingRight = a.getDimensionPixelSize(R.styleable.PagedView_pageLayoutPaddingRight, 0);
		pageSpacing = a.getDimensionPixelSize(R.styleable.PagedView_pageSpacing, 0);
		// The TypedArray must be recycled once it has been read.
		a.recycle();
		cellWidth = getResources().getDimensionPixelSize(R.dimen.apps_customize_cell_width);
		cellHeight = getResources().getDimensionPixelSize(R.dimen.apps_customize_cell_height);
		// Creates the scroller that every scroll and touch method uses.
		resetScrollState();
	}

	/**
	 * Puts the scroller and the touch state back to rest on page 0; the constructor calls it.
	 */
	protected void resetScrollState() {
		// A new scroller plus the reset nextPage drops any running snap. computeScroll will then
		// not settle it, so onSnapComplete is not called for it.
		scroller = new Scroller(getContext(), new ScrollInterpolator());
		currentPage = 0;
		nextPage = -1;
		touchState = 0;
		activePointerId = INVALID_POINTER;
		allowLongPress = true;
		isScrolling = false;
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		densityScale = getResources().getDisplayMetrics().density;
	}

	/** Creates the (empty) pages for the current data. */
	public abstract void rebuildPages();

	/** Fills page {@code page} with its items. */
	public abstract void bindPage(int page);

	/**
	 * Returns null past the last child, as getChildAt does. Callers check for that.
	 */
	public View getPageAt(int index) {
		return getChildAt(index);
	}

	/** Child index of page {@code index}. */
	public int toChildIndex(int index) {
		return index;
	}

	/** The data is there: measuring may build the pages from now on. */
	public void prepareLayout() {
		dataReady = true;
	}

	public boolean isLayoutReady() {
		return dataReady;
	}

	/**
	 * Rebuilds the pages from the data and keeps the current page. The pages stay empty until
	 * {@link #loadPreviews()}, which the widget list calls once its opening animation is over.
	 */
	public void invalidatePages() {
		invalidatePageData(-1);
	}

	/**
	 * Rebuilds the pages from the data, as {@link #invalidatePages()} does, and then shows page
	 * {@code page}; WidgetPagedView calls it when its data is first measured.
	 */
	public void setPageWidth(int page) {
		invalidatePageData(page);
	}

	private void invalidatePageData(int page) {
		// Does nothing until prepareLayout has been called.
		if (!dataReady) {
			return;
		}
		// Stops a running snap and forgets its target, because the pages it heads for are about to
		// be replaced.
		scroller.forceFinished(true);
		nextPage = -1;
		rebuildPages();
		// Measures at the current size so the new pages have widths before setCurrentPageIndex
		// calls scrollForPage.
		measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		if (page > -1) {
			// Clamped to the last page. With no pages this gives -1, and setCurrentPageIndex then
			// returns without moving.
			setCurrentPageIndex(Math.min(getChildCount() - 1, page));
		} else if (currentPage >= getChildCount()) {
			setCurrentPageIndex(getChildCount() - 1);
		}
		// Every page starts out as still to be filled. loadPreviews fills them.
		pageVisibility.clear();
		for (int i = 0; i < getChildCount(); i++) {
			pageVisibility.add(Boolean.TRUE);
		}
		// onLayout scrolls to the current page once the new pages are placed.
		layoutRequested = true;
		requestLayout();
	}

	/**
	 * Fills the current page and its neighbours (wrapping around when looping) and empties the
	 * other pages.
	 */
	public void loadPreviews() {
		int count = getChildCount();
		if (currentPage < 0 || currentPage >= count) {
			return;
		}
		// Pads the list when there are more pages than entries, so get(i) below stays in range.
		while (pageVisibility.size() < count) {
			pageVisibility.add(Boolean.TRUE);
		}
		for (int i = 0; i < count; i++) {
			// When looping, distance is measured the short way round. For example, with 5 pages
			// and page 0 current, page 4 is 1 away and gets filled.
			int distance = Math.abs(i - currentPage);
			if (isLooping && count > 1) {
				distance = Math.min(distance, count - distance);
			}
			if (distance <= 1) {
				if (pageVisibility.get(i)) {
					bindPage(i);
					pageVisibility.set(i, Boolean.FALSE);
				}
			} else if (!pageVisibility.get(i)) {
				View page = getPageAt(i);
				if (page instanceof Page) {
					((Page) page).removeAllViewsOnPage();
				}
				pageVisibility.set(i, Boolean.TRUE);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until the data is ready, the plain ViewGroup measure is used and the pages are not
		// measured.
		if (!dataReady) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int maxChildHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getPageAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Each page gets the full size inside this view's padding. WRAP_CONTENT turns that
			// size into an upper bound.
			int widthMode = lp != null && lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
			int childHeightMode = lp != null && lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
			child.measure(MeasureSpec.makeMeasureSpec(widthSize - horizontalPadding, widthMode),
					MeasureSpec.makeMeasureSpec(heightSize - verticalPadding, childHeightMode));
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			heightSize = maxChildHeight + verticalPadding;
		}
		setMeasuredDimension(widthSize, heightSize);
		// Set after the pages are measured, because scrollForPage reads their widths. For example,
		// 3 pages of 400 px with 20 px spacing give 840.
		pageWidth = count > 0 ? scrollForPage(count - 1) : 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!dataReady) {
			return;
		}
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		// Every page is offset by the amount that centres page 0. Pages then follow side by side
		// with pageSpacing between them, and GONE pages take no space.
		int childLeft = getRelativeChildOffset(0);
		for (int i = 0; i < count; i++) {
			View child = getPageAt(i);
			if (child.getVisibility() != View.GONE) {
				int childTop = getPaddingTop();
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				childLeft += child.getMeasuredWidth() + pageSpacing;
			}
		}
		// Scrolls only after a rebuild. The scroller's end is set to the same x so it is seen as
		// resting there.
		if (layoutRequested && currentPage >= 0 && currentPage < count) {
			int x = scrollForPage(currentPage);
			scrollTo(x, 0);
			scroller.setFinalX(x);
			layoutRequested = false;
		}
	}

	/** Left edge of page 0 inside this view: a page narrower than the view is centred. */
	private int getRelativeChildOffset(int index) {
		View page = getPageAt(index);
		int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// For example, a 480 px view with no padding and a 440 px page gives 20.
		return getPaddingLeft() + (page == null ? 0 : (available - page.getMeasuredWidth()) / 2);
	}

	/**
	 * Scroll position that shows page {@code page}. When looping, -1 and the page count stand for
	 * the last and the first page seen past the ends.
	 */
	private int scrollForPage(int page) {
		int count = getChildCount();
		if (count == 0) {
			return 0;
		}
		// Any negative page gives the position one last-page width plus spacing before 0.
		if (page < 0) {
			return -(getPageAt(count - 1).getMeasuredWidth() + pageSpacing);
		}
		int x = 0;
		// The loop stops at the count, so page == count gives the position just past the last
		// page. For example, with 3 pages of 400 px and 20 px spacing: page 1 gives 420, page 3
		// gives 1260, and -1 gives -420.
		for (int i = 0; i < page && i < count; i++) {
			x += getPageAt(i).getMeasuredWidth() + pageSpacing;
		}
		return x;
	}

	/** Horizontal space of one page without the spacing after it. */
	public int getChildOffset(View child) {
		return child.getMeasuredWidth();
	}

	/**
	 * Where page {@code index} is relative to the screen centre {@code screenCenter}: 0 when it is
	 * centred, -1 a whole page to the left, 1 to the right (clamped to -1..1).
	 */
	public float getTransformProgress(int screenCenter, View v, int index) {
		int halfScreen = getMeasuredWidth() / 2;
		int totalDistance = v.getMeasuredWidth() + pageSpacing;
		// The result is positive when the screen centre lies right of the page. For example, with
		// a 480 px view and 400 + 20 px pages, page 1 centres at 660, so a screen centre of 870
		// gives 210 / 420 = 0.5.
		int delta = screenCenter - (scrollForPage(index) + halfScreen);
		float progress = delta / (totalDistance * 1.0F);
		progress = Math.min(progress, 1.0F);
		return Math.max(progress, -1.0F);
	}

	/**
	 * Called when the scroll position changed, with the screen centre: a subclass moves, scales
	 * and fades its pages here. By default the pages are left untouched.
	 */
	public void updatePageTransforms(int screenCenter) {
	}

	/** Fills {@code range} with the first and last page that the view shows, or -1, -1. */
	public void computeVisiblePages(int[] range) {
		int count = getChildCount();
		if (count > 0) {
			int scrollX = getScrollX();
			int width = getMeasuredWidth();
			int left = 0;
			// Both ends stop at the last page. Positions come from the pages' laid-out edges and
			// getScrollX.
			while (left < count - 1 && getPageAt(left).getRight() <= scrollX) {
				left++;
			}
			int right = left;
			while (right < count - 1 && getPageAt(right + 1).getLeft() < scrollX + width) {
				right++;
			}
			range[0] = left;
			range[1] = right;
		} else {
			range[0] = -1;
			range[1] = -1;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Uses touchOffset rather than getScrollX, so the transforms follow the touch even where
		// the scroll itself was clamped.
		int screenCenter = touchOffset + getMeasuredWidth() / 2;
		if (screenCenter != lastScreenCenter || layoutPending) {
			layoutPending = false;
			updatePageTransforms(screenCenter);
			lastScreenCenter = screenCenter;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		int count = getChildCount();
		int min = 0;
		int max = pageWidth;
		// Looping widens the range by one page at each end. For example, 3 pages of 400 px with 20
		// px spacing give -420..1260 instead of 0..840.
		if (isLooping && count > 1) {
			min = scrollForPage(-1);
			max = scrollForPage(count);
		}
		// touchOffset keeps the requested x while the real scroll is clamped. With overscroll
		// enabled it can lie outside the range.
		touchOffset = x;
		if (x < min) {
			super.scrollTo(min, y);
			if (!isOverscrollEnabled()) {
				touchOffset = min;
			}
		} else if (x > max) {
			super.scrollTo(max, y);
			if (!isOverscrollEnabled()) {
				touchOffset = max;
			}
		} else {
			super.scrollTo(x, y);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		// Adds to touchOffset rather than getScrollX, so movement past a clamped end is kept.
		scrollTo(touchOffset + x, getScrollY() + y);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Compares with touchOffset, because snaps start from it.
			if (touchOffset != scroller.getCurrX() || getScrollY() != scroller.getCurrY()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
			}
			invalidate();
		} else if (nextPage != -1) {
			currentPage = Math.max(0, Math.min(nextPage, getChildCount() - 1));
			nextPage = -1;
			if (touchOffset < 0 || touchOffset > pageWidth) {
				// Arrived at the copy of a page past an end: continue from the page itself.
				scrollTo(scrollForPage(currentPage), 0);
			}
			onSnapComplete();
			// While a touch is scrolling again, isScrolling stays set and onScrollFinish waits.
			if (touchState == 0) {
				pageEndMoving();
			}
			invalidate();
		}
	}

	/** A snap has settled on {@link #currentPage}: its neighbours are filled. */
	public void onSnapComplete() {
		loadPreviews();
	}

	/** The pages start to move. */
	public void onScrollBegin() {
	}

	/** The pages came to rest. */
	public void onScrollFinish() {
	}

	/**
	 * onScrollBegin and onScrollFinish are called only when isScrolling changes, so they always
	 * come in pairs.
	 */
	private void pageBeginMoving() {
		if (!isScrolling) {
			isScrolling = true;
			onScrollBegin();
		}
	}

	private void pageEndMoving() {
		if (isScrolling) {
			isScrolling = false;
			onScrollFinish();
		}
	}

	/**
	 * Jumps without animation. The scroller is left finished at x, so computeScroll and a later
	 * touch-down see it at rest.
	 */
	public void setCurrentPageIndex(int page) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		if (getChildCount() == 0) {
			return;
		}
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int x = scrollForPage(currentPage);
		scrollTo(x, 0);
		scroller.setFinalX(x);
		scroller.forceFinished(true);
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Scrolls by {@code delta} pixels in {@code duration} ms (0: one ms per pixel) to page {@code page}. */
	protected void scrollToPage(int page, int delta, int duration) {
		// page is the index settled on in computeScroll. delta may lead to the copy of a page past
		// an end.
		nextPage = page;
		View focused = getFocusedChild();
		if (focused != null && page != currentPage && focused == getPageAt(currentPage)) {
			focused.clearFocus();
		}
		pageBeginMoving();
		// For example, a delta of -420 with duration 0 lasts 420 ms.
		if (duration == 0) {
			duration = Math.abs(delta);
		}
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// Starts from touchOffset, the position before clamping.
		scroller.startScroll(touchOffset, 0, delta, 0, duration);
		invalidate();
	}

	private void snapToPage(int page, int duration) {
		int count = getChildCount();
		// Needs at least one page, because the modulo below divides by the count. For example,
		// with 3 pages, -1 settles on 2 and 3 settles on 0.
		if (isLooping && count > 1) {
			page = Math.max(-1, Math.min(page, count));
		} else {
			page = Math.max(0, Math.min(page, count - 1));
		}
		// Past an end the scroll goes to the copy of the page there, -1 (the last page) or the
		// page count (the first page).
		scrollToPage((page + count) % count, scrollForPage(page) - touchOffset, duration);
	}

	private void snapToPageWithVelocity(int page, int velocity) {
		// Slow releases use the fixed SNAP_DURATION.
		if (Math.abs(velocity) < MIN_FLING_VELOCITY * densityScale) {
			snapToPage(page, SNAP_DURATION);
			return;
		}
		// The faster the fling, the shorter the snap.
		int distance = Math.abs(scrollForPage(page) - touchOffset);
		// For example, 300 px at 2000 px/s gives 150 * 4 = 600 ms. The result is capped at 750 ms.
		int duration = Math.round(1000.0F * distance / Math.abs(velocity)) * 4;
		snapToPage(page, Math.min(duration, MAX_SNAP_DURATION));
	}

	private void snapToDestination() {
		int count = getChildCount();
		int page = currentPage;
		int best = Integer.MAX_VALUE;
		// When looping, the copies at -1 and at the count are candidates too, so a release past an
		// end snaps onward around the loop.
		int from = isLooping && count > 1 ? -1 : 0;
		int to = isLooping && count > 1 ? count : count - 1;
		for (int i = from; i <= to; i++) {
			int distance = Math.abs(scrollForPage(i) - touchOffset);
			// Strict less-than means a tie goes to the lower index.
			if (distance < best) {
				best = distance;
				page = i;
			}
		}
		snapToPage(page, SNAP_DURATION);
	}

	public void scrollLeft() {
		if (scroller.isFinished()) {
			// Stops at page 0 even when looping.
			if (currentPage > 0) {
				snapToPage(currentPage - 1, SNAP_DURATION);
			}
		} else if (nextPage > 0) {
			snapToPage(nextPage - 1, SNAP_DURATION);
		}
	}

	public void scrollRight() {
		if (scroller.isFinished()) {
			if (currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1, SNAP_DURATION);
			}
		} else if (nextPage < getChildCount() - 1) {
			snapToPage(nextPage + 1, SNAP_DURATION);
		}
	}

	/** Whether the pages follow a swipe. */
	public boolean isSwipeEnabled() {
		return true;
	}

	/** Whether the scroll may follow the touch past the first and last page (when not looping). */
	public boolean isOverscrollEnabled() {
		return true;
	}

	/** Whether the pages themselves can be dragged; no page of this view is. */
	public boolean isDragEnabled() {
		return false;
	}

	/**
	 * A long press on a child of a page; returns true when it started something (a drag). The
	 * draggable subclass calls it.
	 */
	protected boolean onChildLongPress(View view) {
		return false;
	}

	/** The touch was cancelled (ACTION_CANCEL). */
	protected void onTouchCancel(MotionEvent ev) {
	}

	/** A child of this view gained or lost the focus: it scrolls to that child's page. */
	public void onChildFocus(View child, boolean focused) {
		int page = toChildIndex(indexOfChild(child));
		// Only outside touch mode, when focus moves by keys. indexOfChild gives -1 for a view that
		// is not a direct child.
		if (focused && page >= 0 && page != currentPage && !isInTouchMode()) {
			snapToPage(page, SNAP_DURATION);
		}
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		onChildFocus(child, focused != null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The tracker gets every event, even those not intercepted, so the velocity covers the
		// whole gesture.
		acquireVelocityTracker(ev);
		if (getChildCount() <= 0 || !isSwipeEnabled()) {
			return super.onInterceptTouchEvent(ev);
		}
		int action = ev.getAction();
		// Once scrolling, moves are intercepted at once and handled in onTouchEvent.
		if (action == MotionEvent.ACTION_MOVE && touchState == 1) {
			return true;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			if (activePointerId != INVALID_POINTER) {
				determineScrollingStart(ev);
				break;
			}
			// A missed ACTION_DOWN: this move starts the gesture.
		case MotionEvent.ACTION_DOWN: {
			float x = ev.getX();
			downMotionX = x;
			lastMotionX = x;
			lastMotionY = ev.getY();
			totalMotionX = 0;
			activePointerId = ev.getPointerId(0);
			allowLongPress = true;
			int xDist = Math.abs(scroller.getFinalX() - scroller.getCurrX());
			// If a snap still has more than touchSlop to go, a touch-down catches it and
			// intercepts. A snap that is nearly done jumps to its end.
			if (scroller.isFinished() || xDist < touchSlop) {
				touchState = 0;
				scroller.abortAnimation();
			} else {
				touchState = 1;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = 0;
			allowLongPress = false;
			activePointerId = INVALID_POINTER;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			releaseVelocityTracker();
			break;
		}
		// Intercepts only while scrolling, which takes the gesture away from the children.
		return touchState != 0;
	}

	/** Starts scrolling once the touch has moved past the slop along x; a move past the slop cancels the long press. */
	protected void determineScrollingStart(MotionEvent ev) {
		int pointerIndex = ev.findPointerIndex(activePointerId);
		// -1 when the active pointer is not in this event.
		if (pointerIndex == -1) {
			return;
		}
		float x = ev.getX(pointerIndex);
		float y = ev.getY(pointerIndex);
		// lastMotionX moves only after a scroll starts, and lastMotionY never moves here, so the
		// distances are counted from the down point.
		int xDiff = (int) Math.abs(x - lastMotionX);
		int yDiff = (int) Math.abs(y - lastMotionY);
		boolean xMoved = xDiff > touchSlop;
		boolean yMoved = yDiff > touchSlop;
		// A vertical move past the slop starts no scroll but still cancels the long press.
		if (xMoved || yMoved) {
			if (xMoved) {
				touchState = 1;
				totalMotionX += Math.abs(lastMotionX - x);
				lastMotionX = x;
				pageBeginMoving();
			}
			if (allowLongPress) {
				allowLongPress = false;
				View page = getPageAt(currentPage);
				if (page != null) {
					page.cancelLongPress();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() <= 0 || !isSwipeEnabled()) {
			return super.onTouchEvent(ev);
		}
		acquireVelocityTracker(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downMotionX = lastMotionX = ev.getX();
			lastMotionY = ev.getY();
			totalMotionX = 0;
			activePointerId = ev.getPointerId(0);
			// A down caught mid-snap by onInterceptTouchEvent keeps the scroll going.
			if (touchState == 1) {
				pageBeginMoving();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == 1) {
				int pointerIndex = ev.findPointerIndex(activePointerId);
				if (pointerIndex == -1) {
					break;
				}
				float x = ev.getX(pointerIndex);
				// Positive when the finger moves left, which scrolls toward later pages.
				float deltaX = lastMotionX - x;
				totalMotionX += Math.abs(deltaX);
				// For example, a delta of 2.7 scrolls 2 px, and lastMotionX moves by 2 only.
				if (Math.abs(deltaX) >= 1.0F) {
					scrollBy((int) deltaX, 0);
					// Keep the fraction that was not scrolled for the next move.
					lastMotionX -= (int) deltaX;
				}
			} else {
				determineScrollingStart(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == 1) {
				// Falls back to pointer 0 when the active pointer is missing.
				int pointerIndex = Math.max(0, ev.findPointerIndex(activePointerId));
				float x = ev.getX(pointerIndex);
				// In px per second, capped at the system's maximum fling velocity.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
				// Measured from the down point, or from the point where another pointer took over.
				int deltaX = (int) (x - downMotionX);
				View current = getPageAt(currentPage);
				int width = current != null ? current.getMeasuredWidth() : getMeasuredWidth();
				boolean isSignificantMove = Math.abs(deltaX) > width * SIGNIFICANT_MOVE_THRESHOLD;
				totalMotionX += Math.abs(lastMotionX - x);
				// A fling needs both a travelled distance and a speed. Distance added back and
				// forth counts too.
				boolean isFling = totalMotionX > MIN_LENGTH_FOR_FLING * densityScale
						&& Math.abs(velocityX) > MIN_FLING_VELOCITY * densityScale;
				// Moved far one way and flung back the other way: return to the page it started on.
				boolean returnToOriginalPage = Math.abs(deltaX) > width * RETURN_TO_ORIGINAL_PAGE_THRESHOLD
						&& Math.signum(velocityX) != Math.signum(deltaX) && isFling;
				boolean wraps = isLooping && getChildCount() > 1;
				// A rightward swipe or fling goes to the previous page. At page 0 this happens
				// only when looping, via the copy of the last page at -1.
				if (((isSignificantMove && deltaX > 0 && !isFling) || (isFling && velocityX > 0)) && (currentPage > 0 || wraps)) {
					snapToPageWithVelocity(returnToOriginalPage ? currentPage : currentPage - 1, velocityX);
				} else if (((isSignificantMove && deltaX < 0 && !isFling) || (isFling && velocityX < 0))
						&& (currentPage < getChildCount() - 1 || wraps)) {
					snapToPageWithVelocity(returnToOriginalPage ? currentPage : currentPage + 1, velocityX);
				} else {
					// Neither a significant move nor a fling: snap to the nearest page.
					snapToDestination();
				}
			}
			touchState = 0;
			activePointerId = INVALID_POINTER;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled scroll still snaps to the nearest page before onTouchCancel runs.
			if (touchState == 1) {
				snapToDestination();
			}
			onTouchCancel(ev);
			touchState = 0;
			activePointerId = INVALID_POINTER;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		// Consumes every event so the gesture stays with this view.
		return true;
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (ev.getPointerId(pointerIndex) == activePointerId) {
			// The active pointer went up: continue with another one.
			int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			// Also resets the down point, so the release's deltaX counts from the new pointer.
			lastMotionX = downMotionX = ev.getX(newPointerIndex);
			lastMotionY = ev.getY(newPointerIndex);
			activePointerId = ev.getPointerId(newPointerIndex);
			if (velocityTracker != null) {
				// Cleared so the velocity does not mix the two pointers' movements.
				velocityTracker.clear();
			}
		}
	}

	private void acquireVelocityTracker(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Returns the tracker to its pool if a gesture was still open.
		releaseVelocityTracker();
		super.onDetachedFromWindow();
	}

	/** Decelerates to the end (1 - (1 - t)^5). */
	private static final class ScrollInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0F;
			// For example, at t = 0.5 this gives 1 - 0.03125 = 0.96875, so almost all of the
			// distance is covered in the first half.
			return t * t * t * t * t + 1.0F;
		}
	}
}
