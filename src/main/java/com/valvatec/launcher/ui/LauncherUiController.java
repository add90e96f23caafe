/*
 * Coordinates the launcher's screens. setup looks up the drag layer and its child views, builds a
 * DragController and a FolderController, registers this object as drop target, drag scroller and
 * workspace scroll callback, and then shows the home view. After that, applyView is the only
 * method that changes currentView apart from release. It hides the old screen, toggles the drawer,
 * updates the status bar and records the new screen. Back handling, scrolling and drops read that
 * record. Most other methods forward to homeView, workspace, folderController or the Launcher
 * activity. setup must run before any other call, and release drops the references at the end.
 */
package com.valvatec.launcher.ui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.common.SlidingDrawer;
import com.valvatec.launcher.ui.dragdrop.DeleteZone;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragLayer;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget;
import com.valvatec.launcher.ui.folder.Folder;
import com.valvatec.launcher.ui.folder.FolderContainer;
import com.valvatec.launcher.ui.folder.FolderController;
import com.valvatec.launcher.ui.folder.FolderLayer;
import com.valvatec.launcher.ui.homeview.DockBar;
import com.valvatec.launcher.ui.homeview.HomeView;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.preview.Preview;
import com.valvatec.launcher.ui.widgetlist.WidgetContainerView;

/**
 * 桌面全局 UI 控制器。
 * 管理各视图（Home、预览、Widget 列表）之间的切换，
 * 以及拖拽管理、文件夹打开/关闭等全局 UI 操作。
 */
