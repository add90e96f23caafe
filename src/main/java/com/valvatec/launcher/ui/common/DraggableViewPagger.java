/*
 * Extends the pager so a child's long click, or a steep drag starting on it, begins a drag through
 * onChildLongPress. When it is a child's touch listener, onTouch records that child as
 * pressedView. handleTouch runs from both onInterceptTouchEvent and onTouchEvent: DOWN resets the
 * gesture, and MOVE tests the drag slope. Once longPressTriggered is set, page scrolling is no
 * longer started and no second drag begins until the next DOWN.
 */
package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class DraggableViewPagger extends MyViewPagger implements
		View.OnLongClickListener, View.OnTouchListener {
	// 是否已开始拖拽
	private boolean longPressTriggered;
	private View pressedView;
	private float slopRatio;
	private boolean touchDown;

	public DraggableViewPagger(Context context) {
		this(context, null);
	}

	public DraggableViewPagger(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DraggableViewPagger(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns true only on the first call per gesture. Later calls return false until the next
	 * DOWN resets the state. The first call hands the view on to onChildLongPress, which starts
	 * the drag.
	 */
	protected boolean startDrag(View view) {
		boolean result = !longPressTriggered;
		longPressTriggered = true;
		return result && onChildLongPress(view);
	}

	private void resetTouchState() {
		longPressTriggered = false;
		pressedView = null;
		touchDown = false;
	}

	private void handleTouch(MotionEvent paramMotionEvent) {
		// Masked action 0 is ACTION_DOWN and 2 is ACTION_MOVE.
		switch (paramMotionEvent.getAction() & 0xff) {
		case 0:
			resetTouchState();
			touchDown = true;
			break;
		case 2:
			// The slope is checked only while touchState is not 1, no drag has begun and a press
			// was recorded.
			if ((touchState != 1) && (!longPressTriggered)
					&& (touchDown)){
				checkDragSlop(paramMotionEvent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
		handleTouch(paramMotionEvent);
		return super.onInterceptTouchEvent(paramMotionEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		handleTouch(paramMotionEvent);
		return super.onTouchEvent(paramMotionEvent);
	}
	/**
	 * 只追踪有没有按下
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		pressedView = view;
		touchDown = true;
		return false;
	}

	@Override
	public boolean onLongClick(View paramView) {
		// A drag starts only in touch mode and while nextPage is -1.
		if ((paramView.isInTouchMode()) && (nextPage == -1)) {
			return startDrag(paramView);
		}
		return false;
	}

	@Override
	protected final void determineScrollingStart(MotionEvent motionEvent) {
		// After a drag begins, the move is no longer treated as a page scroll.
		if (!longPressTriggered)
			super.determineScrollingStart(motionEvent);
	}

	/**
	 * Starts a drag of the pressed view when the move is steep enough and
	 * beyond the touch slop.
	 */
	protected void checkDragSlop(MotionEvent paramMotionEvent) {
		float f1 = paramMotionEvent
				.getX(paramMotionEvent.findPointerIndex(this.activePointerId));
		float f2 = paramMotionEvent
				.getY(paramMotionEvent.findPointerIndex(this.activePointerId));
		int absDeltaX = (int) Math.abs(f1 - this.lastMotionX);
		int absDeltaY = (int) Math.abs(f2 - this.lastMotionY);
		// Example: dx 10, dy 40, touchSlop 16 and slopRatio 2 give 40 > 16 and 4 > 2, so a drag
		// starts. With dx 0 and dy above 0, the float division gives infinity, so the ratio test
		// passes.
		boolean greaterThanSlop = (absDeltaY > this.touchSlop) ? true : false;
		boolean slopRatioSatisfyed = ((float) absDeltaY / absDeltaX > this.slopRatio) ? true
				: false;

		if ((slopRatioSatisfyed) && (greaterThanSlop) && (pressedView != null)) {
			startDrag(pressedView);
			// Cancels the current page's pending long press, so a long click does not follow the
			// drag.
			if (allowLongPress) {
				allowLongPress = false;
				View localView = getPageAt(currentPage);
				if (localView != null)
					localView.cancelLongPress();
			}
		}
	}

	public final void setSlopRatio(float paramFloat) {
		// Left at 0, any vertical movement satisfies the ratio test.
		slopRatio = paramFloat;
	}

	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Drops the pressed view and gesture flags, so a later attach starts clean.
		resetTouchState();
		super.onDetachedFromWindow();
	}
}
