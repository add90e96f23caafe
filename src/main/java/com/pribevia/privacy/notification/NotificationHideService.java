/*
 * Background service that removes overlay views from the window manager and mirrors a
 * NotificationList into a scrolling column of rows and a row of icons. Intents drive it: the hide
 * action removes the overlays and moves every listed notification into hiddenNotifications. The
 * pulldown action collapses and shows the sliding panel when the overlays are visible. The
 * clear-all click listener schedules staggered dismissals of the visible rows on the handler, then
 * empties the list and rebuilds both containers through updateViews while holding the list's
 * monitor.
 */
package com.pribevia.privacy.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pribevia.privacy.notification.slidinguppanel.SlidingUpPanelLayout;
import com.pribevia.privacy.notification.view.IconMerger;
import com.pribevia.privacy.notification.view.NotificationRowLayout;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.util.Logger2;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationHideService extends Service {

    private static boolean running;

    public static String ACTION_NEW_NOTIFICATION = "com.pribevia.privacy.notification.new";
    public static String ACTION_SHOW_NOTIFICATION = "com.pribevia.privacy.notification.show";
    public static String ACTION_HIDE_NOTIFICATION = "com.pribevia.privacy.notification.hide";
    public static String ACTION_PULLDOWN = "com.pribevia.privacy.notification.pulldown";
    private View fakeTopView, fakeMiddleView;
    private View fakeBottomView;
    private WindowManager.LayoutParams bottomParams = new WindowManager.LayoutParams();
    private boolean animating;
    private WindowManager windowManager;
    private SlidingUpPanelLayout slidingPanel;
    private Handler handler;
    private FakeNotificationController fakeController;
    private WindowManager.LayoutParams topParams = new WindowManager.LayoutParams();
    /**
     * True while the overlay views are shown; guards hideFakeNotification and the pulldown action.
     */
    private boolean fakeVisible = false;

    /**
     * Receives each notification taken out of notificationList when the overlays are hidden.
     */
    private ArrayList<PStatusBarNotification> hiddenNotifications = new ArrayList<PStatusBarNotification>();
    private DbStats database;

    @Override
    public void onStart(Intent intent, int startId) {

        // Null when restarted by START_STICKY without a pending intent.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_NEW_NOTIFICATION.equals(action)) {
                // nothing to do
            } else if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                // nothing to do
            } else if (ACTION_HIDE_NOTIFICATION.equals(action)) {
                hideFakeNotification();
            } else if (ACTION_PULLDOWN.equals(action)) {
                if (fakeVisible) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    slidingPanel.showPanel();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // hideFakeNotification dereferences windowManager when overlays are visible, so it is only
        // called once the manager exists.
        if (windowManager != null) {
            hideFakeNotification();
        }
        running = false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopSelf();
    }

    private void hideFakeNotification() {

        Logger2.d("dbg", "hideFakeNotification " + fakeVisible);

            // Each overlay is removed only if present. The flag is cleared afterwards, so a second
            // call does nothing.
            if (fakeVisible) {
                if (fakeTopView != null) {
                    windowManager.removeView(fakeTopView);
                }
                if (fakeMiddleView != null) {
                    windowManager.removeView(fakeMiddleView);
                }
                if (fakeBottomView != null) {
                    windowManager.removeView(fakeBottomView);
                }

                fakeVisible = false;
                // Removing through the iterator empties the live entry list while walking it,
                // without a ConcurrentModificationException. The list order is kept in
                // hiddenNotifications.
                Iterator<NotificationList.Entry> it = notificationList.getEntries().iterator();
                while (it.hasNext()) {
                    NotificationList.Entry e = it.next();
                    hiddenNotifications.add(e.notification);
                    it.remove();
                }
                fakeController.reset();
            }
        }

    NotificationList notificationList = new NotificationList();
    ScrollView scrollView;
    NotificationRowLayout rowLayout;

    /**
     * Icon size in pixels; the icon layout width adds the padding on both sides.
     */
    int iconWidth = -1, iconPadding = -1, iconHeight = -1;
    private IconMerger iconMerger;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Holding the list's monitor keeps the row scan and the final clear from interleaving
            // with other code that locks the same list.
            synchronized (notificationList) {
                // build up the lists, we only want to animate/clear what is current visible in the (linear layout) container view
                int numChildren = rowLayout.getChildCount();
                if (numChildren == 0) // done already, bail
                    return;

                int scrollY = scrollView.getScrollY();
                int currentBottom = scrollY + scrollView.getHeight();

                final ArrayList<View> children = new ArrayList<View>(numChildren);
                for (int ii = 0; ii < numChildren; ii++) {
                    final View child = rowLayout.getChildAt(ii);
                    if (!rowLayout.canDismiss(child))
                        continue;
                    // Only rows overlapping the viewport [scrollY, scrollY + height) are
                    // collected; rows wholly above or below are left alone.
                    if (child.getBottom() <= scrollY || child.getTop() >= currentBottom)
                        continue;
                    children.add(child);
                }

                // animate and dismiss each child, and remove all at once
                final int count = children.size();

                // The thread posts each dismissal and the final panel expansion to the handler
                // with growing delays.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int delay = 0;
                        int delayStep = 140;
                        rowLayout.setInteractionEnabled(false);
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rowLayout.setInteractionEnabled(true);
                                } catch (Exception ex) {

                                }
                            }
                        };
                        if (count > 0) {

                            // Dismiss speed handed to dismissRow: eight times the first collected
                            // row's width, shared by all rows.
                            final int velocity = children.get(0).getWidth() * 8;

                            // Decrement the delay for each row
                            int delayDec = 10;
                            int minDelay = 50;
                            for (final View _view : children) {

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rowLayout.dismissRow(_view, velocity);
                                    }
                                }, delay);
                                // Delays shrink by 10 ms per row down to 50 ms, so rows start at
                                // 0, 130, 250, 360, 460 ms and so on.
                                delayStep -= delayDec;
                                delayStep = Math.max(minDelay, delayStep);
                                delay += delayStep;
                            }

                            // The panel expands 225 ms after the slot following the last row.
                            delay += 225;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                }
                            }, delay);
                        }
                    }
                }).start();

                // Clearing the live list here lets updateViews drop every row and icon from the
                // containers.
                notificationList.getEntries().clear();
                updateViews();
            }
        }
    };

    /**
     * Syncs rowLayout and iconMerger with notificationList. Children no longer listed are removed,
     * listed views without a parent are added, and views already attached keep their place.
     */
    private void updateViews() {
        ArrayList<View>lst = new ArrayList<View>();
        for(int i = 0; i < notificationList.size(); i++) {
            // Walks the list backwards; inserting each new view at index 0 restores list order.
            // For example, new entries [A,B,C] give lst [C,B,A] and rows A,B,C from the top.
            lst.add(notificationList.get(notificationList.size() - i - 1).view);
        }
        ArrayList<View> existingViews = new ArrayList<View>();
        for (int i = 0; i < rowLayout.getChildCount(); i++) {
            View v = rowLayout.getChildAt(i);
            if (!lst.contains(v)) {
                existingViews.add(v);
            }
        }
        for(View _view : existingViews) {
            rowLayout.removeView(_view);
        }
        for (int i = 0; i < lst.size(); i++) {
            View v = lst.get(i);
            if(v.getParent() == null) {
                rowLayout.addView(v, 0);
            }
        }

        // now the icons
        // build the layout params
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                iconWidth + iconPadding * 2, iconHeight);

        lst.clear();
        for(int i = 0; i < notificationList.size(); i++) {
            lst.add(notificationList.get(notificationList.size() - i - 1).row);
        }
        existingViews.clear();
        for (int i = 0; i < iconMerger.getChildCount(); i++) {
            View v = iconMerger.getChildAt(i);
            if (!lst.contains(v)) {
                existingViews.add(v);
            }
        }
        for(View _view : existingViews) {
            iconMerger.removeView(_view);
        }
        for (int i = 0; i < lst.size(); i++) {
            View v = lst.get(i);
            if(v.getParent() == null) {
                // New icons go in at their index in the reversed list, so on an empty merger,
                // entries [A,B,C] show icons C,B,A.
                iconMerger.addView(v, i, iconParams);
            }
        }
    }
}
