/*
 * Builds and caches one icon bitmap and label per ComponentName from the PackageManager, as a
 * process-wide singleton. Lookups take the map lock and delegate to loadEntry, which fills a
 * missing entry from a bundled drawable for a fixed set of LauncherSettings class names, from the
 * resolved activity, or from the package's application info. Each loaded icon is laid over the
 * ic_privacy_bg background through IconRenderer.overlayBitmap. The fallback bitmap is built once
 * in the constructor and isDefaultIcon recognises it by reference.
 */
package com.valvatec.launcher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.pribevia.privacy.R;
import com.valvatec.launcher.icon.IconRenderer;

import java.util.HashMap;

/**
 * Cache of application icons and labels, keyed by component.
 */
public final class IconCache
{
    /**
     * One cached record per component. The icon is null when nothing could be loaded. cacheIcon
     * replaces the record with a new one that holds only the icon, so the label is lost.
     */
    private static final class CacheEntry
    {
        public Bitmap icon;
        
        public String label;
    }
    
    private static IconCache sInstance;
    
    private final Context appContext;
    
    private final PackageManager packageManager;
    
    private final HashMap<ComponentName, CacheEntry> iconCache =
        new HashMap<ComponentName, CacheEntry>(50);
    
    private final Bitmap defaultIcon;
    
    /**
     * Creates the single instance on the first call. The class-level lock stops two threads from
     * building two caches, and the Context passed on later calls is ignored.
     */
    public static synchronized IconCache getInstance(Context paramContext)
    {
        if (sInstance == null)
        {
            sInstance = new IconCache(paramContext);
        }
        return sInstance;
    }
    
