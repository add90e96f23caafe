/*
 * Keeps the launcher's home-screen items in memory and in step with the favorites content provider
 * and with the installed apps. Loading reads every provider row into item objects and checks
 * desktop cell collisions on a screen grid. Reconciliation then drops duplicates, empty folders
 * and missing apps, adds shortcuts for launcher activities that have none, and rebuilds folders
 * whose folder row is gone. Most edits change the shared in-memory list at once and queue the
 * matching provider write on one background handler thread, so those writes run in call order.
 * Package broadcasts become tasks on that same thread, and registered listeners hear of added,
 * removed and updated items.
 */
package com.valvatec.launcher.data;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.item.AppWidgetItemInfo;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.db.LauncherContract;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.icon.IconRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both as the singleton reached through getInstance and as a receiver of package
 * broadcasts; PackageTask is an inner class, so each task works on the allItems and listeners of
 * the instance whose onReceive created it.
 */
public class AllDataManager extends BroadcastReceiver {

    /**
     * Created lazily by getInstance.
     */
    private static AllDataManager instance;

    /**
     * One background thread for the whole process; because every runnable posted to it runs one at
     * a time, provider writes queued by the edit methods happen in the order they were requested.
     */
    private static final HandlerThread dataThread = new HandlerThread("data-thread");
    /**
     * Application context stored by the constructor; the static helpers such as reconcileItems and
     * findEmptyCell read it, so getInstance must have run before any of them is called.
     */
    static Context context;

    static {
        // Static initializers run in textual order, so the thread is started here before the
        // handler field below asks for its looper; HandlerThread.getLooper returns null for a
        // thread that has not been started.
        dataThread.start();
    }

    /**
     * Every deferred provider insert, update and delete in this class goes through this handler
     * onto the data thread.
     */
    private static final Handler handler = new Handler(dataThread.getLooper());
    /**
     * In-memory mirror of the provider rows; getAllItems hands out this same list object, not a
     * copy, and some methods guard it with a lock on the list while others rely on the manager's
     * own monitor.
     */
    private List<WorkspaceItemInfo> allItems = new ArrayList<WorkspaceItemInfo>();
    /**
     * First screen index arrangeItem uses when it finds no free cell; for example with screenCount
     * 3 and maxScreens 5 it starts at 9, and it grows by one each time a new screen is needed.
     */
    int nextScreen = LauncherSettings.screenCount + LauncherSettings.maxScreens + 1;
    private List<ItemsListener> listeners;

    private IconCache iconCache;

    /**
     * Keeps only the application context in the static field, so the receiver or activity context
     * passed in is not held.
     */
    private AllDataManager(Context context) {
        this.context = context.getApplicationContext();
        iconCache = IconCache.getInstance(context);
        listeners = new ArrayList<ItemsListener>();
    }

