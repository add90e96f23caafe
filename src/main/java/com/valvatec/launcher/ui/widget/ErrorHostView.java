/*
 * Hosts one app widget on the launcher, shows its own error layout when the widget cannot be
 * drawn, and turns a held press into a long click. onInterceptTouchEvent watches the gesture: a
 * down schedules LongPressChecker after the system long-press timeout, and an up, a cancel or
 * cancelLongPress removes it again. If the checker fires and performLongClick succeeds,
 * suppressTouch is set. The next intercepted event is then taken by this view instead of the
 * widget's children, and the flag is cleared.
 */
package com.valvatec.launcher.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;

import com.pribevia.privacy.R;

public final class ErrorHostView extends AppWidgetHostView
{

    private LayoutInflater inflater;
    private boolean suppressTouch;
    private LongPressChecker longPressChecker;

    public ErrorHostView(Context context)
    {
        super(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setWillNotDraw(false);
    }

    /**
     * Passes the views straight to updateAppWidget and keeps no state of its own.
     */
    public final void applyRemoteViews(RemoteViews remoteviews)
    {
        super.updateAppWidget(remoteviews);
    }

    @Override
    protected final View getErrorView()
    {
        return inflater.inflate(R.layout.appwidget_error, this, false);
    }

    public final boolean onInterceptTouchEvent(MotionEvent motionevent)
    {
        // After a long click has fired, the first event seen here is consumed and the flag reset,
        // so the widget underneath does not also react to the end of that gesture.
        if (suppressTouch)
        {
            suppressTouch = false;
            return true;
        }
        switch (motionevent.getAction())
        {
        default:
            break;

        case MotionEvent.ACTION_DOWN:
            suppressTouch = false;
            if (longPressChecker == null)
            {
                longPressChecker = new LongPressChecker();
            }
            // The attach count is saved so the checker can tell whether the view was detached and
            // reattached before the timeout.
            longPressChecker.rememberWindowAttachCount();
            postDelayed(longPressChecker, ViewConfiguration.getLongPressTimeout());
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            suppressTouch = false;
            if (longPressChecker != null)
            {
                removeCallbacks(longPressChecker);
            }
            break;
        }
        return false;
    }

    public final void cancelLongPress()
    {
        super.cancelLongPress();
        suppressTouch = false;
        if (longPressChecker != null)
        {
            removeCallbacks(longPressChecker);
        }
    }
    
    final class LongPressChecker implements Runnable {

        private int windowAttachCountAtPress;

        public final void run()
        {
            // Fires only if the view still has a parent and window focus, was not reattached since
            // the down, no long press is already being handled, and a listener consumed the long
            // click.
            if (mParent != null && hasWindowFocus() && windowAttachCountAtPress == getWindowAttachCount() && !suppressTouch && performLongClick())
            {
                suppressTouch = true;
            }
        }

        public final void rememberWindowAttachCount()
        {
            windowAttachCountAtPress = getWindowAttachCount();
        }
    }


}
