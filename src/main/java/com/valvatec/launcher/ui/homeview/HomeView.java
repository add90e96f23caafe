/*
 * Shows the items of the current space on the workspace pages and in the dock, and keeps them in
 * step with the stored data. setController must run first: it wires the workspace and dock to the
 * controller and starts the first load, and posted work does nothing while the controller is null.
 * Each load reads every item on LauncherApplication.executor, copies the list, then posts back to
 * the main thread, where bindItems rebuilds the pages and the dock, unless a newer load has
 * started since. Changes reported by AllDataManager arrive on another thread and are posted to the
 * main thread the same way. The add and remove methods change the views directly and write the
 * matching row to AllDataManager.
 */
package com.valvatec.launcher.ui.homeview;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.AppWidgetItemInfo;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemLayoutRect;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.LauncherCallbacks;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.ScreenHost;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.common.IconDrawable;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;
import com.valvatec.launcher.ui.folder.FolderContainer;
import com.valvatec.launcher.ui.folder.FolderIcon;
import com.valvatec.launcher.ui.widget.ErrorHostView;
import com.valvatec.launcher.ui.widget.MaskWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen (R.id.home): the workspace pages, the page dots and the dock of the current
 * space (normal or privacy, LauncherSettings.isConfigured). It loads the items of that space from
 * AllDataManager into them, follows the data manager's changes, launches a tapped item, starts a
 * drag on a long press, and adds the items other screens hand over (apps, folders, widgets,
 * shortcuts from other apps).
 */
public class HomeView extends FrameLayout implements ScreenHost, AllDataManager.ItemsListener {

    /**
     * Length in milliseconds of every fade, both in startFade and in hide.
     */
    private static final int FADE_DURATION = 250;

    /**
     * Null until setController; runnables posted from other threads check it and return while it
     * is unset.
     */
    private LauncherUiController controller;
    private Workspace workspace;
    private DockBar dockBar;
    private Indicator indicator;
    /**
     * Set for the whole of an animated load until its items are bound; the long-press listener
     * refuses to start a drag while it is set.
     */
    private boolean locked;
    /**
     * Set by bindItems when the workspace had no width yet; onLayout then applies the default page
     * once and clears it.
     */
    private boolean screenSyncPending;
    /**
     * Raised by each loadItems; a posted result is bound only if its number is still the latest.
     * Example: loads 1 and 2 start and 1 finishes last, so 1 != 2 and its result is dropped.
     */
    private int loadGeneration;
    /**
     * Bound to the main looper, so results from the executor and the data thread touch views only
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        workspace = (Workspace) findViewById(R.id.workspace);
        dockBar = (DockBar) findViewById(R.id.dockbar);
        indicator = (Indicator) findViewById(R.id.home_indicator);
    }

    /**
     * Wires the workspace and the dock to the controller and loads the current space.
     */
    public final void setController(LauncherUiController controller) {
        this.controller = controller;
        workspace.setIndicator(indicator);
        workspace.setOverlayView(dockBar);
        workspace.setOnLongClickListener(longClickListener);
        workspace.setOnClickListener(clickListener);
        dockBar.bindLauncher(controller);
        // The workspace measures its pages from the first layout on, so it gets them now; the
        // items follow once they are read.
        workspace.reloadScreens();
        // Not animated, so locked stays false and the home screen is not faded.
        loadItems(false);
    }

    public final boolean isLocked() {
        return locked;
    }

    // ============ loading ============

