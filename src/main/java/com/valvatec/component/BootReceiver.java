/*
 * Turns system broadcasts into work for MyService. Boot completion starts the service's boot
 * handling, arms the report alarm and launches a delayed one-time storage scan. Connectivity
 * changes are throttled through the static canHandleNetChange flag and passed on by a 15-second
 * alarm. Replacement of this app's own package starts the service's replacement handling. The flag
 * is cleared here and set back to true by MyService after it handles the network-change action, so
 * connectivity broadcasts in between are dropped.
 */
package com.valvatec.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.Logger2;
import com.valvatec.util.VipCheckScheduler;

/**
 * Handles boot, connectivity and package-replaced broadcasts.
 */
public class BootReceiver extends BroadcastReceiver {

    private AppPreferences prefs;

    /**
     * Shared with MyService: false from the moment a network-change alarm is armed until the
     * service finishes that action. Being static, it lives only for the process, so a fresh
     * process starts with it true.
     */
    public static boolean canHandleNetChange = true;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger2.d("BootReceiver onReceive");

        // A broadcast without a context, an intent or an action does nothing.
        if (null == context || intent == null) {
            return ;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return ;

        Logger2.d("BootReceiver onReceive action:" + action);

        prefs = new AppPreferences(context);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger2.d("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            context.startService(new Intent(context, MyService.class)
                    .setAction(MyService.ACTION_HANDLE_BOOT_COMPLETED));

            // start report schedule
            VipCheckScheduler.startReportAlarm(context);

            // start up auto scan external storage
            Thread scanThread = new Thread() {
                @Override
                public final void run() {
                    // Runs on its own thread so the receiver returns at once. It waits 10 seconds,
                    // then refreshes only if storage is mounted and no scan is recorded.
                    // sdcardScanned stops a second refresh within the same process.
                    SystemClock.sleep(10 * 1000);
                    boolean mounted = LauncherApplication.isExternalStorageMounted();
                    if (!LauncherApplication.sdcardScanned && mounted) {
                        AllDataManager.getInstance(context.getApplicationContext()).refreshItems();
                        LauncherApplication.sdcardScanned = true;
                    }
                }
            };
            scanThread.start();

        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Logger2.d("BootReceiver \ufffd\ufffd\ufffd\ufffd\u05f4\u032c\ufffd\ufffd\ufffd\ufffd\u4eef canHandleNetChange:" + canHandleNetChange);
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            // A missing NetworkInfo extra yields -1, which is not TYPE_MOBILE_SUPL, so such
            // broadcasts still go through.
            int type = networkInfo != null ? networkInfo.getType() : -1;
            if (type != ConnectivityManager.TYPE_MOBILE_SUPL && canHandleNetChange) {
                // Cleared before scheduling, so further connectivity broadcasts are ignored until
                // MyService resets it.
                canHandleNetChange = false;

                Intent serviceIntent = new Intent(context, MyService.class);
                serviceIntent.setAction(MyService.ACTION_HANDLE_NETWORK_STATUS_CHANGE);
                // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent.
                // Because AlarmManager.set replaces an alarm with an equal PendingIntent, only one
                // network-change alarm is ever pending.
                PendingIntent pintent = PendingIntent.getService(context, 0 , serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Fires 15000 ms later by wall-clock time and wakes the device if it is asleep.
                alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000 , pintent);
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            context.startService(new Intent(context, MyService.class)
                    .setAction(MyService.ACTION_HANDLE_SELF_PACKAGE_REPLACED));
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // The data string has the form "package:<name>". For example, "package:com.a.b"
            // becomes "com.a.b" once the prefix length is removed. Only this app's own package is
            // passed on.
            String packageName = intent.getDataString().substring("package:".length());
            if (packageName.equals(context.getPackageName())) {
                context.startService(new Intent(context, MyService.class)
                        .setAction(MyService.ACTION_REPLACE_APP)
                        .putExtra("packageName", packageName));
            }
        }
    }
}
