/*
 * Drives a digital clock mask widget. An init broadcast starts UpdateTimeService with the
 * UPDATE_TIME action, and a delete stops it. While it runs, the service listens for minute ticks,
 * manual time changes and time-zone changes, and also reacts to each UPDATE_TIME start. On each of
 * these it builds the clock layout's RemoteViews with a zero-padded hour and minute and a
 * formatted date. It then broadcasts them through MaskWidgetManager, tagged with this provider's
 * component. The time receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the service.
 */
package com.valvatec.launcher.ui.widget.clockwidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.pribevia.privacy.R;
import com.valvatec.launcher.ui.widget.MaskWidgetManager;
import com.valvatec.launcher.ui.widget.MaskWidgetProvider;

import java.util.Calendar;

public class DigitalClockWidget extends MaskWidgetProvider
{

    public static final class UpdateTimeService extends Service
    {
        private Calendar calendar;

        public final IBinder onBind(Intent intent)
        {
            return null;
        }

        public final void onCreate()
        {
            super.onCreate();
            calendar = Calendar.getInstance();
            registerReceiver(timeReceiver, timeChangeFilter);
        }

        public final void onDestroy()
        {
            super.onDestroy();
            unregisterReceiver(timeReceiver);
        }

        public final int onStartCommand(Intent intent, int i, int j)
        {
            super.onStartCommand(intent, i, j);
            // Only a start carrying UPDATE_TIME refreshes at once; a restart with a null intent
            // waits for the next time broadcast.
            if (intent != null && "com.pribevia.privacy.digitalclock.action.UPDATE_TIME".equals(intent.getAction()))
            {
                updateClock();
            }
            // 1 is Service.START_STICKY, so if the process is killed the system recreates the
            // service, and the clock resumes on the next tick.
            return 1;
        }

        private final BroadcastReceiver timeReceiver = new BroadcastReceiver()
        {
            public final void onReceive(Context context, Intent intent)
            {
                updateClock();
            }

        };
        private static final IntentFilter timeChangeFilter;
        static {
            timeChangeFilter = new IntentFilter();
            // TIME_TICK arrives once a minute and is delivered only to receivers registered in
            // code, which is why this filter is registered at runtime.
            timeChangeFilter.addAction("android.intent.action.TIME_TICK");
            timeChangeFilter.addAction("android.intent.action.TIME_SET");
            timeChangeFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        }

        private void updateClock()
        {
            // A new calendar each time: it takes the time zone in force now (TIMEZONE_CHANGED).
            calendar = Calendar.getInstance();
            String hourOfDay = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            // Manual zero-padding: 7 becomes "07" and 14 stays "14"; HOUR_OF_DAY runs from 0 to
            // 23, so the display is always 24-hour.
            if(calendar.get(Calendar.HOUR_OF_DAY) < 10){
                hourOfDay="0"+ hourOfDay;
            }
            String minute = String.valueOf(calendar.get(Calendar.MINUTE));
            if(calendar.get(Calendar.MINUTE) < 10){
                minute="0"+ minute;
            }

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.clock_widget);
            remoteViews.setTextViewText(R.id.Time, getString(R.string.time_format, new Object[] { hourOfDay, minute }));
            remoteViews.setTextViewText(R.id.Date, DateFormat.format(getString(R.string.date_format), calendar));
            // The component names this provider class, so the update is addressed to the clock
            // widget whatever context sends it.
            ComponentName componentName = new ComponentName(this, com.valvatec.launcher.ui.widget.clockwidget.DigitalClockWidget.class);
            MaskWidgetManager.getInstance(this).sendWidgetUpdate(componentName, remoteViews);
        }
    }

    public DigitalClockWidget()
    {
    }

    public final void onWidgetInit(Context context)
    {
        // setPackage keeps this action-only intent inside the app, which startService needs when
        // no component is given.
        context.startService((new Intent("com.pribevia.privacy.digitalclock.action.UPDATE_TIME")).setPackage(context.getPackageName()));
    }

    public final void onWidgetDeleted(Context context, int[] maskWidgetIds)
    {
        // Stops the one service for any deleted id; the ids themselves are not examined.
        context.stopService(new Intent(context, com.valvatec.launcher.ui.widget.clockwidget.DigitalClockWidget.UpdateTimeService.class));
    }

}
