/*
 * Opens and closes the single folder shown on a FolderLayer. open inflates a fresh UserFolder,
 * binds it to the tapped container and its ItemContainer tag, marks the info opened, shows it and
 * registers it as a drop target. close undoes those steps and drops the container and folder
 * references. The pending flag, container and folder are shared between the two calls, and
 * folderInfo outlives close until clearInfo.
 */
package com.valvatec.launcher.ui.folder;

import android.view.View;
import android.view.ViewGroup;

import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;

/**
 * 文件夹的控制层
 */
public final class FolderController {

    private FolderLayer layer;
    private FolderContainer container;
    private Folder folder;
    private ItemContainer folderInfo;
    private boolean pending;

    public FolderController(final FolderLayer layer) {
        this.layer = layer;
    }

    final public void close(final DragController dragController, final boolean fade, final boolean removeTarget) {
        // With no open folder there is nothing to unbind, so close either finishes a pending hide
        // or just hides the layer and its background.
        if (folder == null || container == null) {
            if (pending) {
                layer.hideFolder(removeTarget, pending);
                pending = false;
            } else {
                layer.setVisibility(View.GONE);
                layer.removeBackground();
            }
            return;
        }

        // 重置打开状态
        folder.getInfo().setOpened(false);

        if (folder instanceof DropTarget2) {
            dragController.removeDropTarget((DropTarget2) folder);
        }

        // 如果文件夹还没被关闭
        if (folder.isEditingTitle()) {
            folder.commitTitleEdit(fade);
        }

        // The layer is hidden and the container closed while container is still set; container is
        // nulled only at the end, after its tag has been read.
        layer.hideFolder(removeTarget, pending);
        this.closeContainer();
        // 改回状态
        final ItemContainer info = (ItemContainer) container.getTag();
        ((Launcher)layer.getContext()).updateStatusBarTransparent(!pending && info instanceof FolderInfo);

        folder.clearIfNotDragging();
        this.layer.clearFolder();
        container = null;
        folder = null;
        pending = false;
    }

    final public void open(final FolderContainer container, final LauncherUiController launcher) {
        ((Launcher)layer.getContext()).updateStatusBarTransparent(false);

        pending = false;

        final DragController dragController = launcher.getDragController();

        // 获取下folder的信息
        final ItemContainer info = (ItemContainer) container.getTag();
        this.container = container;
        folderInfo = info;
        // 移除之前残留的folder
        if (layer.getFolder() != null) {
            // A folder still attached from an earlier open is detached, so only the new one sits
            // in the layer.
            final Folder oldFolder = layer.getFolder();
            if (oldFolder != null && oldFolder.getParent() != null) {
                ((ViewGroup) oldFolder.getParent()).removeView(oldFolder);
                layer.clearFolder();
            }
        }
        // A new view is inflated for every open rather than reused.
        folder = UserFolder.inflate2(layer.getContext());
        Folder.onClose();
        folder.bindFolder(container, info);
        // 修改状态
        info.setOpened(true);
        if (folder.getParent() == null) {
            layer.showFolder(folder, container, !dragController.isDragging());
        }
        // 背景的动画效果
        layer.animateOpen();
        if (folder instanceof DropTarget2) {
            // close removes this same registration, so each open is paired with one removal.
            dragController.addDropTargetFirst((DropTarget2) folder);
        }
        folder.focusTitle();
        dragController.cancelScrollCallbacks();
    }

    final public void closeContainer() {
        if (container != null) {
            container.close();
        }
    }

    final public void openContainer() {
        if (container != null) {
            container.onOpened();
        }
    }

    public final boolean isLayerVisible() {
        return layer.getVisibility() == View.VISIBLE;
    }

    final public Folder getOpenFolder() {
        // 要保证FolderLayer是可见的，否则就不算是显示
        if (!isLayerVisible()) {
            return null;
        }
        return layer.getFolder();
    }

    /**
     * close never resets folderInfo, so the last opened info stays readable through getFolderInfo
     * until this is called.
     */
    public final void clearInfo() {
        folderInfo = null;
    }

    public final ItemContainer getFolderInfo() {
        return folderInfo;
    }
}