public final class LauncherUiController
        implements DropTarget, Workspace.ScrollCallback {

    // ============ 状态 ============

    private boolean inTransition = false;

    // ============ 宿主引用 ============

    private Launcher launcher;
    private LauncherCallbacks listener;
    /**
     * The ScreenHost that applyView last showed. It is null before setup, and release sets it back
     * to null.
     */
    private ScreenHost currentView;

    // ============ 拖拽与布局 ============

    private DragLayer dragLayer;
    private DragController dragController;
    private DeleteZone deleteZone;
    private FolderLayer folderLayer;
    private FolderController folderController;

    // ============ 子视图 ============

    private HomeView homeView;
    private Workspace workspace;
    private DockBar dockBar;
    private ViewPager viewPager;
    private Preview previewPanel;
    private WidgetContainerView widgetView;
    private SlidingDrawer drawer;

    // ============ 布局参数 ============

    private int statusBarHeight = -1;

    /**
     * 初始化所有子视图引用并建立拖拽系统。
     *
     * @param launcher 宿主 Activity
     * @param callback 监听器
     */
    public final void setup(Launcher launcher, LauncherCallbacks callback) {
        // The drag layer is looked up first because the delete zone, folder layer, home, preview
        // and widget views are all found inside it. Only the drawer is looked up on the activity
        // itself.
        DragLayer dl = (DragLayer) launcher.findViewById(R.id.drag_layer);
        this.dragLayer = dl;
        this.launcher = launcher;
        this.listener = callback;

        // The same controller is passed to the DragController and attached to the drag layer, so
        // both report drops back through onDrop.
        dragController = new DragController(launcher, this);
        dl.attach(this, dragController);

        drawer = (SlidingDrawer) launcher.findViewById(R.id.launcher_drawer);

        deleteZone = (DeleteZone) dl.findViewById(R.id.delete_zone);
        deleteZone.setController(this);

        // The delete zone is both given to the drag controller and registered as a drop target, so
        // it can receive drops like any other target.
        dragController.setDeleteZone(deleteZone);
        dragController.addDropTarget(deleteZone);

        folderLayer = (FolderLayer) dl.findViewById(R.id.folder_layer);
        folderController = new FolderController(folderLayer);

        folderLayer.attachLauncher(this);

        homeView = (HomeView) dl.findViewById(R.id.home);

        workspace = (Workspace) homeView.findViewById(R.id.workspace);
        // The controller is both the workspace's scroll callback and its controller.
        workspace.setScrollCallback(this);
        workspace.setController(this);
        workspace.setLauncher(launcher);

        homeView.setController(this);
        dockBar = (DockBar) homeView.findViewById(R.id.dockbar);
        viewPager = (ViewPager) homeView.findViewById(R.id.viewPager);

        previewPanel = (Preview) dl.findViewById(R.id.preview);
        previewPanel.attachHost(this);

        widgetView = (WidgetContainerView) dl.findViewById(R.id.widget_view);
        widgetView.setLauncher(launcher);
        widgetView.setController(this);


        // With this as the scroller, the drag controller's edge scrolling goes through canScroll,
        // scrollLeft and scrollRight below, within the bounds of the workspace.
        dragController.setScroller(this);
        dragController.setScrollBoundsView(workspace);

        // currentView is still null here, so applyView hides nothing and just shows home, unless
        // homeView reports itself locked.
        applyView(homeView, new ScreenHost.HighlightEvent());

        // 注册数据变更监听器
        AllDataManager.getInstance(launcher).addListener(homeView);
    }

    // ============ 视图切换 ============

    /**
     * 切换到指定视图。
     *
     * @param which 视图 ID 常量
     * @param event 控制事件
     */
    public final void showView(int which, ScreenHost.HighlightEvent event) {
        // An id that matches no case leaves target null, and applyView then does nothing.
        ScreenHost target = null;

        switch (which) {
            case R.id.home:
                target = homeView;
                break;
            case R.id.preview:
                target = previewPanel;
                break;
            case R.id.widget_view:
                target = widgetView;
                break;
            default:
                break;
        }

        applyView(target, event);
    }

    /**
     * This method does nothing when the target is null, is already current, or when homeView is
     * locked. Otherwise the old view hides first, then the drawer is shown only for home, and then
     * the new view shows. The status bar is made transparent only when home becomes current.
     */
    private void applyView(ScreenHost newView, ScreenHost.HighlightEvent event) {
        if (newView == null || currentView == newView) {
            return;
        }
        if (homeView.isLocked()) {
            return;
        }

        if (currentView != null) {
            currentView.hide(event.hideOthers);
        }

        if (newView != homeView) {
            drawer.setVisibility(View.GONE);
        } else {
            drawer.setVisibility(View.VISIBLE);
        }

        newView.show(event.animated, event.extra);
        currentView = newView;

        launcher.updateStatusBarTransparent(currentView == homeView);
    }

    public final void onBackPressed() {
        // An open folder takes priority over the current screen. It is closed right away with both
        // flags true, and the screen does not see the back press.
        if (isFolderOpen()) {
            setFolderVisible(true, true);
        } else if (currentView != null) {
            currentView.onBackPressed();
        }
    }

    public final void handleBackPress(boolean immediate) {
        // This does the same as onBackPressed, except that the caller's immediate flag is passed
        // both to the folder close and to the screen.
        if (isFolderOpen()) {
            setFolderVisible(true, immediate);
        } else if (currentView != null) {
            currentView.handleBackPress(immediate);
        }
    }

    /**
     * 关闭已打开的文件夹，并按当前是否为桌面视图更新状态栏。
     */
    public final void updateMenu() {
        if (isFolderOpen()) {
            setFolderVisible(true, false);
        }
        boolean aboveStatus = currentView == homeView;
        launcher.setStatusBarTransparent(aboveStatus);
    }

    /**
     * 取消当前拖拽操作。
     */
    public final void cancelDrag() {
        // The folder is closed with visible false before the drag is cancelled, and then the
        // delete zone is deactivated.
        if (isFolderOpen()) {
            setFolderVisible(false, false);
        }
        dragController.cancelDrag();
        deleteZone.setActive(false);
    }

    // ============ 布局访问器 ============

    public final ScreenHost getCurrentView() { return currentView; }
    public final Workspace getWorkspace() { return workspace; }
    public final DragLayer getDragLayer() { return dragLayer; }
    public final FolderLayer getFolderLayer() { return folderLayer; }
    public final ViewPager getViewPager() { return viewPager; }
    public final DockBar getDockBar() { return dockBar; }
    public final SlidingDrawer getDrawer() { return drawer; }
    public final DragController getDragController() { return dragController; }
    public final LauncherCallbacks getListener() { return listener; }
    public final Preview getPreview() { return previewPanel; }

    // ============ 全屏模式切换 ============

    /**
     * 进入全屏模式。仅执行一次直到 exitEditMode() 恢复。
     */
    public final void enterEditMode() {
        // inTransition makes repeated calls a no-op. The padding is added only once and removed
        // only once by exitEditMode.
        if (inTransition) return;
        inTransition = true;

        launcher.enterFullScreen();
        adjustWorkspaceInset(false);
    }

    /**
     * 退出全屏模式。
     */
    public final void exitEditMode() {
        if (!inTransition) return;
        inTransition = false;

        launcher.exitFullScreen();
        adjustWorkspaceInset(true);
    }

    /**
     * The status bar height is added to or removed from the workspace top padding. With a height
     * of 24, entering turns 10 into 34 and 0 into 24. Restoring turns 34 back into 10, while 20 is
     * clamped to 0.
     */
    private void adjustWorkspaceInset(boolean restore) {
        if (restore) {
            int adjusted = workspace.getTopPadding() - getStatusBarHeight();
            workspace.setTopPadding(adjusted > 0 ? adjusted : 0);
        } else {
            int current = workspace.getTopPadding();
            workspace.setTopPadding(current > 0 ? current + getStatusBarHeight() : getStatusBarHeight());
        }

        // Preview mode is switched only while the preview is showing. The folder layer padding
        // follows in every case.
        if (currentView == previewPanel) {
            previewPanel.setPreviewMode(restore);
        }
        folderLayer.updatePadding(restore);
    }

    // ============ 滚动回调 ============

    @Override
    public final boolean canScroll() {
        // Edge scrolling during a drag is allowed only on the home screen with no folder open.
        // scrollLeft and scrollRight check the home condition again themselves.
        return !isFolderOpen() && currentView == homeView;
    }

    @Override
    public final void scrollLeft() {
        if (currentView == homeView) {
            workspace.scrollLeft();
        }
    }

    @Override
    public final void scrollRight() {
        if (currentView == homeView) {
            workspace.scrollRight();
        }
    }

    // ============ 状态栏 ============

    public final int getStatusBarHeight() {
        // -1 marks the height as not yet read. The resource is read once and cached for later
        // calls.
        if (statusBarHeight == -1) {
            Resources res = launcher.getResources();
            statusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);
        }
        return statusBarHeight;
    }

    @Override
    public final void onScrollFinished() {
        if (currentView != null) {
            currentView.onScrollFinished();
        }
    }

    // ============ 拖拽 ============

    public final void onDrop(DragSource source, View dragView, Object dragInfo) {
        // Two kinds of payload are handled: workspace items go to homeView, and preview page
        // thumbnails may remove an empty screen. Any other payload is ignored.
        if (dragInfo instanceof WorkspaceItemInfo) {
            homeView.dropItem(source, dragView, (WorkspaceItemInfo) dragInfo);
        } else if (dragInfo instanceof Preview.PreviewTag) {
            Preview.PreviewTag tag = (Preview.PreviewTag) dragInfo;

            // The page index comes from currentCellOffset when LauncherSettings.isConfigured is
            // set, and from currentScreen otherwise.
            int pageIdx = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset
                    : LauncherSettings.currentScreen;

            // For example, dropping the thumbnail of page 0 while page 0 is the chosen index and
            // the workspace has one child returns early, so no removal is checked.
            if (tag.index == pageIdx && tag.index == 0
                    && workspace.getChildCount() == 1) {
                return;
            }

            if (workspace != null) {
                int offset = tag.previousIndex;

                // A screen is removed only when the page at tag.previousIndex is empty; that page
                // (the dragged thumbnail's page before any reordering) is the one removed.
                if (hasRoomAt(offset)) {
                    workspace.removeScreen(offset, offset);
                }
            }
        }
    }

    /**
     * The result is true only when a workspace exists and the page at that index is empty.
     */
    public final boolean hasRoomAt(int pageIndex) {
        if (workspace != null) {
            return workspace.isScreenEmpty(pageIndex);
        }
        return false;
    }

    // ============ 抽屉 ============

    public final boolean toggleDrawer(boolean animate) {
        // toggleDrawer passes the caller's animate flag with false, and openDrawerAll passes false
        // with true. Both return whatever switchDrawer returns.
        return launcher.switchDrawer(animate, false);
    }

    public final boolean openDrawerAll() {
        return launcher.switchDrawer(false, true);
    }

    public final boolean isDrawerAnimating() {
        return launcher.isDrawerOpen();
    }

    // ============ 快捷方式 ============

    public final View createDragView(ViewGroup parent, ShortcutInfo item) {
        return homeView.createDragView(parent, item);
    }

    /**
     * The placement is chosen by the runtime type of data. A FolderInfo is passed on as an
     * ItemContainer, and widgets receive the cell as a two-element {cellX, cellY} array. Other
     * types are ignored.
     */
    public final void dropOn(Object data, int screen, int cellX, int cellY) {
        if (data instanceof ResolveInfo) {
            homeView.addAppAt((ResolveInfo) data, screen, cellX, cellY);
        } else if (data instanceof FolderInfo) {
            homeView.addFolderAt((ItemContainer) data, screen, cellX, cellY);
        } else if (data instanceof AppWidgetProviderInfo) {
            homeView.addWidget((AppWidgetProviderInfo) data, screen,
                    new int[]{cellX, cellY});
        } else if (data instanceof CustomWidgetInfo) {
            homeView.addCustomWidget((CustomWidgetInfo) data, screen,
                    new int[]{cellX, cellY});
        }
    }

    public final void addShortcut(Intent intent) {
        homeView.addShortcut(intent);
    }

    public final void removeShortcut(Intent intent) {
        homeView.removeShortcut(intent);
    }

    public final void updateShortcut(Intent intent) {
        homeView.updateShortcut(intent);
    }

    public final void resetHome() {
        homeView.resetHome();
    }

    public final void startIntent(Intent intent) {
        // The activity is started for a result with request code 1.
        launcher.startActivityForResultSafely(intent, 1);
    }

    // ============ 文件夹管理 ============

    public final void setFolderVisible(boolean visible, boolean immediate) {
        // Every folder method checks folderController for null first, so it does nothing before
        // setup and after release.
        if (folderController != null) {
            folderController.close(dragController, visible, immediate);
        }
    }

    public final void closeFolder() {
        if (folderController != null) {
            folderController.closeContainer();
        }
    }

    public final void openFolder(FolderContainer container) {
        if (folderController != null) {
            folderController.open(container, this);
        }
    }

    public final void closeAllFolders() {
        if (folderController != null) {
            folderController.closeContainer();
        }
    }

    public final Folder getOpenFolder() {
        return folderController != null ? folderController.getOpenFolder() : null;
    }

    public final boolean isFolderOpen() {
        return folderController != null ? folderController.isLayerVisible() : false;
    }

    /**
     * The folder info is read after the first close but before closeFolderAndRefresh clears it.
     * Reversing that order would give null and skip the removal from the current view.
     */
    public final void removeOpenFolderItem() {
        if (folderController != null) {
            folderController.close(dragController, false, false);

            ItemContainer folderRef = folderController.getFolderInfo();
            if (folderRef != null) {
                currentView.removeItem(folderRef);
                closeFolderAndRefresh();
            }
        }
    }

    public final void closeFolderAndRefresh() {
        if (folderController != null) {
            folderController.close(dragController, false, false);
            folderController.clearInfo();
        }
    }


    public final void refreshWorkspace() {
        if (workspace != null) {
            workspace.refreshLabels();
        }
    }

    /**
     * The workspace calls must come before the field is set to null. After this, methods that use
     * the cleared fields without a null check cannot be called.
     */
    public final void release() {
        workspace.clearScrollCallback();
        workspace.onSetupComplete();

        launcher = null;
        homeView = null;
        previewPanel = null;
        currentView = null;
        dragLayer = null;
        dragController = null;
        folderLayer = null;
        workspace = null;
        deleteZone = null;
        listener = null;
        folderController = null;
    }

    public final void uninstallPackage(String packageName) {
        // A DELETE action intent with a package: URI is built from the given name and started
        // without a request code.
        Intent uninstall = new Intent();
        uninstall.setAction("android.intent.action.DELETE");
        uninstall.setData(Uri.parse("package:" + packageName));
        launcher.startActivity(uninstall);
    }

    // ============ Workspace 显隐 ============

    public final void setHomeVisible(boolean visible) {
        if (homeView != null) {
            homeView.setVisible(visible);
        }
    }
}