    /**
     * Synchronized so that concurrent first calls build only one manager; the context argument
     * matters only on the first call.
     */
    public static synchronized AllDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AllDataManager(context);
        }

        return instance;
    }


    /**
     * The flag decides whether reconciliation drops non-preset items whose app is not installed;
     * reconciliation queries the package manager on every call.
     */
    public final synchronized List<WorkspaceItemInfo> getAllItems() {
        return loadItems(LauncherApplication.sdcardScanned);
    }

    /**
     * An empty list triggers a full load from the provider; reconcileItems then edits allItems in
     * place because it receives that list as homeItems. When the provider itself has no rows the
     * list stays empty, so each call reloads.
     */
    private synchronized List<WorkspaceItemInfo> loadItems(boolean needSmartInstall) {
        if (allItems.size() == 0) {
            loadHomeData();
        }
        reconcileItems(allItems, null, needSmartInstall);
        return allItems;
    }

    /**
     * 去除重复应用
     */
    public final synchronized void refreshItems() {
        // Reloads from the provider, which replaces the in-memory list, and reconciles with
        // smartInstall off, so items of uninstalled apps stay; only the removed items are reported
        // to listeners, with type 1.
        loadHomeData();
        List<WorkspaceItemInfo> duplicateItems = new ArrayList<WorkspaceItemInfo>();
        reconcileItems(allItems, duplicateItems, false);
        if (duplicateItems.size() != 0) {
            notifyListeners(duplicateItems, 1);
        }
    }

    /**
     * 数据库中的数据和手机app数据同步
     */
    private static List<WorkspaceItemInfo> reconcileItems(
            List<WorkspaceItemInfo> homeItems, List<WorkspaceItemInfo> removeHomeItems, boolean smartInstall) {

        // Returns the same list it was given after editing it in place; any removal list the
        // caller passes collects every item dropped here.
        PackageManager pm = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);


        // With no launcher activities at all the list comes back unchanged, and not even
        // duplicates or empty folders are removed.
        if (list == null) {
            return homeItems;
        } else {
            int appSize = list.size();
            if (appSize == 0) {
                return homeItems;
            }

            // Packages already represented by an installed, non-preset item; launcher activities
            // whose package is missing from this list get new shortcuts further down.
            List<String> packagenames = new ArrayList<String>();
            // A null removal list is replaced by a local one so removals still happen when the
            // caller does not need them back.
            if (removeHomeItems == null) {
                removeHomeItems = new ArrayList<WorkspaceItemInfo>();
            }

            // Ids of every folder item seen, used later to tell which grouped containers still
            // have a folder.
            List<Long> folderIds = new ArrayList<Long>();
            // Items whose container is neither desktop nor hotseat, grouped by container id.
            Map<Long, List<WorkspaceItemInfo>> sfolders = new HashMap<Long, List<WorkspaceItemInfo>>();

            // Start time used only for the duration logged after the duplicate search.
            long nowTmp = System.currentTimeMillis();
            // Find duplicate applications to remove
            for (WorkspaceItemInfo tmpHomeInfo : homeItems) {
                // Only item type 0 is checked, and it is cast to ShortcutInfo; items lacking a
                // package, component or intent are never treated as duplicates.
                if (tmpHomeInfo.itemType == 0) {
                    ShortcutInfo tmpItem = (ShortcutInfo) tmpHomeInfo;
                    if (!TextUtils.isEmpty(tmpItem.packageName) && tmpItem.componentName != null && tmpItem.intent != null) {
                        for (WorkspaceItemInfo homeInfo : homeItems) {
                            // Each pair is compared once, lower id first, and the copy with the
                            // higher id is marked; for ids 5 and 9 with the same package,
                            // component and filter-equal intent, 9 is removed. With three copies
                            // 1, 2 and 3, item 3 is marked twice, once through each lower copy.
                            if (homeInfo.itemType == 0 && tmpHomeInfo.id < homeInfo.id) {
                                ShortcutInfo item = (ShortcutInfo) homeInfo;
                                if (!TextUtils.isEmpty(item.packageName) && item.componentName != null && item.intent != null) {
                                    if (tmpItem.packageName.equals(item.packageName) &&
                                            tmpItem.componentName.equals(item.componentName) &&
                                            tmpItem.intent.filterEquals(item.intent)) {
                                        DebugLog.e("AllDataManager", "remove == " + item);
                                        removeHomeItems.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            long timeTmp = System.currentTimeMillis() - nowTmp;
            DebugLog.e("AllDataManager", "lost time = " + timeTmp);

            for (WorkspaceItemInfo homeInfo : homeItems) {
                // Types 2 and 3 are folders; a folder with no children is removed, and every
                // folder id is recorded whether removed or not.
                if (homeInfo.itemType == 2 || homeInfo.itemType == 3) {
                    FolderInfo folderItem = (FolderInfo) homeInfo;
                    if (folderItem.getItems().size() == 0) {
                        removeHomeItems.add(homeInfo);
                    }
                    folderIds.add(homeInfo.id);
                } else {
                    // Any other item, widgets included, is dropped when it carries no package
                    // name.
                    if (TextUtils.isEmpty(homeInfo.packageName)) {
                        removeHomeItems.add(homeInfo);
                    } else {

                        // Items outside desktop and hotseat are grouped by their folder container
                        if (homeInfo.container != -100L && homeInfo.container != -200L) {
                            List<WorkspaceItemInfo> sfoList = sfolders.get(homeInfo.container);
                            if (sfoList == null) {
                                sfoList = new ArrayList<WorkspaceItemInfo>();
                            }
                            sfoList.add(homeInfo);
                            sfolders.put(homeInfo.container, sfoList);
                        }
                        // Preset items skip the install check and never enter packagenames, so a
                        // package represented only by preset items is treated as missing and gets
                        // new shortcuts below.
                        if (!homeInfo.isPreset) {
                            try {
                                // getPackageInfo throws NameNotFoundException for a package that
                                // is not installed, which lands in the catch.
                                pm.getPackageInfo(homeInfo.packageName, 0);
                                packagenames.add(homeInfo.packageName);
                            } catch (Exception e) {
                                DebugLog.e("AllDataManager", "homeInfo == " + homeInfo);
                                // Without smartInstall an uninstalled app's item is kept in memory
                                // and in the provider.
                                if (smartInstall) {
                                    removeHomeItems.add(homeInfo);
                                }
                            }
                        }
                    }
                }
            }
            // The in-memory list is trimmed before the rows are deleted; an item listed twice is
            // still removed correctly by removeAll.
            homeItems.removeAll(removeHomeItems);

            //真正删除不匹配的app
            for (WorkspaceItemInfo homeInfo : removeHomeItems) {
                Uri uri = LauncherContract.Favorites.getContentUri(homeInfo.id);
                context.getContentResolver().delete(uri, null, null);
            }

            // The query returns one entry per launcher activity; adding the package to
            // packagenames after the first one keeps addPackageShortcuts, which already adds all
            // activities of the package, from running again for it. The launcher's own package is
            // never added.
            for (int i = 0; i < appSize; i++) {
                ResolveInfo resolveInfo = list.get(i);
                String tmppkname = resolveInfo.activityInfo.packageName;
                if (!context.getPackageName().equals(tmppkname) && !packagenames.contains(tmppkname)) {
                    DebugLog.e("AllDataManager", "add ..  homeInfo == " + tmppkname);
                    addPackageShortcuts(context, tmppkname, homeItems);
                    packagenames.add(tmppkname);
                }
            }

            // A container id that matches no folder item means the children lost their folder; for
            // example items with container 42 and no folder 42 get a new desktop folder with a new
            // id, and they are re-parented to it.
            Set<Long> longs = sfolders.keySet();
            for (long containerId : longs) {
                DebugLog.i("AllDataManager", "container id = " + containerId);
                if (!folderIds.contains(containerId)) {
                    addFolderWithItems(homeItems, sfolders.get(containerId));
                    folderIds.add(containerId);
                }
            }
        }

        return homeItems;
    }


    /**
     * Uses equals, so adding the same listener twice registers it once.
     */
    public final void addListener(ItemsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void clearListeners() {
        listeners.clear();
    }

    /**
     * Listeners run on the caller's thread: refreshItems calls it on the thread that refreshed,
     * package tasks on the data thread.
     */
    private void notifyListeners(List<WorkspaceItemInfo> infos, int type) {
        for (ItemsListener listener : listeners) {
            listener.onItemsChanged(infos, type);
        }
    }

    /**
     * get all data from database.
     */
    private synchronized List<WorkspaceItemInfo> loadHomeData() {
        // allItems is emptied first and filled only at the end, so between these points the shared
        // list is empty; rows that collide or cannot be parsed never reach it.
        ArrayList<WorkspaceItemInfo> homeItems = new ArrayList<WorkspaceItemInfo>();
        allItems.clear();
        DebugLog.log("getHomeData ... ");
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(LauncherContract.Favorites.CONTENT_URI, null, null, null, null);

        ComponentName componentName;

        // A null or empty cursor leaves allItems empty.
        if (c != null && c.moveToFirst()) {
            final HashMap<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>();
            final ArrayList<Long> itemsToRemove = new ArrayList<Long>();
            final PackageManager manager = context.getPackageManager();
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            final boolean isSafeMode = manager.isSafeMode();
            // The grid covers the larger of the two screen settings; a count of 1 is widened to
            // 10, the same rule isCellFree applies to the grid length.
            int workspaceScreens = Math.max(LauncherSettings.maxScreens, LauncherSettings.screenCount);
            if (workspaceScreens == 1) workspaceScreens = 10;

            int[] rectTmp = new int[]{workspaceScreens, LauncherSettings.workspaceColumns, LauncherSettings.workspaceRows};
            // Records which item owns each desktop cell so isCellFree can reject a later row that
            // overlaps an earlier one of the same visibility.
            WorkspaceItemInfo[][][] allItemInfos = new WorkspaceItemInfo[rectTmp[0]][rectTmp[1]][rectTmp[2]];

            // Columns that are not read are still required to exist
            final int idIndex = c.getColumnIndexOrThrow("_id");
            final int pkgIndex = c.getColumnIndexOrThrow("pkgname");
            final int intentIndex = c.getColumnIndexOrThrow("intent");
            final int titleIndex = c.getColumnIndexOrThrow("title");
            c.getColumnIndexOrThrow("iconType");
            final int iconIndex = c.getColumnIndexOrThrow("icon");
            c.getColumnIndexOrThrow("iconPackage");
            c.getColumnIndexOrThrow("iconResource");
            final int containerIndex = c.getColumnIndexOrThrow("container");
            final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
            c.getColumnIndexOrThrow("layout");
            final int maskLayoutNameIndex = c.getColumnIndexOrThrow("maskLayoutName");
            final int screenIndex = c.getColumnIndexOrThrow("screen");
            final int cellXIndex = c.getColumnIndexOrThrow("cellX");
            final int cellYIndex = c.getColumnIndexOrThrow("cellY");
            final int spanXIndex = c.getColumnIndexOrThrow("spanX");
            final int spanYIndex = c.getColumnIndexOrThrow("spanY");
            c.getColumnIndexOrThrow("isShortcut");
            final int clickCountIndex = c.getColumnIndexOrThrow("clickCount");
            final int presetIdIndex = c.getColumnIndexOrThrow("isPreset");
            final int isVisibleIndex = c.getColumnIndexOrThrow("visible");

            ShortcutInfo info;
            String intentDescription;
            Intent intent;
            Bitmap icon;
            ResolveInfo resolveInfo;
            int container;
            long id;
            AppWidgetProviderInfo appWidgetInfo;
            int appWidgetId;

            do {
                final int itemType = c.getInt(itemTypeIndex);

                switch (itemType) {
                    // Types 0 and 1 are both loaded as ShortcutInfo and stored in memory with
                    // itemType 0.
                    case 0:
                    case 1:


                        intentDescription = c.getString(intentIndex);

                        try {
                            intent = Intent.parseUri(intentDescription, 0);
                        } catch (Exception e) {
                            // continue in a do-while jumps to the moveToNext test, so a row with
                            // an unparsable intent is skipped but stays in the provider.
                            continue;
                        }

                        componentName = intent.getComponent();
                        info = new ShortcutInfo();

                        // An intent without a component yields no item, and its row is deleted
                        // below.
                        if (componentName == null) {
                            info = null;
                        } else {
                            info.componentName = componentName;
                            resolveInfo = manager.resolveActivity(intent, 0);
                            // Icon order: the icon cache for the component, then the blob stored
                            // in the row, then the default icon with isFallbackIcon set.
                            icon = iconCache.getComponentIcon(componentName, resolveInfo);
                            if (icon == null && c != null) {
                                icon = loadIcon(c, iconIndex);
                            }
                            // The icon is cached before the default fallback is applied, so the
                            // default icon is not put in the cache here.
                            iconCache.cacheIcon(componentName, icon);

                            if (icon == null) {
                                icon = IconCache.getInstance(context).getDefaultIcon();
                                info.isFallbackIcon = true;
                            }
                            info.icon = icon;
                            // Title order: the stored title, then the activity label, then the
                            // component's class name.
                            if (info.title == null && c != null) {
                                info.title = c.getString(titleIndex);
                            }
                            if (info.title == null && resolveInfo != null) {
                                info.title = resolveInfo.activityInfo.loadLabel(manager);
                            }
                            if (info.title == null) {
                                info.title = componentName.getClassName();
                            }

                            info.itemType = 0;
                        }

                        if (info != null) {
                            info.packageName = c.getString(pkgIndex);
                            info.intent = intent;
                            info.id = c.getLong(idIndex);
                            container = c.getInt(containerIndex);
                            info.container = container;
                            info.screen = c.getInt(screenIndex);
                            info.cellX = c.getInt(cellXIndex);
                            info.cellY = c.getInt(cellYIndex);
                            final int clickCount = c.getInt(clickCountIndex);
                            final int isPresetId = c.getInt(presetIdIndex);
                            // Only the stored value 1 counts as preset; presetId keeps the raw
                            // value.
                            final boolean isPreset = isPresetId == 1;

                            info.presetId = isPresetId;
                            info.clickCount = clickCount;
                            info.visible = c.getInt(isVisibleIndex);
                            info.isPreset = isPreset;

                            // This break leaves the outer switch, so an item overlapping an
                            // earlier one of the same visibility is dropped from memory while its
                            // row stays in the provider.
                            if (!isCellFree(allItemInfos, info)) {
                                break;
                            }
                            // Desktop and hotseat items go only into the list; any other container
                            // is a folder id, and the item is also added to that folder, which
                            // getOrCreateFolder creates as a placeholder when the folder row has
                            // not been read yet.
                            switch (container) {
                                case -200:
                                case -100:
                                    homeItems.add(info);
                                    break;
                                default:
                                    homeItems.add(info);
                                    getOrCreateFolder(folders, container).addItem(info);
                                    break;
                            }
                        } else {
                            // The intent has no component: delete the row.
                            id = c.getLong(idIndex);
                            Uri uri = LauncherContract.Favorites.getContentUri(id);
                            context.getContentResolver().delete(uri, null, null);
                        }
                        break;

                    case 2:
                        // A folder row fills in the same FolderInfo object that its children may
                        // already have created, so children read before their folder are kept.
                        id = c.getLong(idIndex);

                        FolderInfo folder = getOrCreateFolder(folders, id);
                        folder.title = c.getString(titleIndex);
                        folder.id = id;
                        container = c.getInt(containerIndex);
                        folder.container = container;
                        folder.screen = c.getInt(screenIndex);
                        folder.cellX = c.getInt(cellXIndex);
                        folder.cellY = c.getInt(cellYIndex);
                        folder.visible = c.getInt(isVisibleIndex);
                        if (!isCellFree(allItemInfos, folder)) {
                            break;
                        }
                        // Only desktop and hotseat folders enter the list; nested folders stay in
                        // the map alone.
                        switch (container) {
                            case -200:
                            case -100:
                                homeItems.add(folder);
                                break;
                        }

                        folders.put(folder.id, folder);
                        break;

                    case 4:
                        appWidgetId = c.getInt(appWidgetIdIndex);
                        id = c.getLong(idIndex);

                        // A widget whose provider cannot be found is queued for deletion, but in
                        // safe mode it is kept.
                        appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
                        if (!isSafeMode && (appWidgetInfo == null || appWidgetInfo.provider == null ||
                                appWidgetInfo.provider.getPackageName() == null)) {
                            itemsToRemove.add(id);
                            break;
                        }
                        AppWidgetItemInfo appWidgetInfo2 = new AppWidgetItemInfo(appWidgetId);
                        appWidgetInfo2.id = id;
                        appWidgetInfo2.screen = c.getInt(screenIndex);
                        appWidgetInfo2.cellX = c.getInt(cellXIndex);
                        appWidgetInfo2.cellY = c.getInt(cellYIndex);
                        appWidgetInfo2.spanX = c.getInt(spanXIndex);
                        appWidgetInfo2.spanY = c.getInt(spanYIndex);
                        appWidgetInfo2.visible = c.getInt(isVisibleIndex);
                        appWidgetInfo2.packageName = c.getString(pkgIndex);

                        // Only desktop widgets are listed; widgets in other containers are neither
                        // listed nor deleted.
                        if (c.getInt(containerIndex) == -100) {
                            appWidgetInfo2.container = c.getInt(containerIndex);
                            if (isCellFree(allItemInfos, appWidgetInfo2)) {
                                homeItems.add(appWidgetInfo2);
                            }
                        }
                        break;
                    // Custom widgets need no installed provider; if their stored intent fails to
                    // parse, providerName stays unset and the item is still kept.
                    case 5:
                        id = c.getLong(idIndex);
                        appWidgetId = c.getInt(appWidgetIdIndex);
                        String layoutName;
                        layoutName = c.getString(maskLayoutNameIndex);

                        CustomWidgetInfo customWidgetInfo = new CustomWidgetInfo(appWidgetId);
                        customWidgetInfo.id = id;
                        customWidgetInfo.screen = c.getInt(screenIndex);
                        customWidgetInfo.cellX = c.getInt(cellXIndex);
                        customWidgetInfo.cellY = c.getInt(cellYIndex);
                        customWidgetInfo.spanX = c.getInt(spanXIndex);
                        customWidgetInfo.spanY = c.getInt(spanYIndex);
                        customWidgetInfo.visible = c.getInt(isVisibleIndex);
                        customWidgetInfo.packageName = c.getString(pkgIndex);
                        customWidgetInfo.maskLayoutName = layoutName;
                        intentDescription = c.getString(intentIndex);
                        try {
                            intent = Intent.parseUri(intentDescription, 0);
                            customWidgetInfo.providerName = intent.getComponent();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (c.getInt(containerIndex) == -100) {
                            customWidgetInfo.container = c.getInt(containerIndex);
                            if (isCellFree(allItemInfos, customWidgetInfo)) {
                                homeItems.add(customWidgetInfo);
                            }
                        }
                        break;
                }
            } while (c.moveToNext());

            // Dead widget rows are deleted synchronously on the loading thread; a failed delete is
            // only logged.
            if (itemsToRemove.size() > 0) {
                // Remove dead widget items
                for (long itemId : itemsToRemove) {
                    try {
                        context.getContentResolver().delete(LauncherContract.Favorites.getContentUri(itemId),
                                null, null);
                    } catch (Exception e) {
                        DebugLog.d("AllDataManager", "Could not remove id = " + itemId);
                    }
                }
            }
        }

        if (c != null) {
            c.close();
        }
        allItems.addAll(homeItems);
        DebugLog.log("mAllItems size == " + allItems.size());
        return homeItems;
    }


    /**
     * Builds the item from the extras of a shortcut-install intent and places it on the desktop
     * container.
     */
    public final ShortcutInfo addShortcut(Intent data, int screen, int cellX, int cellY) {
        final ShortcutInfo info = createShortcutFromIntent(data);
        addNewItem(info, -100L, screen, cellX, cellY);
        return info;
    }

    /**
     * The item enters the list before the insert, then takes the id parsed from the returned URI;
     * if the provider returns null the id keeps its old value. It runs on whatever thread calls
     * it.
     */
    private void insertItem(ContentValues values, WorkspaceItemInfo itemInfo) {
        synchronized (allItems) {
            allItems.add(itemInfo);
        }
        final Uri result = context.getContentResolver().insert(LauncherContract.Favorites.WRITE_URI, values);
        if (result != null) {
            itemInfo.id = ContentUris.parseId(result);
        }
    }

    /**
     * Places the folder on the desktop, adds it and re-parents its children in memory at once, and
     * defers the provider insert to the data thread.
     */
    public final void addFolder(FolderInfo folderInfo, int screen, int cellX, int cellY) {
        folderInfo.container = -100L;
        folderInfo.screen = screen;
        folderInfo.cellX = cellX;
        folderInfo.cellY = cellY;
        // Visibility is 0 when the launcher is configured and 1 otherwise, the same rule used by
        // every other write here.
        folderInfo.visible = LauncherSettings.isConfigured ? 0 : 1;

        final ContentValues values = new ContentValues();
        folderInfo.writeToValues(values, context);

        // Children are moved to the end of the list with the folder's current id as container; the
        // runnable below corrects that once the insert returns the real id.
        synchronized (allItems) {
            allItems.add(folderInfo);
            for (WorkspaceItemInfo item : folderInfo.getItems()) {
                allItems.remove(item);
                item.container = folderInfo.id;
                allItems.add(item);
            }
        }
        // Runs on the data thread: the folder row is inserted first, and only then are the
        // children's rows pointed at the new id, so they never reference a folder row that does
        // not yet exist.
        Runnable r = new Runnable() {
            public void run() {
                final Uri result = context.getContentResolver().insert(LauncherContract.Favorites.WRITE_URI, values);
                if (result != null) {
                    folderInfo.id = ContentUris.parseId(result);
                    for (WorkspaceItemInfo item : folderInfo.getItems()) {
                        updateItemLocation(item, folderInfo.id, item.screen, item.cellX, item.cellY);
                    }
                }
            }
        };
        handler.post(r);
    }

    /**
     * Prefers a bitmap extra, then an icon resource extra, then the default icon; the title is
     * never null.
     */
    private static ShortcutInfo createShortcutFromIntent(Intent data) {
        final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        final Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

        Bitmap icon = null;
        boolean customIcon = false;
        Intent.ShortcutIconResource iconResource = null;

        // A supplied bitmap is redrawn through IconRenderer and marked as a custom icon.
        if (bitmap != null && bitmap instanceof Bitmap) {
            icon = IconRenderer.drawIcon(new BitmapDrawable(context.getResources(), (Bitmap) bitmap), context);
            customIcon = true;
        } else {
            Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra != null && extra instanceof Intent.ShortcutIconResource) {
                try {
                    iconResource = (Intent.ShortcutIconResource) extra;
                    final PackageManager packageManager = context.getPackageManager();
                    Resources resources = packageManager.getResourcesForApplication(
                            iconResource.packageName);
                    // ShortcutIconResource carries a fully qualified resource name, so
                    // getIdentifier needs no default type or package here.
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    icon = IconRenderer.drawIcon(resources.getDrawable(id), context);

                } catch (Exception e) {
                    DebugLog.d("AllDataManager", "Could not load shortcut icon: " + extra);
                }
            }
        }

        final ShortcutInfo info = new ShortcutInfo();

        if (icon == null) {
            icon = IconCache.getInstance(context).getDefaultIcon();
            info.isFallbackIcon = true;
        }
        info.icon = icon;
        info.title = name;
        if (info.title == null) {
            info.title = ""; // let's make sure we never display "null"
        }

        info.intent = intent;
        info.hasCustomIcon = customIcon;
        info.iconResource = iconResource;

        return info;
    }

    /**
     * Returns null for a blob that cannot be decoded; a null blob throws NullPointerException at
     * data.length, which the catch also turns into null.
     */
    private static Bitmap loadIcon(Cursor c, int iconIndex) {
        byte[] data = c.getBlob(iconIndex);
        Bitmap icon = null;
        try {
            icon = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
        }
        return icon;
    }

    /**
     * Marks the cells of a desktop item as occupied. Returns false if a cell is already
     * taken by an item with the same visibility, true otherwise.
     */
    private static boolean isCellFree(WorkspaceItemInfo[][][] globalItemArray,
                                      WorkspaceItemInfo item) {
        // Only desktop items are checked and marked; every other container passes without touching
        // the grid.
        if (item.container == -100L) {


            // Example: an item on screen 1 at cell 2,3 with span 2 by 1 checks cells 2,3 and 3,3
            // first, then marks both with the item.
            for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
                for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                    int screenNum = globalItemArray.length;
                    // A grid of one screen is treated as ten, matching the widening done when the
                    // grid is built.
                    if (screenNum == 1) screenNum = 10;
                    if (item.screen < 0 || item.screen >= screenNum ||
                            x >= LauncherSettings.workspaceColumns
                            || y >=  LauncherSettings.workspaceRows) {
                        // A cell outside the grid makes the item pass without marking any of its
                        // cells, so it is kept but reserves nothing.
                        return true;
                    }


                    // Only an occupant of the same visibility blocks a cell, so items of different
                    // visibility can share cells.
                    if (globalItemArray[item.screen][x][y] != null
                            && item.visible == globalItemArray[item.screen][x][y].visible) {
                        return false;
                    }
                }
            }

            // Marking starts only after every cell passed the check, so a rejected item never
            // leaves a partial mark.
            for (int x = item.cellX; x < (item.cellX + item.spanX); x++) {
                for (int y = item.cellY; y < (item.cellY + item.spanY); y++) {
                    globalItemArray[item.screen][x][y] = item;
                }
            }
        }

        return true;
    }

    /**
     * Registers a new FolderInfo under the id when none exists, so a child read before its folder
     * row and the folder row itself end up sharing one object.
     */
    private static FolderInfo getOrCreateFolder(HashMap<Long, FolderInfo> folders, long id) {
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null || !(folderInfo instanceof FolderInfo)) {
            folderInfo = new FolderInfo();
            folders.put(id, folderInfo);
            folderInfo.id = id;
        }

        return folderInfo;
    }

    public final void moveItem(WorkspaceItemInfo info, long targetContainer, int screen, int cellX,
                               int cellY) {
        // An id of -1 marks an item never stored, which is inserted; any other id is updated in
        // place.
        if (info.id == -1L) {
            addNewItem(info, targetContainer, screen, cellX, cellY);
        } else {
            updateItemLocation(info, targetContainer, screen, cellX, cellY);
        }
    }

    /**
     * Changes the item in memory at once and queues the position update; the URI is built from the
     * id the item has at call time.
     */
    public final void updateItemLocation(final WorkspaceItemInfo info, long targetContainer, int screen,
                                         int cellX, int cellY) {
        info.container = targetContainer;
        info.screen = screen;
        info.cellX = cellX;
        info.cellY = cellY;

        final Uri uri = LauncherContract.Favorites.getContentUri(info.id);
        final ContentValues values = new ContentValues();
        values.put("container", info.container);
        values.put("cellX", info.cellX);
        values.put("cellY", info.cellY);
        values.put("screen", info.screen);
        // Remove followed by add moves the item to the end of the list.
        synchronized (allItems) {
            allItems.remove(info);
            allItems.add(info);
        }
        Runnable r = new Runnable() {
            public void run() {
                context.getContentResolver().update(uri, values, null, null);
            }
        };
        handler.post(r);
    }

    /**
     * Sets position and the current visibility and writes all fields through writeToValues.
     */
    public final void addNewItem(final WorkspaceItemInfo info, long targetContainer, int screen,
                                 int cellX, int cellY) {
        info.container = targetContainer;
        info.screen = screen;
        info.cellX = cellX;
        info.cellY = cellY;
        info.visible = LauncherSettings.isConfigured ? 0 : 1;

        final ContentValues values = new ContentValues();
        info.writeToValues(values, context);

        // A folder is inserted on the calling thread, so its id is set when this returns; any
        // other item is queued, entering allItems and getting its id later on the data thread.
        if (info instanceof FolderInfo) {
            insertItem(values, info);
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    insertItem(values, info);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Places the item on the desktop container with a new position and span; memory changes now,
     * the provider update is queued.
     */
    public final void placeItem(WorkspaceItemInfo info, int screen, int cellX, int cellY,
                                int spanX, int spanY) {
        info.container = -100L;

        info.cellX = cellX;
        info.cellY = cellY;
        info.spanX = spanX;
        info.spanY = spanY;
        info.screen = screen;

        final ContentValues values = new ContentValues();
        values.put("container", info.container);
        values.put("cellX", info.cellX);
        values.put("cellY", info.cellY);
        values.put("spanX", info.spanX);
        values.put("spanY", info.spanY);
        values.put("screen", info.screen);

        final Uri uri = LauncherContract.Favorites.getContentUri(info.id);
        synchronized (allItems) {
            allItems.remove(info);
            allItems.add(info);
        }
        Runnable r = new Runnable() {
            public void run() {
                context.getContentResolver().update(uri, values, null, null);
            }
        };
        handler.post(r);
    }

    /**
     * Rewrites every field of the item through writeToValues; the update is queued with the id the
     * item has when the runnable runs.
     */
    public final synchronized void updateItem(WorkspaceItemInfo item) {
        final WorkspaceItemInfo itemTmp = item;

        final ContentValues values = new ContentValues();
        itemTmp.writeToValues(values, context);
        synchronized (allItems) {
            allItems.remove(itemTmp);
            allItems.add(itemTmp);
        }
        Runnable r = new Runnable() {
            public void run() {
                final ContentResolver cr = context.getContentResolver();
                cr.update(LauncherContract.Favorites.getContentUri(itemTmp.id), values, null, null);
            }
        };
        handler.post(r);
    }


    /**
     * The URI is fixed from the id at call time, before the delete is queued.
     */
    public final void removeItem(WorkspaceItemInfo item) {
        final Uri uri = LauncherContract.Favorites.getContentUri(item.id);
        synchronized (allItems) {
            allItems.remove(item);
        }
        Runnable r = new Runnable() {
            public void run() {
                context.getContentResolver().delete(uri, null, null);
            }
        };
        handler.post(r);
    }

    /**
     * Removes the folder from memory and queues deletion of both its own row and every row whose
     * container is its id; its children stay in the in-memory list.
     */
    public final void removeFolder(FolderInfo folder) {
        synchronized (allItems) {
            allItems.remove(folder);
        }
        final FolderInfo tmpInfo = folder;
        final boolean delete = true;
        Runnable r = new Runnable() {
            public void run() {
                final ContentResolver cr = context.getContentResolver();
                if (delete) {
                    cr.delete(LauncherContract.Favorites.getContentUri(tmpInfo.id), null, null);
                }
                cr.delete(LauncherContract.Favorites.WRITE_URI,
                        "container=" + tmpInfo.id, null);
            }
        };
        handler.post(r);
    }

    /**
     * Example: removing screen 2 when the final screen is 5 deletes desktop rows on screen 2 and
     * the listed folders' children, then renumbers screens 3 to 2, 4 to 3 and 5 to 4. Only rows of
     * the current visibility are touched, and the in-memory list is not changed.
     */
    public final void removeScreen(final int screen, final ArrayList<FolderInfo> items) {
        Runnable r = new Runnable() {
            public void run() {
                final ContentResolver cr = context.getContentResolver();
                cr.delete(LauncherContract.Favorites.WRITE_URI,
                        "screen=" + screen + " and container=-100 and visible=" +
                                (LauncherSettings.isConfigured ? "0" : "1"), null);

                for (FolderInfo info : items) {
                    cr.delete(LauncherContract.Favorites.WRITE_URI,
                            "container=" + info.id + " and visible=" +
                                    (LauncherSettings.isConfigured ? "0" : "1"), null);
                }

                // The last screen index to shift depends on whether the launcher is configured.
                int finalScreen = LauncherSettings.isConfigured ? LauncherSettings.maxScreens : LauncherSettings.screenCount;
                for (int i = screen + 1; i < finalScreen + 1; i++) {
                    changeScreenIndex(i, i - 1);
                }

            }
        };
        handler.post(r);
    }

    /**
     * Example: moving screen 3 to 1 parks screen 3 at index 10, shifts 2 to 3 and 1 to 2, then
     * moves the parked rows to 1; moving rightward shifts the screens in between down by one
     * instead. Only provider rows are changed, not the in-memory list.
     */
    public final void moveScreen(final int du, final int dst) {
        Runnable r = new Runnable() {
            public void run() {
                boolean isLeft = (du > dst);
                // The parking step keeps the moved screen's rows apart from the rows shifted into
                // its place; any desktop rows of that visibility already on screen 10 would travel
                // with them.
                changeScreenIndex(du, LAUNCHER_DELETE_INDEX);
                int index = 0;
                if (isLeft) {
                    for (index = du - 1; index >= dst; index--) {
                        changeScreenIndex(index, index + 1);
                    }
                } else {
                    for (index = du + 1; index <= dst; index++) {
                        changeScreenIndex(index, index - 1);
                    }
                }
                changeScreenIndex(LAUNCHER_DELETE_INDEX, dst);
            }
        };
        handler.post(r);
    }

    /**
     * Temporary screen index that moveScreen parks rows on while other screens are renumbered.
     */
    private static final int LAUNCHER_DELETE_INDEX = 10;

    /**
     * Bulk-updates every desktop row of the current visibility on one screen; it runs on the
     * calling thread, which for the screen operations here is the data thread.
     */
    private void changeScreenIndex(int from, int to) {
        final ContentValues values = new ContentValues();
        values.put("screen", to);
        final Uri tmpUri = LauncherContract.Favorites.WRITE_URI;
        final ContentResolver cr = context.getContentResolver();
        cr.update(tmpUri, values, "screen=" + from + " and container=-100 and visible=?",
                new String[]{LauncherSettings.isConfigured ? "0" : "1"});
    }

    /**
     * Stores the new position and span, then persists the whole item through updateItem.
     */
    public final void updateItemSpan(WorkspaceItemInfo info, int cellX, int cellY, int spanX, int spanY) {
        info.spanX = spanX;
        info.spanY = spanY;
        info.cellX = cellX;
        info.cellY = cellY;
        updateItem(info);
    }

    /**
     * Finds the stored copy of the item by id, takes it out of its folder, and places it at the
     * first free desktop cell for the given visibility, adding a new screen when none is free.
     * Folders left with no children are removed, and the item is persisted with updateItem.
     */
    public final void arrangeItem(int visibleType, WorkspaceItemInfo item) {
        DebugLog.e("AllDataManager", "itemTmp = " + item.id + " title = " + item.title + " : pkgname = " + item.packageName);
        // Iterates the shared list directly, without locking it.
        List<WorkspaceItemInfo> allInfos = allItems;
        WorkspaceItemInfo tmpItem = null;
        for (WorkspaceItemInfo info : allInfos) {
            if (info.id == item.id) {
                tmpItem = info;
                break;
            }
        }

        if (tmpItem != null) {
            // Stays at the desktop id unless the item sits inside a folder, in which case it holds
            // that folder's id.
            long containner = -100L;

            int[] rectTmp = new int[]{nextScreen, LauncherSettings.workspaceColumns, LauncherSettings.workspaceRows};

            // Occupancy grid of nextScreen screens; a 1 marks a taken cell.
            int[][][] allItemInfos = new int[rectTmp[0]][rectTmp[1]][rectTmp[2]];

            List<WorkspaceItemInfo> removeInfos = new ArrayList<WorkspaceItemInfo>();
            if (tmpItem.container != -100L && tmpItem.container != -200L) {
                containner = tmpItem.container;
            }
            for (WorkspaceItemInfo info : allInfos) {


                // Empty folders are collected and removed after the loop, because removeItem
                // changes allItems and an ArrayList cannot be modified while it is being iterated.
                if (info instanceof FolderInfo) {
                    FolderInfo folder = (FolderInfo) info;
                    if (containner == info.id) {
                        folder.removeItem(tmpItem);
                    }
                    if (folder.getItems().size() == 0) {
                        removeInfos.add(folder);
                        continue;
                    }
                }
                // Only items of the requested visibility reserve cells, and the item being placed
                // never reserves its own.
                if (info.visible == visibleType) {
                    if (tmpItem.id != info.id) {

                        if (info.container == -100L) {


                            // A screen index past the grid throws and the catch stops marking that
                            // item's remaining cells.
                            try {
                                for (int x = 0; x < info.spanX; x++) {
                                    for (int y = 0; y < info.spanY; y++) {

                                        DebugLog.e("AllDataManager", "id = " + info.id + " title = " + info.title + " : pkgname = " + info.packageName);
                                        DebugLog.e("AllDataManager", "visiableType == " + visibleType + " : screen == " + info.screen);
                                        // Cells spilling past the grid are clamped to the last
                                        // column or row; with 4 columns an item at cellX 3 with
                                        // spanX 2 marks column 3 twice instead of column 4.
                                        if (info.cellX + x >= LauncherSettings.workspaceColumns && info.cellY + y < LauncherSettings.workspaceRows) {
                                            allItemInfos[info.screen][LauncherSettings.workspaceColumns - 1][info.cellY + y] = 1;
                                        } else if (info.cellX + x < LauncherSettings.workspaceColumns && info.cellY + y >= LauncherSettings.workspaceRows) {
                                            allItemInfos[info.screen][info.cellX + x][LauncherSettings.workspaceRows - 1] = 1;
                                        } else if (info.cellX + x >= LauncherSettings.workspaceColumns && info.cellY + y >= LauncherSettings.workspaceRows) {
                                            allItemInfos[info.screen][LauncherSettings.workspaceColumns - 1][LauncherSettings.workspaceRows - 1] = 1;
                                        } else {
                                            allItemInfos[info.screen][info.cellX + x][info.cellY + y] = 1;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            boolean isfind = false;
            for (int i = 0; i < nextScreen && !isfind; i++) {
                for (int j = 0; j < LauncherSettings.workspaceRows && !isfind; j++) {
                    for (int z = 0; z < LauncherSettings.workspaceColumns; z++) {
                        // The first three rows of screen 0 are never offered; the search runs
                        // screen by screen, then row by row, then column by column.
                        if ((i == 0 && j < 3) || allItemInfos[i][z][j] == 1) {

                            continue;
                        } else {
                            tmpItem.screen = i;
                            tmpItem.cellX = z;
                            tmpItem.cellY = j;
                            DebugLog.e("AllDataManager", "i = " + i + " j = " + j + " z = " + z);
                            isfind = true;
                            break;
                        }
                    }

                }
            }
            // With no free cell the item opens the next screen at cell 0,0 and nextScreen moves on
            // by one.
            if (!isfind) {
                tmpItem.screen = nextScreen;
                nextScreen++;
                tmpItem.cellX = 0;
                tmpItem.cellY = 0;
            }
            tmpItem.visible = visibleType;
            tmpItem.container = -100L;
            DebugLog.e("AllDataManager", "end  = " + tmpItem.title + " : pkgname = " + tmpItem.packageName);
            for (WorkspaceItemInfo item2 : removeInfos) {
                removeItem(item2);
            }
            updateItem(tmpItem);
        }


    }

    /**
     * 返回空格的位置
     *
     * @param args receives screen, cellX and cellY of the first free cell; screen is -1 if none is free
     */
    private static void findEmptyCell(int[] args) {
        // Builds the occupancy grid from the provider, not from memory, counting only rows whose
        // visible value is 1.
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(LauncherContract.Favorites.CONTENT_URI, null, "visible = ? ", new String[]{"1"}, "screen asc , cellY asc , cellX asc ");


        // One screen more than the larger setting; for example with screenCount 3 and maxScreens 5
        // the grid holds six screens.
        int[] rectTmp = new int[]{Math.max(LauncherSettings.screenCount, LauncherSettings.maxScreens) + 1, LauncherSettings.workspaceColumns, LauncherSettings.workspaceRows};

        int[][][] allItemInfos = new int[rectTmp[0]][rectTmp[1]][rectTmp[2]];
        while (c != null && c.moveToNext()) {
            try {

                int containner = c.getInt(c.getColumnIndexOrThrow("container"));
                int screen = c.getInt(c.getColumnIndexOrThrow("screen"));
                int cellX = c.getInt(c.getColumnIndexOrThrow("cellX"));
                int cellY = c.getInt(c.getColumnIndexOrThrow("cellY"));
                int spanX = c.getInt(c.getColumnIndexOrThrow("spanX"));
                int spanY = c.getInt(c.getColumnIndexOrThrow("spanY"));

                // Only desktop rows reserve cells; a row whose screen or cells fall outside the
                // grid throws and the catch skips the rest of it.
                if (containner == -100) {
                    for (int x = 0; x < spanX; x++) {
                        for (int y = 0; y < spanY; y++) {
                            allItemInfos[screen][cellX + x][cellY + y] = 1;
                        }
                    }

                }
            } catch (Exception e) {

            }
        }
        boolean isfind = false;
        for (int i = 0; i < rectTmp[0] && !isfind; i++) {
            for (int j = 0; j < LauncherSettings.workspaceRows && !isfind; j++) {
                for (int z = 0; z < LauncherSettings.workspaceColumns; z++) {
                    // Same search order and reserved first three rows of screen 0 as in
                    // arrangeItem; with 4 columns and cells 0 and 1 of row 3 on screen 0 taken,
                    // the result is screen 0, cellX 2, cellY 3.
                    if ((i == 0 && j < 3) || allItemInfos[i][z][j] == 1) {

                        continue;
                    } else {
                        args[0] = i;
                        args[1] = z;
                        args[2] = j;
                        DebugLog.e("AllDataManager", "i = " + i + " j = " + j + " z = " + z);
                        isfind = true;
                        break;
                    }
                }

            }
        }
        if (!isfind) {
            args[0] = -1;
        }

        if (c != null) {
            c.close();
        }
    }


    @Override

    public void onReceive(Context context, Intent intent) {
        // Turns package broadcasts into PackageTask runs on the data thread, so they are handled
        // in order with the queued writes.
        String action = intent.getAction();

        int type = -1;
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // For package broadcasts the data URI's scheme-specific part is the package name.
            final String packageName = intent.getData().getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (packageName == null || packageName.length() == 0) {
                return;
            }

            // Changes to the launcher's own package are ignored.
            if (context.getPackageName().equals(packageName)) {
                return;
            }
            DebugLog.e("AllDataManager", "action == " + action);
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                type = PackageTask.TYPE_UPDATE;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

                // During an app update the system sends PACKAGE_REMOVED and then PACKAGE_ADDED,
                // both with EXTRA_REPLACING set; the removal is ignored and the add is treated as
                // an update, so the app's items survive.
                if (!replacing) {
                    type = PackageTask.TYPE_REMOVE;
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

                if (!replacing) {
                    type = PackageTask.TYPE_ADD;
                } else {
                    type = PackageTask.TYPE_UPDATE;
                }
            }

            if (type != -1) {
                post(new PackageTask(type, new String[]{packageName}));
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            // External storage broadcasts carry their packages as a list rather than in the data
            // URI.
            final String[] packages = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);

            type = PackageTask.TYPE_EXTERNAL_AVAILABLE;
            post(new PackageTask(type, packages));
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            final String[] packages = intent.getStringArrayExtra(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);

            type = PackageTask.TYPE_EXTERNAL_UNAVAILABLE;
            post(new PackageTask(type, packages));
        }
    }

    /**
     * Fills the row values and the in-memory shortcut with the same desktop launch data for one
     * activity, placed at the first free cell.
     */
    private static void fillShortcutValues(Context context, ResolveInfo info, ContentValues initialValues, ShortcutInfo shortcutInfo) {

        int[] args = new int[3];
        // findEmptyCell reads the provider, so each new row must be inserted before the next call
        // or two shortcuts get the same cell; when no cell is free the screen becomes -1.
        findEmptyCell(args);

        String pkg = info.activityInfo.packageName;
        String acty = info.activityInfo.name;
        ComponentName cn = new ComponentName(pkg, acty);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        // The shortcut's launch intent uses the same flags as a normal launcher start, in a new
        // task that resets if needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Falls back to the package name when the application label cannot be loaded.
        String label = pkg;
        try {
            label = context.getPackageManager().getApplicationInfo(pkg, 0).loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ContentValues values = initialValues;
        values.put("pkgname", pkg);
        values.put("intent", intent.toUri(0));
        values.put("title", label);
        values.put("itemType", 0);
        values.put("spanX", 1);
        values.put("spanY", 1);
        values.put("container", -100);
        values.put("isPreset", 0);
        values.put("screen", args[0]);
        values.put("cellX", args[1]);
        values.put("cellY", args[2]);
        values.put("icon", ItemInfo.compressIcon(IconCache.getInstance(context).getComponentIcon(cn, info)));
        values.put("visible", 1);

        shortcutInfo.screen = args[0];
        shortcutInfo.cellX = args[1];
        shortcutInfo.cellY = args[2];
        shortcutInfo.intent = intent;
        shortcutInfo.title = label;
        shortcutInfo.packageName = pkg;
        shortcutInfo.itemType = 0;
        shortcutInfo.spanX = 1;
        shortcutInfo.spanY = 1;
        shortcutInfo.visible = 1;
        shortcutInfo.container = -100L;
        shortcutInfo.isPreset = false;

    }

    /**
     * Expects a non-empty list, since the folder copies its visibility from the first item; the
     * lists built in reconcileItems always hold at least one item.
     */
    private static void addFolderWithItems(List<WorkspaceItemInfo> infos, List<WorkspaceItemInfo> replaceItems) {
        int[] args = new int[3];
        findEmptyCell(args);

        FolderInfo info = new FolderInfo();
        final ContentValues values = new ContentValues();
        values.put("itemType", 2);

        values.put("spanX", 1);
        values.put("spanY", 1);
        values.put("container", -100);
        values.put("isPreset", 0);
        values.put("screen", args[0]);

        values.put("cellX", args[1]);
        values.put("cellY", args[2]);
        values.put("visible", replaceItems.get(0).visible);

        info.screen = args[0];
        info.cellX = args[1];
        info.cellY = args[2];
        info.itemType = 2;
        info.spanX = 1;
        info.spanY = 1;
        info.visible = replaceItems.get(0).visible;
        info.container = -100L;
        info.isPreset = false;

        final ContentResolver cr = context.getContentResolver();
        // The folder row is inserted synchronously so its id exists before the children are
        // pointed at it.
        final Uri result = cr.insert(LauncherContract.Favorites.WRITE_URI,
                values);

        if (result != null) {
            info.id = ContentUris.parseId(result);
        }

        infos.add(info);

        // Each child is re-parented, added to the folder, and its row is rewritten right away with
        // the new container.
        for (WorkspaceItemInfo item : replaceItems) {
            item.container = info.id;
            info.addItem(item);

            final ContentValues values2 = new ContentValues();
            item.writeToValues(values2, context);

            context.getContentResolver().update(LauncherContract.Favorites.getContentUri(item.id),
                    values2, null, null);

            // Remove followed by add moves each child to the end of the list.
            infos.remove(item);
            infos.add(item);
        }
    }


    /**
     * Adds one desktop shortcut for every launcher activity of the package, inserting each row
     * before the next empty-cell search.
     */
    private static void addPackageShortcuts(Context mContext, String pkgName, List<WorkspaceItemInfo> infos) {
        List<ResolveInfo> infos2 = queryLauncherActivities(mContext, pkgName);
        for (int i = 0; i < infos2.size(); i++) {
            ResolveInfo ri = infos2.get(i);
            ShortcutInfo shortcutInfo = new ShortcutInfo();
            ContentValues values = new ContentValues();
            fillShortcutValues(mContext, ri, values, shortcutInfo);

            Uri result = context.getContentResolver().insert(LauncherContract.Favorites.WRITE_URI, values);
            if (result != null) {
                shortcutInfo.id = ContentUris.parseId(result);
            }

            infos.add(shortcutInfo);
        }

    }


    /**
     * Never returns null, so callers can iterate the result directly.
     */
    private static List<ResolveInfo> queryLauncherActivities(Context mContext, String pkgName) {
        PackageManager manager = mContext.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setPackage(pkgName);
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        if (infos == null) {
            return new ArrayList<ResolveInfo>();
        }
        return infos;
    }

    /**
     * add a new package.
     */
    private synchronized void addPackage(Context mContext, String pkgName) {
        // Inserts a shortcut for each launcher activity of a newly installed package and reports
        // each one as added, type 0.
        List<ResolveInfo> list = queryLauncherActivities(mContext, pkgName);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo ri = list.get(i);
            ShortcutInfo shortcutInfo = new ShortcutInfo();
            ContentValues values = new ContentValues();
            String tmppkg = ri.activityInfo.packageName;
            // The launcher's own activities are never added.
            if (context.getPackageName().equals(tmppkg)) {
                continue;
            } else {
                fillShortcutValues(mContext, ri, values, shortcutInfo);
                insertItem(values, shortcutInfo);
                // When the launcher is configured this returns after the first inserted shortcut,
                // so later activities of the package are not added and listeners are not told.
                if (LauncherSettings.isConfigured) return;
                List<WorkspaceItemInfo> infos = new ArrayList<WorkspaceItemInfo>();
                infos.add(shortcutInfo);
                notifyListeners(infos, 0);
            }
        }
    }

    /**
     * Re-points every shortcut of the package to a current launcher activity, refreshes its title,
     * persists it and reports the changed items with type 2.
     */
    private synchronized void updatePackage(Context mContext, String pkgName) {
        List<WorkspaceItemInfo> infos = new ArrayList<WorkspaceItemInfo>();
        for (WorkspaceItemInfo homeInfo : allItems) {
            DebugLog.e("AllDataManager", "info == " + homeInfo.toString());
            if (homeInfo.itemType == 0 || homeInfo.itemType == 1) {
                if (pkgName.equals(homeInfo.packageName)) {
                    ShortcutInfo info = (ShortcutInfo) homeInfo;
                    // Example: with activities A, B and C and an old component B, the loop sets A,
                    // then B, matches and stops on B; with an old component D it ends on C, the
                    // last one.
                    ComponentName oldComponent = info.intent.getComponent();
                    List<ResolveInfo> list = queryLauncherActivities(mContext, pkgName);
                    for (int i = 0; i < list.size(); i++) {
                        ResolveInfo ri = list.get(i);
                        String pkg = ri.activityInfo.packageName;
                        String acty = ri.activityInfo.name;
                        ComponentName cn = new ComponentName(pkg, acty);
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(cn);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        String label = ri.loadLabel(mContext.getPackageManager()).toString();
                        info.intent = intent;
                        info.title = label;

                        // The icon cache entry of each activity visited is dropped so a fresh icon
                        // is loaded next time.
                        IconCache.getInstance(mContext).removeEntry(cn);
                        // keep the shortcut's own activity if it is still there, else the last one
                        if (cn.equals(oldComponent) || i == list.size() - 1) {
                            infos.add(info);
                            break;
                        }
                    }
                }
            }
        }

        // Each changed item is persisted through updateItem, which queues its write on the data
        // thread behind this task.
        for (WorkspaceItemInfo info : infos) {
            updateItem(info);
        }
        notifyListeners(infos, 2);
    }

    /**
     * Queues the task on the shared data thread.
     */
    private static void post(PackageTask task) {
        handler.post(task);
    }

    /**
     * Carries one broadcast's action type and package names; being an inner class it reaches the
     * manager's items, listeners and package methods directly.
     */
    private final class PackageTask implements Runnable {

        private static final int TYPE_ADD = 0;
        private static final int TYPE_REMOVE = 1;
        private static final int TYPE_UPDATE = 2;
        private static final int TYPE_EXTERNAL_AVAILABLE = 3;
        private static final int TYPE_EXTERNAL_UNAVAILABLE = 4;
        int type;
        String[] packages;

        public PackageTask(int type, String[] packages) {
            this.type = type;
            this.packages = packages;
        }

        /**
         * Runs on the data thread; types other than add, update and remove pass through the switch
         * with no action.
         */
        public final void run() {
            String[] ret = packages;
            int N = ret.length;

            switch (type) {
                case TYPE_ADD:
                    for (int i = 0; i < N; i++) {
                        addPackage(context, ret[i]);
                    }
                    break;
                case TYPE_UPDATE:
                    for (int i = 0; i < N; i++) {
                        updatePackage(context, ret[i]);
                    }
                    break;
                case TYPE_REMOVE:
                    for (int i = 0; i < N; i++) {
                        final String pkgName = ret[i];
                        // Each matching item is removed from memory and its delete is queued, then
                        // all of them are reported as removed, type 1.
                        final ArrayList<WorkspaceItemInfo> toBeRemovedItems = getItemsByPackageName(allItems, pkgName);
                        for (WorkspaceItemInfo item : toBeRemovedItems) {
                            removeItem(item);
                        }
                        notifyListeners(toBeRemovedItems, 1);
                    }
                    break;
            }
        }


        /**
         * Collects the items of the given package, including those inside folders.
         */
        private ArrayList<WorkspaceItemInfo> getItemsByPackageName(final List<WorkspaceItemInfo> allItems, final String pkgName) {
            // Locks the shared list while scanning it; only shortcut types 0 and 1 and the direct
            // children of folder types 2 and 3 are checked.
            ArrayList<WorkspaceItemInfo> items = new ArrayList<WorkspaceItemInfo>();
            synchronized (allItems) {
                for (WorkspaceItemInfo info : allItems) {
                    DebugLog.e("AllDataManager", "info == " + info.toString());
                    if (info.itemType == 0 || info.itemType == 1) {
                        if (pkgName.equals(info.packageName)) {
                            items.add(info);
                        }
                    } else if (info.itemType == 2 || info.itemType == 3) {
                        FolderInfo folderInfo = (FolderInfo) info;
                        for (WorkspaceItemInfo item : folderInfo.getItems()) {
                            if (pkgName.equals(item.packageName)) {
                                items.add(item);
                            }
                        }
                    }
                }
            }
            return items;
        }

    }


    /**
     * Receives the changed items together with a type code; callbacks come from whichever thread
     * made the change.
     */
    public interface ItemsListener {
        /**
         * @param type 0 = added, 1 = removed, 2 = updated
         */
        public void onItemsChanged(List<WorkspaceItemInfo> changedItems, int type);
    }
}
