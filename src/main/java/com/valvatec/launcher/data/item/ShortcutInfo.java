/*
 * Workspace shortcut (item type 0) with a launch intent. It gets its icon from IconCache and
 * records whether that icon is the shared default, which decides what writeToValues stores.
 */
package com.valvatec.launcher.data.item;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.valvatec.launcher.data.IconCache;

public final class ShortcutInfo extends WorkspaceItemInfo
{
    
    public Intent intent;
    
    public ComponentName componentName;
    
    public boolean isFallbackIcon;
    
    public Intent.ShortcutIconResource iconResource;
    
    public boolean isHidden = false;
    
    public boolean hasCustomIcon;
    
    public ShortcutInfo()
    {
        itemType = 0;
    }
    
    public ShortcutInfo(ShortcutInfo info)
    {
        // super copies id, position, package, visibility and icon. The intent, component and title
        // are copied here, but the icon flags, iconResource and isHidden are not.
        super(info);
        intent = info.intent;
        componentName = info.componentName;
        title = info.title;
    }
    
    public Bitmap getIcon(Context context, boolean forceLoad)
    {
        // Forced loading skips both this object's icon and the cache entry, and rebuilds from the
        // PackageManager.
        if (forceLoad)
        {
            this.icon = IconCache.getInstance(context).getIntentIcon(intent, true);
            isFallbackIcon = IconCache.getInstance(context).isDefaultIcon(icon);
            if (this.icon == null)
            {
                this.icon = IconCache.getInstance(context).getDefaultIcon();
            }
        }
        else
        {
            // A non-forced call keeps an icon it already has. Otherwise it tries the cache, then a
            // forced reload, then the default icon, so the result is not null.
            if (this.icon == null)
            {
                this.icon = IconCache.getInstance(context).getIntentIcon(intent, false);
                isFallbackIcon = IconCache.getInstance(context).isDefaultIcon(icon);
            }
            if (this.icon == null)
            {
                this.icon = IconCache.getInstance(context).getIntentIcon(intent, true);
            }
            if (this.icon == null)
            {
                this.icon = IconCache.getInstance(context).getDefaultIcon();
            }
        }
        return this.icon;
    }
    
    @Override
    public void writeToValues(ContentValues values, Context context)
    {
        super.writeToValues(values, context);
        values.put("intent",
            intent != null ? intent.toUri(0) : null);
            
        // A custom icon is stored as bytes with iconType 1. Otherwise the default icon is not
        // stored, and a resource reference is added when one is set.
        if (hasCustomIcon)
        {
            values.put("iconType", 1);
            putIcon(values, icon);
        }
        else
        {
            if (!isFallbackIcon)
            {
                putIcon(values, icon);
            }
            values.put("iconType", 0);
            if (iconResource != null)
            {
                values.put("iconPackage",
                    iconResource.packageName);
                values.put("iconResource",
                    iconResource.resourceName);
            }
        }
    }
    
    @Override
    public String toString()
    {
        return "ShortcutInfo(" + " " + " pkgname = " + packageName + " title="
            + title + " screen = " + screen + " cellX = " + cellX + " cellY = "
            + cellY + " : isVisiable = " + (visible == 1) + ")";
    }
    
}
