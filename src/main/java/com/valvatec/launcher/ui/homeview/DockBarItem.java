package com.valvatec.launcher.ui.homeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.common.BubbleTextView;
import com.valvatec.launcher.ui.common.IconDrawable;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragLayer;
import com.valvatec.launcher.ui.folder.FolderContainer;

/**
 * One slot of the dock (root of R.layout.dockbaritem): an app shortcut or a folder, shown as its
 * icon over its title. A folder slot opens its folder, takes shortcuts dropped on it and lights up
 * as a folder target; the shift fields are used by DockBar while it reorders the slots.
 */
public class DockBarItem extends BubbleTextView implements FolderContainer {

    public int originalX;
    public int currentX;
    public int targetX;
    public int targetIndex;
    public boolean shifting;

    private WorkspaceItemInfo itemInfo;

    public DockBarItem(Context context) {
        super(context);
    }

    public DockBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DockBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final WorkspaceItemInfo getItemInfo() {
        return itemInfo;
    }

    public final void setItemInfo(WorkspaceItemInfo info) {
        itemInfo = info;
    }

    /**
     * Shows the item's icon and title; forceLoad reloads a shortcut's icon instead of using the one
     * it has.
     */
    public final void updateIcon(Context context, boolean forceLoad) {
        if (itemInfo instanceof ShortcutInfo) {
            ShortcutInfo shortcut = (ShortcutInfo) itemInfo;
            // The shortcut's icon is drawn at LauncherSettings.iconScale, as the workspace icons
            // made in HomeView.createDragView are.
            Drawable icon = new IconDrawable(shortcut.getIcon(context, forceLoad), LauncherSettings.iconScale);
            setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            setText(shortcut.title);
        } else if (itemInfo instanceof FolderInfo) {
            refreshPreview();
        }
    }

    /**
     * Redraws a folder's icon from its content and its title.
     */
    public final void refreshPreview() {
        if (itemInfo instanceof FolderInfo) {
            FolderInfo folder = (FolderInfo) itemInfo;
            setCompoundDrawablesWithIntrinsicBounds(null,
                    IconRenderer.createFolderIcon(getContext(), folder, false), null, null);
            setText(folder.getDisplayTitle(getContext()));
        }
    }

    /**
     * Whether a dragged object can be put into a dock folder: a shortcut that starts something.
     */
    public static boolean canAcceptIntoFolder(Object item) {
        return item instanceof ShortcutInfo && ((ShortcutInfo) item).intent != null;
    }

    /**
     * Puts the item being dragged into this folder and flies its drag view into the icon.
     */
    public final void dropIntoFolder(DragController2 dragView) {
        // Nothing happens unless this slot holds a folder and the view lives in a Launcher, whose
        // home controller supplies the drag object.
        if (!(itemInfo instanceof FolderInfo) || !(getContext() instanceof Launcher)) {
            return;
        }
        LauncherUiController controller = ((Launcher) getContext()).getHomeController();
        Object dragged = controller.getDragController().getDragObject();
        // This check must come before the cast of dragged to ShortcutInfo below.
        if (!canAcceptIntoFolder(dragged)) {
            return;
        }
        FolderInfo folder = (FolderInfo) itemInfo;
        ShortcutInfo item = (ShortcutInfo) dragged;
        // The new item goes after the last one. For example, in a folder of 3 items cellX becomes
        // 3, and after addItem the stored index getItemCount() - 1 is 3 as well.
        item.cellX = folder.getItemCount();
        folder.addItem(item);
        AllDataManager.getInstance(getContext()).moveItem(item, folder.id, 0, folder.getItemCount() - 1, 0);
        refreshPreview();
        // Once the drop is taken, the folder-target highlight is turned off.
        hideFolderHighlight();
        if (dragView != null) {
            DragLayer dragLayer = controller.getDragLayer();
            int statusBarHeight = controller.getStatusBarHeight();
            // The drag view shrinks to half its size as it flies into the icon.
            float scale = 0.5f;
            int[] pos = new int[2];
            dragLayer.getLocationInDragLayer(this, pos, 0);
            Drawable icon = getCompoundDrawables()[1];
            // The target is the middle of the top drawable. When there is no icon, the middle of
            // the whole view is used instead.
            int iconCenterY = getPaddingTop() + (icon != null ? icon.getIntrinsicHeight() / 2 : getHeight() / 2);
            // Centres the scaled drag view across the slot. For example, a slot 100 wide and a
            // drag view 80 wide scaled to 40 gives an offset of 30.
            pos[0] += (int) ((getWidth() - dragView.getMeasuredWidth() * scale) / 2);
            // The y position is shifted up by the status bar height, and the same offset is passed
            // to the animation, so both use the same origin.
            pos[1] += (int) (iconCenterY - dragView.getMeasuredHeight() * scale / 2) - statusBarHeight;
            dragLayer.animateViewIntoPosition(dragView, null, pos, scale, -statusBarHeight);
        }
    }

    public final void showFolderHighlight() {
        startHighlight();
    }

    public final void hideFolderHighlight() {
        stopHighlight();
    }

    public final void clearHighlight() {
        hideFolderHighlight();
        // Besides the folder highlight, this drops the pressed-state bitmap.
        clearPressBitmap();
    }

    // ============ FolderContainer ============

    /**
     * The folder closed: its icon and title show the current content.
     */
    @Override
    public void close() {
        refreshPreview();
    }

    @Override
    public void onReadyToOpen() {
        // No separate preparation is done: being ready to open is handled as being opened.
        onOpened();
    }

    @Override
    public void onOpened() {
        super.onOpened();
        refreshPreview();
    }

    /**
     * Dock slots are placed by DockBar.onLayout; the size is the content's.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }
    }
}
