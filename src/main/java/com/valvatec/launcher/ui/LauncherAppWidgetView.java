/*
 * Hosts one app widget and adds long-press detection on top of it. On a down event,
 * onInterceptTouchEvent posts a LongPressChecker after the system long-press timeout, and up or
 * cancel removes it. The checker performs the long click only if the view is still in the same
 * window attachment, is focused and has not already consumed the press. The next intercepted event
 * then returns true, taking the rest of the gesture from the widget's children. removeWidget
 * detaches the view from its CellLayout and frees the widget id on a background thread.
 */
package com.valvatec.launcher.ui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.item.AppWidgetItemInfo;
import com.valvatec.launcher.ui.homeview.CellLayout;

public final class LauncherAppWidgetView extends AppWidgetHostView {
    private LayoutInflater inflater;
    private AppWidgetHost widgetHost;
    /**
     * Set when a long click fires; cleared by the next intercepted event, by down, up or cancel,
     * and by cancelLongPress.
     */
    private boolean longPressConsumed;
    private LongPressChecker longPressChecker;

    public LauncherAppWidgetView(Context context, AppWidgetHost appWidgetHost) {
        super(context);
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
        setWillNotDraw(false);
        this.widgetHost = appWidgetHost;
    }

    protected final View getErrorView() {
        return this.inflater.inflate(R.layout.appwidget_error, this, false);
    }

    public final boolean onInterceptTouchEvent(MotionEvent event) {
        boolean longPressConsumed = false;
        // Returns true once after a long click, so the rest of the gesture goes to this view
        // instead of the widget.
        if(this.longPressConsumed) {
            this.longPressConsumed = false;
            longPressConsumed = true;
        }
        else
        {
            switch (event.getAction()) {
                // 0, 1 and 3 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_CANCEL; other
                // actions, such as moves, change nothing.
                case 0:
                    this.longPressConsumed = false;
                    if (this.longPressChecker == null)
                        this.longPressChecker = new LongPressChecker();
                    // Records the attach count at down, so a detach and reattach before the
                    // timeout stops the long click.
                    this.longPressChecker.rememberAttachCount();
                    postDelayed(this.longPressChecker, ViewConfiguration.getLongPressTimeout());
                    break;
                case 1:
                case 3:
                    this.longPressConsumed = false;
                    if (this.longPressChecker != null)
                        removeCallbacks(this.longPressChecker);
                    break;
            }
        }
        return longPressConsumed;
    }

    public final void cancelLongPress() {
        super.cancelLongPress();
        longPressConsumed = false;
        if (longPressChecker != null)
            removeCallbacks(longPressChecker);
    }

    public final void removeWidget() {
        if ((getTag() instanceof AppWidgetItemInfo)) {
            CellLayout parent = (CellLayout) getParent();
            if (parent != null) {
                Rect rect = new Rect();
                // The bounds are read before removal so the parent can repaint the area the widget
                // covered.
                getHitRect(rect);
                parent.removeViewInLayout(this);
                parent.clearDisappearingChildren();
                parent.invalidate(rect);
            }

            // The widget id is released off the UI thread, after the view has already left the
            // layout.
            new Thread("deleteWidget") {
                public final void run() {
                    widgetHost.deleteAppWidgetId(getAppWidgetId());
                }
            }
            .start();
            return;
        }
    }

    final class LongPressChecker implements Runnable {
        private int windowAttachCount;

        public final void run() {
            if ((LauncherAppWidgetView.this.mParent != null) && (LauncherAppWidgetView.this.hasWindowFocus()) && (windowAttachCount == LauncherAppWidgetView.this.getWindowAttachCount()) && (!LauncherAppWidgetView.this.longPressConsumed) && (LauncherAppWidgetView.this.performLongClick()))
                LauncherAppWidgetView.this.longPressConsumed = true;
        }

        public final void rememberAttachCount() {
            windowAttachCount = LauncherAppWidgetView.this.getWindowAttachCount();
        }
    }
}
