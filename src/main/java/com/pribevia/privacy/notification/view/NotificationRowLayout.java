package com.pribevia.privacy.notification.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.pribevia.privacy.R;
import com.pribevia.privacy.notification.SwipeDismissTouchListener;

/**
 * Vertical list of notification rows on the fake panel. A row is swiped sideways to dismiss it
 * (SwipeDismissTouchListener); a dismissed row is removed from the layout.
 */
public class NotificationRowLayout extends LinearLayout implements SwipeDismissTouchListener.Callback {

    private final SwipeDismissTouchListener swipeListener;

    private boolean interactionEnabled = true;

    public NotificationRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The listener gets the screen density and the paging touch slop from the platform's view
        // configuration.
        swipeListener = new SwipeDismissTouchListener(this, getResources().getDisplayMetrics().density,
                ViewConfiguration.get(context).getScaledPagingTouchSlop());
    }

    /**
     * While disabled (during "clear all") the rows get no touches.
     */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    /**
     * Slides the row out sideways at the given speed (px/s); it is removed when the slide ends.
     */
    public void dismissRow(View row, int velocity) {
        swipeListener.animateDismiss(row, velocity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here and in onTouchEvent takes every touch, so no row reacts until
        // interaction is enabled again.
        if (!interactionEnabled) {
            return true;
        }
        // Intercepts once the listener takes the gesture. From then on, the moves arrive in
        // onTouchEvent instead of at the row.
        return swipeListener.onTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!interactionEnabled) {
            return true;
        }
        return swipeListener.onSwipeTouch(ev) || super.onTouchEvent(ev);
    }

    /**
     * A row can be dismissed when its veto (clear) button is shown, as for a clearable
     * notification.
     */
    @Override
    public boolean canDismiss(View view) {
        View veto = view.findViewById(R.id.veto);
        // A row without a veto view, or with it gone, can never be swiped away.
        return veto != null && veto.getVisibility() != View.GONE;
    }

    @Override
    public void onDismiss(View view) {
        removeView(view);
    }

    @Override
    public void onSwipeStart() {
        // Once a swipe starts, parents such as a scrolling container must not take over the
        // gesture.
        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * The row under the touch point, or null.
     */
    @Override
    public View findViewAt(MotionEvent e) {
        // The touch y is relative to this view, while child tops are in content coordinates, so
        // the scroll offset is added.
        int y = (int) e.getY() + getScrollY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The bottom is exclusive, so a touch on the line between two rows belongs to the
            // lower one.
            if (y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public View getSwipeView(View v) {
        // The touched row itself slides, not a view inside it.
        return v;
    }
}
