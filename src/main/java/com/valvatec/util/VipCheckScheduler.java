/*
 * Sets two alarms that start MyService with different actions: a one-shot wall-clock alarm for the
 * VIP status check and a daily repeating alarm for the switch report. The VIP alarm time is kept
 * in AppPreferences so a later call can reuse it.
 */
package com.valvatec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.valvatec.component.MyService;
import com.valvatec.prefs.AppPreferences;

/**
 * 定时检查vip状态、上报开关状态
 */
public final class VipCheckScheduler {

    public static void scheduleVipCheck(Context context, boolean bkill) {
        AppPreferences appPrefs = new AppPreferences(context);
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context,
                MyService.class).setAction("action_check_user_vip_status"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long delay;
        // When bkill is true and a time is stored, that absolute time is reused; otherwise the
        // alarm is set 24 hours (86,400,000 ms) ahead and that time is saved.
        if (bkill && appPrefs.getCheckVipStatusDaytime() > 0) {
            delay = appPrefs.getCheckVipStatusDaytime();
        } else {
            delay = 1000 * 60 * 60 * 24 + System.currentTimeMillis();
            appPrefs.setCheckVipStatusDaytime(delay);
        }
        am.set(AlarmManager.RTC_WAKEUP, delay, pi);
    }

    private static PendingIntent reportIntent;

    /**
     * 上报开关状态的PendingIntent，首次调用时创建
     */
    private static PendingIntent getReportIntent(Context context) {
        if (reportIntent == null) {
            Intent intent = new Intent(context, MyService.class);
            intent.setAction("action_report_button_status");
            reportIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return reportIntent;

    }

    public static void startReportAlarm(Context context) {
        long time = SystemClock.elapsedRealtime() + 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the cached PendingIntent first drops any earlier report alarm, so repeated
        // calls leave one alarm, first firing about a second later, then daily.
        am.cancel(getReportIntent(context));
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, AlarmManager.INTERVAL_DAY,
                getReportIntent(context));
    }
}
