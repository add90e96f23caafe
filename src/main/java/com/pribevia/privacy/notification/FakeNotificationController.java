package com.pribevia.privacy.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Controls the app's own stand-in notification (layout fake_notify_lay) that the fake status bar
 * shows in place of the hidden ones. The hide-notifications feature is switched off, so nothing
 * builds one yet; NotificationHideService calls reset() once its overlay views are gone.
 */
final class FakeNotificationController {

    /** Id of the stand-in notification; id 1 is MyService's upgrade notification. */
    static final int FAKE_NOTIFICATION_ID = 2;

    private final NotificationManager notificationManager;

    FakeNotificationController(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes the stand-in notification away again.
     */
    void reset() {
        // Cancelling an id that is not posted does nothing. Id 2 leaves MyService's notification
        // (id 1) in place.
        notificationManager.cancel(FAKE_NOTIFICATION_ID);
    }
}
