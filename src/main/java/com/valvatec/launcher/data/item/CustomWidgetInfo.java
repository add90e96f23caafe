/*
 * Workspace record for a launcher-defined widget, saved with item type 5, its widget id, its
 * provider component and its mask layout name.
 */
package com.valvatec.launcher.data.item;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

/**
 * Privacy自定义widget
 * 
 */
public final class CustomWidgetInfo extends WorkspaceItemInfo
{
    
    public int appWidgetId;
    
    public String maskLayoutName;
    
    public ComponentName providerName;
    
    public CustomWidgetInfo(int appWidgetId)
    {
        super();
        this.itemType = 5;
        this.appWidgetId = appWidgetId;
    }
    
    @Override
    public void writeToValues(ContentValues values, Context context)
    {
        super.writeToValues(values, context);
        values.put("appWidgetId", appWidgetId);
        
        // providerName must be set before saving, because its package name is read without a null
        // check. The pkgname written here replaces the superclass value.
        Intent intent = new Intent();
        intent.setComponent(providerName);
        values.put("pkgname",
            providerName.getPackageName());
        values.put("intent", intent.toUri(0));
        
        values.put("maskLayoutName", maskLayoutName);
        
    }
    
    @Override
    public String toString()
    {
        return "AppWidget(id=" + Integer.toString(appWidgetId) + " type="
            + this.itemType + " screen = " + screen + " pkgname = "
            + packageName + ")";
    }
}
