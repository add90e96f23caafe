/*
 * Accessibility service that logs the package name of each received event and the orientation on
 * configuration changes. It also publishes a static connected flag.
 */
package com.pribevia.privacy.notification;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Configuration;
import android.view.accessibility.AccessibilityEvent;

import com.valvatec.launcher.activity.AppSettingsActivity;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.util.Logger2;

public class NotifycationService extends AccessibilityService {

    /**
     * Static so other code can check for a live connection without a service reference; set in
     * onServiceConnected and cleared in onDestroy.
     */
    public static boolean connected;

    private DbStats database;

    @Override
    public void onCreate() {
        super.onCreate();

        database = new DbStats(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Logger2.d("dbg", "onAccessibilityEvent " + event.getPackageName() + "");
    }



    /**
     * Required by AccessibilityService; this service runs no feedback that could be interrupted,
     * so nothing happens.
     */
    @Override
    public void onInterrupt() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger2.d("dbg", "newConfig=" + newConfig.orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connected) {
            getApplicationContext();
        }
        connected = false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        connected = true;
        if (AppSettingsActivity.accessibilityOpened && !LauncherSettings.isConfigured) {
            getApplicationContext();
        }
    }
}