    /**
     * Reads all items off the UI thread and shows those of the current space; animate fades the
     * home out and in around the change.
     */
    private void loadItems(final boolean animate) {
        // Captured before the work is queued, so the UI-thread check compares this load with
        // whichever load was started last.
        final int generation = ++loadGeneration;
        // An animated switch of spaces keeps other screens from being opened until it is done.
        locked = animate;
        if (animate) {
            // Fades to 0 with fillAfter, so the home stays hidden until the fade-in after binding.
            startFade(1f, 0f);
        }
        LauncherApplication.executor.execute(new Runnable() {
            @Override
            public void run() {
                List<WorkspaceItemInfo> all = AllDataManager.getInstance(getContext()).getAllItems();
                final List<WorkspaceItemInfo> items;
                // The copy is made while holding the list's monitor, and binding then works on
                // this copy, not on the live list.
                synchronized (all) {
                    items = new ArrayList<WorkspaceItemInfo>(all);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale load neither binds, unlocks nor fades; the newest load does all
                        // three.
                        if (generation == loadGeneration && controller != null) {
                            bindItems(items);
                            locked = false;
                            if (animate) {
                                startFade(0f, 1f);
                            } else if (getAnimation() != null && getAnimation().getFillAfter()) {
                                clearAnimation();
                            }
                        }
                    }
                });
            }
        });
    }

    private void startFade(float from, float to) {
        AlphaAnimation fade = new AlphaAnimation(from, to);
        fade.setDuration(FADE_DURATION);
        // Only a fade to 0 is held after it ends; a fade-in already ends at full opacity.
        fade.setFillAfter(to == 0f);
        startAnimation(fade);
    }

    private boolean inCurrentSpace(WorkspaceItemInfo item) {
        // With isConfigured true only items whose visible is 0 belong to the space, otherwise only
        // those whose visible is 1; any other value belongs to neither.
        return item.visible == (LauncherSettings.isConfigured ? 0 : 1);
    }

    private void bindItems(List<WorkspaceItemInfo> items) {
        // Pages are reloaded before any item is added to them.
        workspace.reloadScreens();
        List<WorkspaceItemInfo> dockItems = new ArrayList<WorkspaceItemInfo>();
        for (WorkspaceItemInfo item : items) {
            if (!inCurrentSpace(item)) {
                continue;
            }
            // Container -200 is the dock and -100 the workspace; items in any other container are
            // not placed here, and the dock takes only shortcuts and folders.
            if (item.container == -200L) {
                if (item instanceof ShortcutInfo || item instanceof FolderInfo) {
                    dockItems.add(item);
                }
            } else if (item.container == -100L) {
                addToWorkspace(item);
            }
        }
        // The dock gets all its items in one call once every item has been sorted.
        dockBar.setDockItems(dockItems);
        workspace.setCurrentScreen(defaultScreen());
        // Pages without a size yet cannot be scrolled to: the default page is shown after layout.
        screenSyncPending = workspace.getWidth() == 0;
    }

    private static int defaultScreen() {
        // The configured space opens on currentCellOffset and the other space on currentScreen.
        return LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only at the first layout that gives the workspace a width, and only when bindItems
        // asked for it.
        if (screenSyncPending && workspace.getWidth() > 0) {
            screenSyncPending = false;
            workspace.setCurrentScreen(defaultScreen());
        }
    }

    private void addToWorkspace(WorkspaceItemInfo item) {
        View view = createItemView(item);
        // A widget whose provider is gone yields no view and is skipped; its row stays stored.
        if (view != null) {
            workspace.addInScreen(view, item.screen, item.cellX, item.cellY, item.spanX, item.spanY);
        }
    }

    /**
     * Any page: views made with it as parent get the pages' layout parameters.
     */
    private ViewGroup anyPage() {
        // Creates a page when there is none, so inflation always has a parent that supplies the
        // pages' layout parameters; the view is then placed on its own page by addInScreen.
        if (workspace.getChildCount() == 0) {
            workspace.appendScreen();
        }
        return (ViewGroup) workspace.getChildAt(0);
    }

    private View createItemView(WorkspaceItemInfo item) {
        Context context = getContext();
        View view = null;
        if (item instanceof ShortcutInfo) {
            view = createDragView(anyPage(), (ShortcutInfo) item);
        } else if (item instanceof FolderInfo) {
            view = FolderIcon.create(context, anyPage(), (FolderInfo) item);
        } else if (item instanceof AppWidgetItemInfo) {
            AppWidgetItemInfo widget = (AppWidgetItemInfo) item;
            // Null when the provider of this widget id is not known to AppWidgetManager; the item
            // then gets no view.
            AppWidgetProviderInfo provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widget.appWidgetId);
            if (provider != null) {
                AppWidgetHostView hostView = controller.getListener().createView(context, widget.appWidgetId, provider);
                // The host view is kept on the item as well as being returned.
                widget.hostView = hostView;
                view = hostView;
            }
        } else if (item instanceof CustomWidgetInfo) {
            // The app's own widgets start as an ErrorHostView, and their provider is asked to
            // initialize them.
            view = new ErrorHostView(context);
            MaskWidgetManager.getInstance(context).requestWidgetInit(((CustomWidgetInfo) item).providerName);
        }
        if (view != null) {
            // The tag links the view to its item; the click listener, findShortcutViews and
            // removeItem all find items through it.
            view.setTag(item);
        }
        return view;
    }

    /**
     * The icon view of a shortcut (R.layout.app_view): its icon over its title.
     */
    public final View createDragView(ViewGroup parent, ShortcutInfo item) {
        // Inflated without attaching, so the parent only supplies the layout parameters.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.app_view, parent, false);
        view.setCompoundDrawablesWithIntrinsicBounds(null,
                new IconDrawable(item.getIcon(getContext(), false), LauncherSettings.iconScale), null, null);
        view.setText(item.title);
        view.setTag(item);
        return view;
    }

    // ============ data changes ============

    /**
     * From the data thread: 0 added, 1 removed, 2 updated items.
     */
    @Override
    public void onItemsChanged(final List<WorkspaceItemInfo> changedItems, final int type) {
        // Copied before posting, so later changes to the caller's list do not reach the posted
        // work.
        final List<WorkspaceItemInfo> items = new ArrayList<WorkspaceItemInfo>(changedItems);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (controller == null) {
                    return;
                }
                switch (type) {
                case 0:
                    // New apps go to the workspace (their container field may not be set yet).
                    for (WorkspaceItemInfo item : items) {
                        // Anything not marked as a dock item, including an unset container, goes
                        // to the workspace.
                        if (inCurrentSpace(item) && item.container != -200L) {
                            addToWorkspace(item);
                        }
                    }
                    break;
                case 1:
                    // Removed items go from both the pages and the dock.
                    workspace.removeItems(items);
                    dockBar.removeItemsForPackages(items);
                    break;
                case 2:
                    // Only shortcuts are refreshed on an update; folders and widgets are left as
                    // they are.
                    for (WorkspaceItemInfo item : items) {
                        if (item instanceof ShortcutInfo) {
                            workspace.updateShortcut((ShortcutInfo) item);
                            dockBar.refreshAppItem((ShortcutInfo) item);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Switches to the space LauncherSettings.isConfigured now names.
     */
    public final void setVisible(boolean animate) {
        controller.setFolderVisible(true, false);
        // The reload reads every item again and shows those of the space the settings now name.
        loadItems(animate);
    }

    public final void resetHome() {
        // A reload without a fade; it also drops any load still pending.
        loadItems(false);
    }

    // ============ taps and long presses ============

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof ShortcutInfo) {
                startShortcut((ShortcutInfo) tag, view);
            } else if (tag instanceof FolderInfo && view instanceof FolderContainer) {
                // An open folder is not opened a second time.
                if (!((FolderInfo) tag).isOpened()) {
                    controller.openFolder((FolderContainer) view);
                }
            }
        }
    };

    /**
     * The app's own screens (preset shortcuts) start by class; apps start by their intent from the
     * icon's bounds.
     */
    private void startShortcut(ShortcutInfo shortcut, View view) {
        Launcher launcher = (Launcher) getContext();
        Intent intent = shortcut.intent;
        // A preset shortcut is started by its class in this app; if the class cannot be found, the
        // shortcut's own intent is used instead.
        if (shortcut.isPreset && shortcut.componentName != null) {
            try {
                intent = new Intent(launcher, Class.forName(shortcut.componentName.getClassName()));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (intent != null) {
            // The source bounds are the view's rectangle in screen coordinates. Example: a view at
            // (100, 400) sized 80x96 gives Rect(100, 400, 180, 496).
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            intent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight()));
        }
        launcher.startActivitySafely(intent);
    }

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // No drag while a space switch is loading, a drag is already running, the pages are
            // still scrolling or zooming.
            if (locked || workspace.isDragging() || !workspace.isScrollFinished() || workspace.zooming
                    || controller.getDragController().isDragging()) {
                return false;
            }
            CellLayout.DragItemInfo info;
            // A long press on a page carries a DragItemInfo in the page's tag; any other tag
            // starts no drag.
            if (view instanceof CellLayout) {
                Object tag = view.getTag();
                if (!(tag instanceof CellLayout.DragItemInfo)) {
                    return false;
                }
                info = (CellLayout.DragItemInfo) tag;
            } else if (view.getParent() instanceof CellLayout) {
                info = new CellLayout.DragItemInfo();
                info.view = view;
            } else {
                return false;
            }
            // No view in the info, for example an empty cell, means there is nothing to drag.
            if (info.view == null) {
                return false;
            }
            workspace.startDrag(info);
            return true;
        }
    };

    // ============ items from other screens ============

    /**
     * An item handed over to be dropped from the home screen (a folder emptied by a drag): its
     * view and its row go.
     */
    public final void dropItem(DragSource source, View dragView, WorkspaceItemInfo info) {
        // The view is removed only if it still sits in a page, and a drop target is also
        // unregistered from the workspace; the row is removed in either case.
        if (dragView != null && dragView.getParent() instanceof CellLayout) {
            ((CellLayout) dragView.getParent()).removeView(dragView);
            if (dragView instanceof DropTarget2) {
                workspace.unregisterDraggable((DropTarget2) dragView);
            }
        }
        AllDataManager.getInstance(getContext()).removeItem(info);
    }

    public final void addAppAt(ResolveInfo resolveInfo, int screen, int cellX, int cellY) {
        // Builds the same launcher intent an app drawer would fire: ACTION_MAIN with
        // CATEGORY_LAUNCHER for the resolved activity, started in a new task.
        ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ShortcutInfo info = new ShortcutInfo();
        info.intent = intent;
        info.componentName = component;
        info.packageName = component.getPackageName();
        info.title = resolveInfo.loadLabel(getContext().getPackageManager()).toString();
        info.spanX = 1;
        info.spanY = 1;
        // The cell is used as given; nothing here checks whether it is free.
        workspace.addInScreen(createDragView(anyPage(), info), screen, cellX, cellY, 1, 1);
        AllDataManager.getInstance(getContext()).addNewItem(info, -100L, screen, cellX, cellY);
    }

    public final void addFolderAt(ItemContainer folder, int screen, int cellX, int cellY) {
        // Only folders can be placed; any other container is ignored.
        if (!(folder instanceof FolderInfo)) {
            return;
        }
        FolderInfo info = (FolderInfo) folder;
        FolderIcon icon = FolderIcon.create(getContext(), anyPage(), info);
        workspace.addInScreen(icon, screen, cellX, cellY, 1, 1);
        AllDataManager.getInstance(getContext()).addFolder(info, screen, cellX, cellY);
    }

    /**
     * Binds a new widget id to the provider on the launcher's widget host and puts the widget at
     * the cell.
     */
    public final void addWidget(AppWidgetProviderInfo provider, int screen, int[] cell) {
        Context context = getContext();
        LauncherCallbacks host = controller.getListener();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The id is taken first and given back below if binding fails.
        int appWidgetId = host.allocateAppWidgetId();
        boolean bound;
        try {
            // bindAppWidgetIdIfAllowed returns false when binding is not permitted;
            // bindAppWidgetId is then tried and throws if not permitted, which the catch turns
            // into bound = false.
            bound = manager.bindAppWidgetIdIfAllowed(appWidgetId, provider.provider);
            if (!bound) {
                manager.bindAppWidgetId(appWidgetId, provider.provider);
                bound = true;
            }
        } catch (RuntimeException e) {
            bound = false;
        }
        if (!bound) {
            host.deleteAppWidgetId(appWidgetId);
            return;
        }
        // A null span places the widget as 1x1.
        int[] span = WidgetSizeCalculator.computeSpan(context, provider);
        AppWidgetItemInfo info = new AppWidgetItemInfo(appWidgetId);
        info.spanX = span != null ? span[0] : 1;
        info.spanY = span != null ? span[1] : 1;
        info.packageName = provider.provider.getPackageName();
        AppWidgetHostView view = host.createView(context, appWidgetId, provider);
        info.hostView = view;
        view.setTag(info);
        workspace.addInScreen(view, screen, cell[0], cell[1], info.spanX, info.spanY);
        AllDataManager.getInstance(context).addNewItem(info, -100L, screen, cell[0], cell[1]);
    }

    /**
     * Puts one of the app's own widgets at the cell and asks its provider for content.
     */
    public final void addCustomWidget(CustomWidgetInfo template, int screen, int[] cell) {
        Context context = getContext();
        // A new info is built from the template's fields, so the template itself is not changed.
        CustomWidgetInfo info = new CustomWidgetInfo(template.appWidgetId);
        info.maskLayoutName = template.maskLayoutName;
        info.providerName = template.providerName;
        info.title = template.title;
        info.spanX = template.spanX;
        info.spanY = template.spanY;
        info.packageName = template.providerName.getPackageName();
        ErrorHostView view = new ErrorHostView(context);
        view.setTag(info);
        workspace.addInScreen(view, screen, cell[0], cell[1], info.spanX, info.spanY);
        AllDataManager.getInstance(context).addNewItem(info, -100L, screen, cell[0], cell[1]);
        // Content is requested only after the view and its row exist.
        MaskWidgetManager.getInstance(context).requestWidgetInit(info.providerName);
    }

    /**
     * A shortcut another app made (EXTRA_SHORTCUT_INTENT, name, icon) goes into the first free
     * cell from the current page on.
     */
    public final void addShortcut(Intent data) {
        int pages = workspace.getChildCount();
        // The page order wraps around from the current page. Example: with 5 pages and current
        // page 3, the pages are checked in the order 3, 4, 0, 1, 2. A negative current page is
        // treated as 0.
        int start = Math.max(0, workspace.getCurrentScreen());
        for (int i = 0; i < pages; i++) {
            int screen = (start + i) % pages;
            CellLayout page = (CellLayout) workspace.getChildAt(screen);
            // Cells are scanned row by row, left to right, so the top-left free cell of a page is
            // taken first.
            for (int y = 0; y < LauncherSettings.workspaceRows; y++) {
                for (int x = 0; x < LauncherSettings.workspaceColumns; x++) {
                    if (page.getViewAtCell(x, y) == null) {
                        // The row is written first, and its returned info is what the new view
                        // shows.
                        ShortcutInfo info = AllDataManager.getInstance(getContext()).addShortcut(data, screen, x, y);
                        workspace.addInScreen(createDragView(page, info), screen, x, y, 1, 1);
                        return;
                    }
                }
            }
        }
        // Reached when no page has a free cell, including when there are no pages at all.
        Toast.makeText(getContext(), R.string.screen_full, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the shortcuts starting the intent named in the data (and having its name, if given).
     */
    public final void removeShortcut(Intent data) {
        Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // Without a target intent, nothing is removed.
        if (target == null) {
            return;
        }
        // The matches are collected before any view is removed, so removing here does not disturb
        // the scan of the page children.
        for (View view : findShortcutViews(target, name)) {
            ((ViewGroup) view.getParent()).removeView(view);
            AllDataManager.getInstance(getContext()).removeItem((ShortcutInfo) view.getTag());
        }
    }

    /**
     * Gives the shortcuts starting the intent named in the data the data's name and icon.
     */
    public final void updateShortcut(Intent data) {
        Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (target == null) {
            return;
        }
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // Matched by intent only, because the name in the data is the new title.
        for (View view : findShortcutViews(target, null)) {
            ShortcutInfo info = (ShortcutInfo) view.getTag();
            // A missing or empty name keeps the title, and an icon extra that is not a Bitmap
            // keeps the icon.
            if (!TextUtils.isEmpty(name)) {
                info.title = name;
                ((TextView) view).setText(name);
            }
            if (bitmap instanceof Bitmap) {
                info.icon = IconRenderer.drawIcon(new BitmapDrawable(getResources(), (Bitmap) bitmap), getContext());
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null,
                        new IconDrawable(info.icon, LauncherSettings.iconScale), null, null);
            }
            // The row is written even when neither the title nor the icon changed.
            AllDataManager.getInstance(getContext()).updateItem(info);
        }
    }

    private List<View> findShortcutViews(Intent target, String name) {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < workspace.getChildCount(); i++) {
            CellLayout page = (CellLayout) workspace.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                View view = page.getChildAt(j);
                if (view.getTag() instanceof ShortcutInfo && view instanceof TextView) {
                    ShortcutInfo info = (ShortcutInfo) view.getTag();
                    // filterEquals compares action, data, type, class, package and categories, not
                    // extras; a null name matches any title.
                    if (info.intent != null && info.intent.filterEquals(target)
                            && (name == null || name.equals(String.valueOf(info.title)))) {
                        views.add(view);
                    }
                }
            }
        }
        return views;
    }

    // ============ ScreenHost ============

    /**
     * extra may be the rect of a page thumbnail in the overview: the page then zooms in from it.
     */
    @Override
    public void show(boolean animated, Object extra) {
        // Drops any held fade-out before showing.
        clearAnimation();
        setVisibility(VISIBLE);
        // A page-thumbnail rect zooms the page in from it, instead of fading.
        if (extra instanceof ItemLayoutRect) {
            ItemLayoutRect rect = (ItemLayoutRect) extra;
            workspace.startZoom(rect.bounds, rect.span);
        } else if (animated) {
            startFade(0f, 1f);
        }
    }

    @Override
    public void hide(boolean animated) {
        if (animated) {
            // This fade is not held, and visibility is set to INVISIBLE right after it starts, not
            // when it ends.
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(FADE_DURATION);
            startAnimation(fade);
        }
        setVisibility(INVISIBLE);
    }

    @Override
    public int getViewId() {
        return R.id.home;
    }

    @Override
    public void onBackPressed() {
        // On the default page, Back does nothing here.
        if (!workspace.isAtDefaultScreen()) {
            workspace.goToDefaultScreen(true);
        }
    }

    /**
     * Home pressed while the home screen is in front: back to the default page.
     */
    @Override
    public void handleBackPress(boolean isHome) {
        // Only Home moves the pages; Back is ignored here.
        if (isHome && !workspace.isAtDefaultScreen()) {
            workspace.goToDefaultScreen(true);
        }
    }

    /**
     * A page changed its items: the dots follow the page shown.
     */
    @Override
    public void onScrollFinished() {
        // The selected dot is the workspace's current page index.
        indicator.setSelected(workspace.getCurrentScreen());
    }

    /**
     * A folder closed for good (its last item was taken out elsewhere): its icon and row go.
     */
    @Override
    public void removeItem(ItemContainer container) {
        for (int i = 0; i < workspace.getChildCount(); i++) {
            CellLayout page = (CellLayout) workspace.getChildAt(i);
            // Walks backwards, so removing a child does not shift the ones still to visit.
            // Example: with [A, B, C] and B matching, j=2 checks C, j=1 removes B, j=0 checks A; a
            // forward walk would skip C.
            for (int j = page.getChildCount() - 1; j >= 0; j--) {
                View view = page.getChildAt(j);
                // Matched by identity, not equals.
                if (view.getTag() == container) {
                    page.removeView(view);
                }
            }
        }
        // Iterates over a copy, so removing a slot from the dock does not disturb the iteration
        // over dockBar.items.
        for (DockBarItem item : new ArrayList<DockBarItem>(dockBar.items)) {
            if (item.getItemInfo() == container) {
                dockBar.removeFolderContainer(item);
            }
        }
        // Only a FolderInfo has its row removed; other containers lose only their views.
        if (container instanceof FolderInfo) {
            AllDataManager.getInstance(getContext()).removeFolder((FolderInfo) container);
        }
    }
}
