/*
 * Workspace record for a hosted app widget, saved with item type 4 and its widget id. The live
 * host view is kept in memory only and is not saved.
 */
package com.valvatec.launcher.data.item;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

/**
 * Represents an app widget on the workspace.
 */
public final class AppWidgetItemInfo extends WorkspaceItemInfo
{
    
    public int appWidgetId;
    
    public AppWidgetHostView hostView = null;
    
    public AppWidgetItemInfo(int appWidgetId)
    {
        super();
        itemType = 4;
        this.appWidgetId = appWidgetId;
    }
    
    @Override
    public void writeToValues(ContentValues values, Context context)
    {
        super.writeToValues(values, context);
        values.put("appWidgetId", appWidgetId);
        
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo provider = manager.getAppWidgetInfo(appWidgetId);
        // The provider is looked up from AppWidgetManager at save time. If the id is no longer
        // bound, no pkgname or intent is written here and the superclass value stays.
        if (null != provider)
        {
            ComponentName cn = provider.provider;
            if (null != cn)
            {
                Intent intent = new Intent();
                intent.setComponent(cn);
                // These puts replace the pkgname written by WorkspaceItemInfo with the provider's
                // package.
                values.put("pkgname",
                    cn.getPackageName());
                values.put("intent", intent.toUri(0));
            }
        }
        
    }
    
    @Override
    public String toString()
    {
        return "AppWidget(id=" + Integer.toString(appWidgetId) + " type="
            + this.itemType + " screen = " + screen + " pkgname = "
            + packageName + ")";
    }
}
