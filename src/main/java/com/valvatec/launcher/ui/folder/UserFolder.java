/*
 * Makes a user folder's grid a drop target that reorders its items live while something is dragged
 * over it. onDragEnter or onDragStarted marks the dragged item editable so its cell is hidden.
 * onDragOver records the pointer and, once it moves 5 pixels, schedules reorderItems 200 ms later;
 * reorderItems slides neighbouring cells and moves the item inside the FolderAdapter. onDrop,
 * onDragExit and onDragViewChanged settle the result, normally rewriting stored positions through
 * refreshFolderItems. dragItem, hoverPosition and the drag coordinate fields carry state between
 * these callbacks.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.animation.AnimationEndListener;
import com.valvatec.launcher.ui.dragdrop.DeleteZone;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;

import java.util.ArrayList;

/**
 * 普通文件夹上的view
 */
public class UserFolder extends Folder implements DropTarget2{

    public UserFolder(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public static UserFolder inflate2(final Context context) {
        final UserFolder folder = (UserFolder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
        folder.setBackgroundResource(R.drawable.trans);
        return folder;
    }

    @Override
    public final boolean acceptDrop(final DragSource source, final int x, final int y, final int xOffset, final int yOffset, final DragController2 dragController, final Object dragInfo) {
        // dragInfo must be an ItemInfo here, or the cast throws.
        final int type = ((ItemInfo)dragInfo).itemType;
        // 只接受类型为0或1的item
        return type == 0
                || type == 1;
    }

    @Override
    public final void onDrop(final DragSource source, final int x, final int y, final int xOffset, final int yOffset, final DragController2 dragController, final Object dragInfo) {
        // 停掉所有的动画先
        for(int i = 0, len = contentGrid.getChildCount(); i < len; i++) {
            // Shift animations use fillAfter, so cells stay drawn at their shifted spots until the
            // animation is cleared.
            contentGrid.getChildAt(i).clearAnimation();
        }
        // 重设状态
        hoverPosition = -1;
        // 整理下数据,去除editable状态
        final ItemInfo item = prepareDragItem(dragInfo);
        // 扔item
        if (item != null) {
            item.isEditable = false;
            final FolderAdapter adapter = (FolderAdapter)contentGrid.getAdapter();
            // The item is usually already in the adapter from reorderItems. Only when it is not is
            // it appended and, for a type-2 folder, stored at the last index.
            if (adapter.getPosition(item) == -1) {
                adapter.add(item);
                if (info.getItemType() == 2) {
                    AllDataManager.getInstance(mContext).moveItem((WorkspaceItemInfo)item, info.getId(), 0, adapter.getCount() - 1, 0);
                }
            }
            // 刷一下数据
            refreshFolderItems();
            adapter.notifyDataSetChanged();
            adapter.setNotifyOnChange(true);
            // 收起来
            LauncherUiController launcher = ((Launcher)mContext).getHomeController();
            launcher.closeAllFolders();
            launcher.closeFolder();
        }
    }

    /**
     * Returns the drag payload as a ShortcutInfo, loading its icon first, only when this folder's
     * item type is 2. For any other folder type it returns null, so onDrop and onDragEnter do
     * nothing.
     */
    private ItemInfo prepareDragItem(final Object dragInfo) {
        final ItemInfo item;
        if (info.getItemType() == 2) {
            item = (ShortcutInfo) dragInfo;
            ((ShortcutInfo)item).getIcon(mContext, false);
        }
        else {
            item = null;
        }
        return item;
    }

    /**
     * 刷新文件夹状态
     */
    private void refreshFolderItems() {
        final FolderAdapter adapter = (FolderAdapter)contentGrid.getAdapter();
        // 把当前items的位置从头重新存一遍库
        for(int i = 0, len = adapter.getCount(); i < len; i++) {
            final ItemInfo item;
            try {
                // The loop stops at the first entry whose read throws.
                item = (ItemInfo) adapter.getItem(i);
            } catch (Exception e) {
                break;
            }
            if (item instanceof WorkspaceItemInfo) {
                // Passes the adapter index i as the position argument, so three items are stored
                // as 0, 1 and 2 in adapter order; items that are not WorkspaceItemInfo are
                // skipped.
                AllDataManager.getInstance(mContext).moveItem((WorkspaceItemInfo)item, info.getId(), 0, i, 0);
            }
        }
        // 通知刷新
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onDragEnter(final DragSource source, final int x, final int y, final DragController2 dragController, final Object dragInfo) {
        final ItemInfo item = prepareDragItem(dragInfo);
        // Storing dragItem lets reorderItems move this same object; the editable flag hides its
        // cell through FolderAdapter.
        if (item != null) {
            item.isEditable = true; // item先设为可编辑
            // 整理状态
            dragItem = item;
        }
    }

    /**
     * dragX and dragY hold the last position used for reordering. offsetX and offsetY are computed
     * once, from the first cell's half size and the grid's hit rect.
     */
    private int dragX, dragY, offsetX, offsetY;

    @Override
    public final void onDragOver(final DragSource source, final int x, final int y, final int xOffset, final int yOffset, final DragController2 dragController, final Object dragInfo) {
        // 只接受类型为0或1的item
        final int type = ((ItemInfo)dragInfo).itemType;
        if (type == 0
                || type == 1 ){
            // 首先确定offset
            if (offsetX == 0 || offsetY == 0) {
                final View view = contentGrid.getChildAt(0);
                if (view != null) {
                    final Rect offset = new Rect();
                    contentGrid.getHitRect(offset);
                    // Example: a first cell 120 px wide and a grid hit rect starting at left 20
                    // give offsetX = 60 - 20 = 40. If no cell exists yet, the offsets stay 0 and
                    // are retried on the next event.
                    offsetX = view.getWidth() / 2 - offset.left;
                    offsetY = view.getHeight() / 2 - offset.top;
                }
            }
            // 得到坐标
            final int _dragX = x - xOffset + offsetX;
            final int _dragY = y - yOffset + offsetY;
            // Moves under 5 px on both axes are ignored. With dragY unchanged, dragX 100 and a new
            // 103 keep the pending update, while 106 replaces dragX and restarts the 200 ms delay,
            // so reorderItems runs only after the pointer rests.
            if (Math.abs(_dragX - dragX) >= 5 || Math.abs(_dragY - dragY) >= 5) {
                dragX = _dragX; dragY= _dragY;
                if (autoScroller == null) {
                    autoScroller = new PositionUpdater();
                }
                removeCallbacks(autoScroller);
                postDelayed(autoScroller, 200);
            }
        }
    }

    /**
     * Created lazily and reused, so removeCallbacks can cancel the one pending reorder.
     */
    private PositionUpdater autoScroller;

    final class PositionUpdater implements Runnable {
        @Override
        public final void run() {
            reorderItems();
        }
    }

    public final void reorderItems() {
        final FolderAdapter adapter = (FolderAdapter) contentGrid.getAdapter();
        // 首先从拖动点获得当前的position并获得visiblePosition
        final int firstVisiblePosition = contentGrid.getFirstVisiblePosition();
        final int lastVisiblePosition = contentGrid.getLastVisiblePosition();
        // A point outside every cell counts as the last visible position, so dragging into empty
        // space moves the item to the end.
        int pointToPosition = contentGrid.pointToPosition(dragX, dragY);
        if (pointToPosition == -1) {
            pointToPosition = lastVisiblePosition;
        }
        // The first run after a reset only records the current cell, because the check below then
        // finds the two equal.
        if (hoverPosition == -1) {
            hoverPosition = pointToPosition;
        }
        if (pointToPosition != hoverPosition && pointToPosition >= 0) {
            // Inside this branch hoverPosition and pointToPosition differ, so the shift always
            // starts from hoverPosition.
            int startPosition = hoverPosition == pointToPosition ? lastVisiblePosition
                    : hoverPosition;
            // Example: hovering at 2 and pointing at 5 slides the cells at 3, 4 and 5 back one
            // slot each. Only the last slide, 5 to 4, gets a listener that refreshes the grid when
            // it ends.
            if (startPosition < pointToPosition) {
                for (; startPosition < pointToPosition; startPosition++) {
                    // Child indexes are offset by firstVisiblePosition; cells scrolled out of view
                    // are skipped without animation.
                    final View moveFrom = contentGrid.getChildAt(startPosition + 1 - firstVisiblePosition);
                    if (moveFrom == null) {
                        continue;
                    }
                    final int[] moveFromLocation = new int[2];
                    moveFrom.getLocationOnScreen(moveFromLocation);

                    final int[] target = new int[2];
                    final View toView = contentGrid.getChildAt(startPosition - firstVisiblePosition);
                    if (toView == null) {
                        continue;
                    }
                    toView.getLocationOnScreen(target);
                    if (startPosition == pointToPosition - 1) {
                        // last one
                        animateShift(moveFrom, moveFromLocation, target, adapter);
                    } else {
                        runShiftAnimation(moveFrom, moveFromLocation, target, null);
                    }
                }
            } else if (startPosition > pointToPosition) {
                // Mirror case: moving from 5 to 2 slides the cells at 4, 3 and 2 forward one slot
                // each.
                for (; startPosition > pointToPosition; startPosition--) {
                    final View moveFrom = contentGrid.getChildAt(startPosition - 1 - firstVisiblePosition);
                    if (moveFrom == null) {
                        continue;
                    }
                    final int[] moveFromLocation = new int[2];
                    moveFrom.getLocationOnScreen(moveFromLocation);

                    final int[] target = new int[2];
                    final View toView = contentGrid.getChildAt(startPosition - firstVisiblePosition);
                    if (toView == null) {
                        continue;
                    }
                    toView.getLocationOnScreen(target);
                    if (startPosition == pointToPosition + 1) {
                        // last one
                        animateShift(moveFrom, moveFromLocation, target, adapter);
                    } else {
                        runShiftAnimation(moveFrom, moveFromLocation, target, null);
                    }
                }
            }

            // Notifications are off so these edits do not redraw the grid mid-animation; the
            // animateShift listener refreshes it once the final slide ends.
            adapter.setNotifyOnChange(false);
            if(adapter.getPosition(dragItem) != -1) {
                adapter.remove(dragItem);
            }
            adapter.insertAt(dragItem, pointToPosition);
            // The item's container is set to this folder's id as soon as it takes a slot.
            dragItem.container = info.getId();

            hoverPosition = pointToPosition;
        }
    }

    /**
     * The listener posts its work so that clearing and notifyDataSetChanged run after the
     * animation callback returns. The cells then drop their filled-after offsets and rebind in the
     * new adapter order.
     */
    private void animateShift(final View moveFrom, final int[] moveFromLocation, final int[] target, final FolderAdapter adapter) {
        runShiftAnimation(moveFrom, moveFromLocation, target, new AnimationEndListener() {
            @Override
            public final void onAnimationEnd(final Animation animation) {
                post(new Runnable() {
                    @Override
                    public final void run() {
                        for(int i = 0, len = contentGrid.getChildCount(); i < len; i++) {
                            contentGrid.getChildAt(i).clearAnimation();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            };
        });
    }

    private void runShiftAnimation(final View moveFrom, final int[] from, final int[] to, final Animation.AnimationListener listener) {
        // Identity interpolator, so the slide moves at constant speed.
        final Interpolator interpolator = new Interpolator() {
            @Override
            public final float getInterpolation(final float t) {
                return t;
            }
        };
        // The translation is the screen-space difference between the two cells; for example,
        // moving from (300, 400) to (100, 400) gives a shift of -200 px on x.
        final TranslateAnimation reAnimation = new TranslateAnimation(0, to[0] - from[0], 0, to[1] - from[1]);
        reAnimation.setDuration(200);
        reAnimation.setFillAfter(true);
        reAnimation.setInterpolator(interpolator);
        reAnimation.setAnimationListener(listener);
        moveFrom.startAnimation(reAnimation);
    }

    /**
     * 结束拖动
     */
    @Override
    public final void onDragExit(final DragSource source, final int x, final int y, final DragController2 dragController, final Object dragInfo) {
        if (autoScroller != null) {
            removeCallbacks(autoScroller);
        }
        // 重新整理一下,确认状态正确
        if (!(dragInfo instanceof Boolean) || !Boolean.TRUE.equals(dragInfo)) {
            // Unless dragInfo is Boolean.TRUE, the dragged item is taken out of the adapter with
            // notifications off. For a WorkspaceItemInfo, its container is also reset to -100.
            final FolderAdapter adapter = (FolderAdapter) contentGrid.getAdapter();
            adapter.setNotifyOnChange(false);
            // 把拖动的item去掉
            adapter.remove(dragItem);
            // 重置拖动item信息
            if (dragItem instanceof WorkspaceItemInfo) {
                dragItem.container = -100L;
            }
        }
        // item不再是可编辑状态
        if (dragItem != null) {
            dragItem.isEditable = false;
        }
        // 刷一下数据
        refreshFolderItems();
    }

    @Override
    public final void onDragViewChanged(final View target, final boolean success) {
        hoverPosition = -1;
        dragItem.isEditable = false;
        final FolderAdapter adapter = (FolderAdapter) contentGrid.getAdapter();
        if (success) {
            // -1 is kept when the target is not a folder view, such as a DeleteZone drop of an
            // item whose type is not 0.
            long targetFolderId = -1;
            // 拖到了文件夹
            if (target instanceof UserFolder) {
                final UserFolder toFolder = (UserFolder) target;
                targetFolderId = toFolder.getInfo().getId();
            }
            // 拖到了文件夹(空白位置)
            else if (target instanceof FolderLayer) {
                // Dropping on the layer's empty area resolves to the folder the layer currently
                // holds.
                targetFolderId = ((UserFolder)((FolderLayer)target).getFolder()).getInfo().getId();
            }
            // 拖到了文件夹标签
            else if (target instanceof FolderContainer) {
                if (target.getTag() instanceof ItemContainer) {
                    targetFolderId = ((ItemContainer)target.getTag()).getId();
                }
            }
            // 移除了
            else if (target instanceof DeleteZone) {
                // 只有类型为0的item才在这里处理
                if (dragItem.itemType == 0) {
                    // 恢复此item到最初状态
                    if (!adapter.containsItem(dragItem)) {
                        // Type 0 items dropped on the DeleteZone are put back into this folder,
                        // and the method returns early, skipping the position refresh and
                        // notification at the end.
                        dragItem.container = info.getId();
                        adapter.add(dragItem);
                    }
                    // 关闭文件夹
                    icon.close();
                    return;
                }
            }
            // 如果拖动完成把item拖走了，那就要把item移出当前文件夹
            if (target != null && targetFolderId != info.getId()) {
                adapter.remove(dragItem);
                info.removeItem(dragItem);
            }
            // 如果文件夹被取消掉了
            if (adapter.getCount() == 0) {
                // An empty folder is passed with its icon to the launcher's onDrop; the target is
                // passed only when it is also a DragSource.
                final LauncherUiController launcher = ((Launcher)mContext).getHomeController();
                launcher.onDrop(target instanceof DragSource ? (DragSource) target : null, (View) icon, info);
                // 如果是dock栏的文件夹，移除掉
                if (info.getContainer() == -200L) {
                    launcher.getDockBar().removeFolderContainer(icon);
                }
            }
        } else {
            // 把自己的状态改回去
            if (!adapter.containsItem(dragItem)) {
                // A failed drag restores the item to this folder if it is no longer in the
                // adapter; the identity check prevents adding a duplicate.
                dragItem.container = info.getId();
                adapter.add(dragItem);
            }
            // 关闭文件夹
            icon.close();
        }
        // 重新排列所有position
        refreshFolderItems();
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        dragging = false;
        // 关闭文件夹
        if (!info.isOpened()) {
            // The view is cleared only when the folder's info is no longer marked opened, after
            // dragging was set false above.
            clearIfNotDragging();
        }
    }

    /**
     * -1 means no cell is hovered yet. It is set from the dragged item's index in onDragStarted
     * and reset by onDrop and onDragViewChanged.
     */
    private int hoverPosition = -1;

    @Override
    public final void onDragStart(final DragSource source, final Object dragInfo) {

    }

    @Override
    protected final void onDragStarted() {
        final FolderAdapter adapter = (FolderAdapter) contentGrid.getAdapter();
        // Marks the item editable so getView hides it, and starts reordering from its current
        // index. The index is -1 if the item is not in the adapter, in which case the first
        // reorder only records a cell.
        dragItem.isEditable = true;
        // 把拖动的item放到对应的位置去
        hoverPosition = adapter.getPosition(dragItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void bindFolder(FolderContainer folderContainer, ItemContainer folder) {
        super.bindFolder(folderContainer, folder);
        setContentAdapter(new FolderAdapter(mContext, (ArrayList) folder.getItems()));
    }

    public final void onFolderClosed() {
        Folder.onClose();
    }

    @Override
    public final boolean isDropEnabled() {
        return getVisibility() == View.VISIBLE;
    }
}