    private IconCache(Context context)
    {
        // Keeps the application context, so the singleton does not hold on to the Activity that
        // first asked for it.
        appContext = context.getApplicationContext();
        packageManager = context.getPackageManager();
        
        Drawable defIconDrawable = packageManager.getDefaultActivityIcon();
        // Each side is clamped to at least 1 because createBitmap rejects zero or negative sizes,
        // and a drawable reports -1 when it has no intrinsic size.
        Bitmap defIconBitmap =
            Bitmap.createBitmap(Math.max(defIconDrawable.getIntrinsicWidth(), 1),
                Math.max(defIconDrawable.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
                
        // add icon background
        Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(),
            R.drawable.ic_privacy_bg);
        // The background goes under the blank bitmap first. The default activity icon is then
        // drawn on top, with its bounds set to whatever size overlayBitmap returned.
        defIconBitmap = IconRenderer.overlayBitmap(bitmap, defIconBitmap);
        
        Canvas canvas = new Canvas(defIconBitmap);
        defIconDrawable.setBounds(0, 0, defIconBitmap.getWidth(), defIconBitmap.getHeight());
        defIconDrawable.draw(canvas);
        
        defaultIcon = defIconBitmap;
    }
    
    /**
     * Remove any records for the supplied {@link ComponentName}.
     */
    public final void removeEntry(ComponentName component)
    {
        synchronized (iconCache)
        {
            iconCache.remove(component);
        }
    }
    
    /**
     * Get the default icon.
     */
    public final Bitmap getDefaultIcon()
    {
        return defaultIcon;
    }
    
    /**
     * Get the icon for the component of the given intent, or the default icon
     * if there is no intent or component.
     */
    public final Bitmap getIntentIcon(Intent intent, boolean forceLoad)
    {
        Bitmap result;
        // The lock is held for the whole load, so lookups for different components also wait for
        // each other.
        synchronized (iconCache)
        {
            if (intent == null)
            {
                result = defaultIcon;
            }
            else
            {
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                ComponentName component = intent.getComponent();
                
                // Only explicit intents are looked up. An intent without a component gets the
                // shared default icon even if it would resolve.
                if (component == null)
                {
                    result = defaultIcon;
                }
                else
                {
                    // The icon may be null when neither the activity nor its package could be
                    // loaded. ShortcutInfo.getIcon substitutes the default icon in that case.
                    CacheEntry cacheEntry = loadEntry(component, resolveInfo, forceLoad);
                    result = cacheEntry.icon;
                }
            }
        }
        return result;
    }
    
    /**
     * Get the icon for the given component, using the cache if possible.
     */
    public final Bitmap getComponentIcon(ComponentName component, ResolveInfo info)
    {
        Bitmap result;
        synchronized (iconCache)
        {
            // Unlike getIntentIcon, a null component gives null rather than the default icon.
            if (component == null)
            {
                result = null;
            }
            else
            {
                CacheEntry cacheEntry = loadEntry(component, info, false);
                result = cacheEntry.icon;
            }
        }
        return result;
    }
    
    /**
     * Add the icon to the cache.
     */
    public final void cacheIcon(ComponentName component, Bitmap icon)
    {
        synchronized (iconCache)
        {
            iconCache.remove(component);
            
            CacheEntry cacheEntry = new CacheEntry();
            iconCache.put(component, cacheEntry);
            cacheEntry.icon = icon;
        }
    }
    
    /**
     * Return true if the given bitmap is the default icon.
     */
    public final boolean isDefaultIcon(Bitmap icon)
    {
        // This is a reference comparison: only the exact bitmap built in the constructor counts.
        return defaultIcon == icon;
    }
    
    /**
     * Load 'entry' from the PackageManager.
     */
    private CacheEntry loadEntry(ComponentName componentName, ResolveInfo resolveInfo,
        boolean forceLoad)
    {
        CacheEntry entry = null;
        // With forceLoad the cached entry is not read and is replaced, so the icon and label are
        // rebuilt.
        if (!forceLoad)
        {
            entry = iconCache.get(componentName);
        }
        
        if (entry == null)
        {
            entry = new CacheEntry();
            
            // The entry goes into the map before its fields are filled. Every caller holds the map
            // lock, so no other lookup sees it half built.
            iconCache.put(componentName, entry);
            
            String className = componentName.getClassName();
            // built-in privacy activities use their own icons
            Bitmap iconBitmap = null;
            // A bundled drawable takes precedence over the app's own icon, but the label still
            // comes from resolveInfo or the package below.
            if (LauncherSettings.addPrivacyActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources()
                        .getDrawable(R.drawable.ic_add_privacy_launcher), appContext);
            }
            else if (LauncherSettings.photosActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources().getDrawable(R.drawable.ic_privacy_image), appContext);
            }
            else if (LauncherSettings.videoActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources().getDrawable(R.drawable.ic_privacy_video), appContext);
            }
            else if (LauncherSettings.fileActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources().getDrawable(R.drawable.ic_privacy_file), appContext);
            }
            else if (LauncherSettings.contactsActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources().getDrawable(R.drawable.ic_privacy_contact), appContext);
            }
            else if (LauncherSettings.smsActivityClass.equals(className))
            {
                iconBitmap = IconRenderer.drawIcon(
                    appContext.getResources().getDrawable(R.drawable.ic_privacy_smsbox), appContext);
            }
            
            // With a resolved activity, the label and icon come from that activity. Otherwise the
            // package name is the label until the application label replaces it.
            if (resolveInfo != null)
            {
                entry.label = resolveInfo.loadLabel(packageManager).toString();
                if (entry.label == null)
                {
                    entry.label = resolveInfo.activityInfo.name;
                }
                
                if (entry.label != null)
                {
                    entry.label = IconRenderer.stripWhitespace(entry.label);
                }
                if (iconBitmap == null)
                {
                    iconBitmap = IconRenderer.drawIcon(
                        resolveInfo.activityInfo.loadIcon(packageManager), appContext);
                }
            }
            else
            {
                entry.label = componentName.getPackageName();
                try
                {
                    PackageInfo packageInfo =
                        packageManager.getPackageInfo(componentName.getPackageName(), 0);
                    entry.label =
                        packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    if (iconBitmap == null)
                    {
                        iconBitmap = IconRenderer.drawIcon(
                            packageInfo.applicationInfo.loadIcon(packageManager), appContext);
                    }
                }
                catch (PackageManager.NameNotFoundException exception)
                {
                    // If the package is not installed, the label stays the package name and the
                    // icon is null, even when a bundled icon was chosen above.
                    iconBitmap = null;
                }
            }
            
            // add icon background
            if (iconBitmap != null)
            {
                // The background is decoded again for each newly loaded entry and combined with
                // the app icon to form the cached bitmap.
                Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.ic_privacy_bg);
                bitmap = IconRenderer.overlayBitmap(bitmap, iconBitmap);
                entry.icon = bitmap;
            }
            else
            {
                // A null icon is cached too, so later non-forced lookups return null without
                // asking the PackageManager again until the entry is removed or force-loaded.
                entry.icon = null;
            }
        }
        return entry;
    }
}
