/*
 * Base receiver that turns mask-widget broadcasts into two subclass callbacks: an init with no
 * data, and a delete with the id wrapped in a one-element array.
 */
package com.valvatec.launcher.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class MaskWidgetProvider extends BroadcastReceiver
{
    public abstract void onWidgetDeleted(Context context, int[] maskWidgetIds);

    public abstract void onWidgetInit(Context context);

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Any other action, including MASKWIDGET_UPDATE, is ignored here.
        if (MaskWidgetManager.MASKWIDGET_INIT.equals(action))
        {
            onWidgetInit(context);
        }
        else if (MaskWidgetManager.MASKWIDGET_DELETED.equals(action))
        {
            int maskWidgetIds[];
            Bundle b = intent.getExtras();
            // A delete without the maskWidgetId extra calls nothing, rather than reporting
            // getInt's default of 0.
            if (b != null && b.containsKey("maskWidgetId"))
            {
                int maskWidgetId = b.getInt("maskWidgetId");
                maskWidgetIds = (new int[] { maskWidgetId });
                onWidgetDeleted(context, maskWidgetIds);
            }
        }
    }
}
