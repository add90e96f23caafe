/*
 * Shows a row of up to five dock item views in equal-width slots, launches shortcuts or opens
 * folders on click, and acts as both the source and the target of drags. The `items` list sets the
 * slot order: updateItemPositions turns each index into an originalX, and onLayout places each
 * view there, or at currentX while it is shifting. During a drag, onDragEnter inserts a hidden
 * placeholder and onDragOver calls reorderForDrag. That either schedules a folder highlight (slot
 * centre) or a delayed shift animation (slot edges). onDrop then merges into a folder or animates
 * the view home, and onDragExit removes the placeholder. setState cancels timers and highlights on
 * each transition, and saveItemOrder writes each item's slot index back to AllDataManager.
 */
package com.valvatec.launcher.ui.homeview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.animation.AnimationListenerAdapter;
import com.valvatec.launcher.ui.animation.Animator;
import com.valvatec.launcher.ui.animation.DelayedTask;
import com.valvatec.launcher.ui.animation.FloatAnimator;
import com.valvatec.launcher.ui.dragdrop.DeleteZone;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;
import com.valvatec.launcher.ui.folder.Folder;
import com.valvatec.launcher.ui.folder.FolderContainer;
import com.valvatec.launcher.ui.folder.UserFolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Registered with the drag controller as a DropTarget2 in bindLauncher; as a DragSource it learns
 * through onDragViewChanged how a drag started by its own long-press ended.
 */
public class DockBar extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, DragSource, DropTarget2 {
    /**
     * Null until bindLauncher runs; onLongClick, folder clicks and onDrop dereference it, so
     * bindLauncher must come first.
     */
    private LauncherUiController launcher;
    /**
     * Side length in pixels of each item view: onLayout uses it as both width and height, and
     * updateItemPositions centres it inside a slot.
     */
    private int itemWidth; // item宽
    /**
     * Slot order from left to right, where the list index is the slot. Each change is paired with
     * addView or removeView where needed and followed by updateItemPositions and requestLayout.
     */
    public ArrayList<DockBarItem> items;
    /**
     * onClick casts this to Launcher, so the dock must be inflated with the Launcher activity as
     * its context.
     */
    private Context context;

    // 如果拖动过程中创建文件夹，这个将指向拖动目标
    private DockBarItem folderCandidate;
    // 如果startDrag拖动的item，这个是指向拖动开始时的源
    DockBarItem dragItem;
    // 如果拖动中或离开拖动中，插入，这个指定插入的位置
    private int insertIndex = -1;
    // 集成文件夹的候选目标，由拖动过程中的dragOver确定
    private DockBarItem folderTarget;
    // 一次拖动开始时元素的数量
    private int itemCountAtDragStart;

    // Reference to current drop target item.
    private DockBarItem highlightedItem;
    // Reference to current drag target side item.
    private DockBarItem swapTarget;
    // 拖动的item离开dockbar时被移除的位置
    private int removedIndex;
    /**
     * Set true by onDragEnter and false by acceptDrop and onDrop; highlightFolderAt only
     * highlights while it is true, so a highlight task that expires after the drop clears the
     * highlight instead.
     */
    private boolean dragging = false;

    /**
     * The list capacity of five matches the five-item limit that the drag handlers check;
     * itemWidth comes from the folder_app_width dimension.
     */
    public DockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        items = new ArrayList<DockBarItem>(5);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.folder_app_width);
    }

    /**
     * A null controller is ignored and the earlier one is kept; a non-null one also gets this dock
     * added as a drop target.
     */
    public final void bindLauncher(LauncherUiController launcher) {
        if (launcher != null) {
            this.launcher = launcher;
            this.launcher.getDragController().addDropTarget((DropTarget2) this);
        }
    }

    @Override
    public void onClick(View view) {
        // The cast holds because createItemView is the only place this listener is attached, and
        // it only attaches it to DockBarItem views.
        DockBarItem dockItem = (DockBarItem) view;
        if (dockItem.getItemInfo() instanceof ShortcutInfo) {
            ShortcutInfo shortcut = (ShortcutInfo) dockItem.getItemInfo();
            Intent intent = shortcut.intent;
            // Preset shortcuts are rebuilt as an explicit intent to the class named by
            // componentName, loaded through Class.forName. If the class is missing, the stack
            // trace is printed and the stored intent is launched unchanged.
            if (shortcut.isPreset) {
                try {
                    intent = new Intent(context, Class.forName(shortcut.componentName.getClassName()));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                ((Launcher) context).startActivitySafely(intent);
            } else {
                // Source bounds are the view's on-screen rectangle; for example, a 200-pixel view
                // at (40, 1800) gives Rect(40, 1800, 240, 2000).
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                intent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight()));
                ((Launcher) context).startActivitySafely(intent);
            }
        } else if (dockItem.getItemInfo() instanceof FolderInfo) {
            FolderInfo folder = (FolderInfo) dockItem.getItemInfo();
            // Clicking a folder that is already open does nothing.
            if (!folder.isOpened()) {
                launcher.openFolder(dockItem);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handle = false;
        if (view instanceof DockBarItem) {
            DockBarItem dockItem = (DockBarItem) view;
            // Recorded before the drag starts so that onDragEnter (with this dock as source),
            // onDragViewChanged and onDrop all refer to the pressed view.
            dragItem = dockItem;
            int sbHeight = launcher.getStatusBarHeight();
            // The icon is refreshed with false before the drag; onDrop refreshes it with true
            // again when it animates the view home.
            dockItem.updateIcon(context, false);
            WorkspaceItemInfo shortcut = dockItem.getItemInfo();
            DragController dragController = launcher.getDragController();
            // The last startDrag argument is false only for shortcuts without an intent; folders
            // and shortcuts that have an intent pass true.
            if (shortcut instanceof ShortcutInfo) {
                if (((ShortcutInfo) shortcut).intent == null)
                    dragController.startDrag(view, this, shortcut, 0, sbHeight, false);
                else
                    dragController.startDrag(view, this, shortcut, 0, sbHeight, true);
            } else if (shortcut instanceof FolderInfo) {
                dragController.startDrag(view, this, shortcut, 0, sbHeight, true);
            }
            // Returns true for any DockBarItem, even when its info is neither a shortcut nor a
            // folder and no drag was started.
            handle = true;
        }
        return handle;
    }

    // -----------------------------------------------//
    /**
     * setDockItems
     *
     * @param lst 应用
     */
    public final void setDockItems(List<WorkspaceItemInfo> lst) {
        // Child views and the list are both cleared first, so a null list leaves the dock empty.
        removeAllViews();
        items.clear();
        if (null == lst)
            return;
        float iconScale = LauncherSettings.iconScale;
        for (int i = 0, count = lst.size(); i < count; i++) {
            // With index -1 each view is appended both as a child and to items in input order, and
            // the sort then puts them in order.
            DockBarItem item = createItemView(lst.get(i), -1);
            items.add(item);
        }
        // 通过转变检测位置来矫正item的顺序
        Collections.sort(items, new Comparator() {
            @Override
            public final int compare(Object obj, Object obj1) {
                DockBarItem dockbarItem = (DockBarItem) obj;
                DockBarItem dockbarItem1 = (DockBarItem) obj1;
                WorkspaceItemInfo waitem = (WorkspaceItemInfo) dockbarItem.getItemInfo();
                WorkspaceItemInfo waitem2 = (WorkspaceItemInfo) dockbarItem1.getItemInfo();
                // Orders items by ascending stored cellX; Collections.sort is stable, so items
                // with equal cellX keep their input order.
                return waitem.cellX - waitem2.cellX;
            }
        });
        // 重新设置item的位置
        updateItemPositions();
        // onLayout reads the originalX values that updateItemPositions just set.
        requestLayout();
    }

    /**
     * Inflates with this dock as the parent but without attaching, then adds the view itself. An
     * index above zero inserts the child at that position and zero or less appends it. Child order
     * does not affect placement, because onLayout positions views from `items`; callers add the
     * view to items themselves.
     */
    private DockBarItem createItemView(WorkspaceItemInfo item, int index) {
        DockBarItem dockItem = (DockBarItem) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(
                R.layout.dockbaritem, this, false);
        dockItem.setItemInfo(item);
        // The tag carries the same info object as setItemInfo.
        dockItem.setTag(item);
        dockItem.updateIcon(context, true);
        DockBarItem.LayoutParams params = new DockBarItem.LayoutParams();
        dockItem.setOnLongClickListener(this);
        dockItem.setOnClickListener(this);
        if (index > 0)
            addView(dockItem, index, params);
        else {
            addView(dockItem, params);
        }
        return dockItem;
    }

    /**
     * Gives item k originalX = padding + k * segment, where padding = (segment - itemWidth) / 2
     * centres the view in its slot. For example, a width of 1080 with 5 items and itemWidth 160
     * gives segment 216, padding 28, and x values 28, 244, 460, 676 and 892. An empty list leaves
     * every position untouched.
     */
    final void updateItemPositions() {
        int segment = computeSegmentWidth(items.size());
        DockBarItem item;
        int k = 0;
        // i counts iterations and k indexes the list; both advance once per pass, so each item is
        // visited exactly once.
        for (int i = 0, count = items.size(); i < count; k++) {
            item = (DockBarItem) items.get(k);
            DebugLog.e("dockbar", "segment == " + segment + ": getWidth() = " + getWidth());
            int padding = (segment - itemWidth) / 2;
            item.originalX = (padding + k * segment);
            DebugLog.e("dockbar", "item.originalX 111= " + item.originalX);
            i++;
        }
    }

    /**
     * Only views in `items` are laid out. A view that is shifting is placed at currentX, which the
     * shift animator updates, and every view sits at top 0 with a square of side itemWidth.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, count = items.size(); i < count; i++) {
            DockBarItem it = (DockBarItem) items.get(i);
            if (it.shifting) {
                it.layout(it.currentX, 0, it.currentX + itemWidth, itemWidth);
            } else {
                it.layout(it.originalX, 0, it.originalX + itemWidth, itemWidth);
                DebugLog.e("dockbar", "item.originalX 222= " + it.originalX);
            }
        }
    }

    /**
     * Returns -1 when there are no slots; callers only use the result for non-empty counts or
     * inside loops that do not run when the count is zero.
     */
    private int computeSegmentWidth(int size) {
        if (size <= 0) {
            return -1;
        }
        int dw = getWidth();
        // Before the first layout pass getWidth is 0, so the default display width is used
        // instead.
        if (dw == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            dw = wm.getDefaultDisplay().getWidth();
        }
        BigDecimal bigdw = new BigDecimal(dw);
        BigDecimal bigTotal = new BigDecimal(String.valueOf(size));
        // Splits the dock width evenly among the slots, truncated to an int: 1080 px over 5 slots
        // gives 216, over 4 slots gives 270. BigDecimal.divide with ROUND_HALF_UP rounds to an
        // integer, because the scale of dw is 0.
        int segmentWidth = bigdw.divide(bigTotal, BigDecimal.ROUND_HALF_UP).intValue();
        return segmentWidth;
    }

    /**
     * Called on this dock as the source when one of its own drags ends; view is the view it was
     * dropped on. Resetting the state first clears any folder highlight.
     */
    @Override
    public final void onDragViewChanged(View view, boolean success) {
        setState(STATE_NORMAL);
        if (success) { // if dragging success
            // Dropped on the delete zone: an item with itemType 0 is put back into the dock, and
            // any other type is removed from AllDataManager.
            if (view instanceof DeleteZone) {
                if (((WorkspaceItemInfo) dragItem.getItemInfo()).itemType == 0) {
                    // removedIndex is -1 when onDragExit did not find dragItem in the list; it
                    // then becomes items.size() - 1.
                    if (removedIndex < 0)
                        removedIndex = items.size() - 1;
                    // A new view is built from the same info and placed at removedIndex in both
                    // the children and the list; dragItem itself is not re-added.
                    items.add(removedIndex, createItemView(dragItem.getItemInfo(), removedIndex));
                    updateItemPositions();
                    requestLayout();
                } else {
                    AllDataManager.getInstance(context).removeItem(dragItem.getItemInfo());
                }
            }
        } else { // 拖动失败
            // A running shift is cancelled first; its cancel listener commits the shifted slots
            // before the restored view is inserted.
            if (shiftAnimator != null) {
                shiftAnimator.cancel();
            }
            WorkspaceItemInfo item = dragItem.getItemInfo();
            DockBarItem view1 = createItemView(item, -1);
            if (item instanceof ShortcutInfo) {
                if (((ShortcutInfo) item).intent != null) {
                    // On a failed drop, the item is put back at the slot under the last drag
                    // centre, computed as if one more slot existed. If the index is past the end
                    // or outside the dock it is appended. Shortcuts without an intent are not
                    // re-added to items.
                    int page = segmentIndexAt(dragCenterX, items.size() + 1);
                    if (page < 0 || page >= items.size()) {
                        items.add(view1);
                    } else {
                        items.add(page, view1);
                    }
                }
            } else if (item instanceof FolderInfo) {
                // Folders are put back exactly like shortcuts with an intent: at the slot under
                // dragCenterX, or appended.
                int page = segmentIndexAt(dragCenterX, items.size() + 1);
                if (page < 0 || page >= items.size()) {
                    items.add(view1);
                } else {
                    items.add(page, view1);
                }
            }
            updateItemPositions();
            requestLayout();
            // The original dragged view is made visible again.
            dragItem.setVisibility(View.VISIBLE);
        }
        // Runs after both outcomes, so the stored slots match the list as it is now.
        saveItemOrder();
    }

    /**
     * 保存位置
     */
    private void saveItemOrder() {
        // Each shortcut with an intent and each folder is written with container -200L and cellX
        // equal to its list index, with screen and cellY 0. setDockItems sorts on that cellX, so
        // the order is rebuilt on reload. Shortcuts without an intent are not written.
        for (int i = 0; i < items.size(); i++) {
            WorkspaceItemInfo item = items.get(i).getItemInfo();
            if (item instanceof ShortcutInfo) {
                if (((ShortcutInfo) item).intent != null) {
                    AllDataManager.getInstance(context).moveItem(item, -200L, 0, i, 0);
                }
            } else if (item instanceof FolderInfo) {
                AllDataManager.getInstance(context).moveItem(item, -200L, 0, i, 0);
            }
        }
    }

    // -----------------------------------------------//

    @Override
    public final boolean supportsDragAnimation() {
        // True only when the current dragItem is a shortcut whose intent is null; false when no
        // drag item is set.
        if (dragItem != null) {
            WorkspaceItemInfo item = dragItem.getItemInfo();
            return item instanceof ShortcutInfo && ((ShortcutInfo) item).intent == null;
        }
        return false;
    }

    @Override
    public final boolean canFlingToDelete() {
        return true;
    }

    @Override
    public final void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView, Object obj) {
        // Cancelling runs the cancel listener, which commits any pending shift so that the merge
        // logic sees a settled list.
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
        }
        dragging = false;
        boolean folderCreated = false;
        DebugLog.debug("DockBar", "checkCreateFolderAction in");
        // A merge needs a candidate from highlightFolderAt that is still in the list. A shortcut
        // candidate always merges, while a folder candidate merges only if canAcceptIntoFolder
        // accepts the dragged object.
        if (folderCandidate != null && indexOfItem(folderCandidate) != -1) {
            folderCreated = true;
            if (folderCandidate.getItemInfo() instanceof FolderInfo) {
                folderCreated = DockBarItem.canAcceptIntoFolder(obj);
            }
        }
        if (folderCreated) {
            DockBarItem folderTarget = this.folderCandidate;
            DebugLog.debug("DockBar", "createFolder in");
            // Existing folder: the drag view's content goes into it, and the dragged placeholder
            // leaves both the children and the list before the order is saved.
            if (folderTarget.getItemInfo() instanceof FolderInfo) {
                folderTarget.dropIntoFolder(launcher.getDragController().getDragView());
                removeView(dragItem);
                items.remove(dragItem);
                updateItemPositions();
                requestLayout();
                saveItemOrder();
            } else {
                // Shortcut candidate: a new folder is stored at the candidate's cell, the
                // candidate becomes its last child, and the drag view is dropped into the new
                // folder view.
                int position = indexOfItem(folderTarget);
                if (position >= 0 && position < items.size()) {
                    // to create folder
                    ShortcutInfo acc2 = (ShortcutInfo) folderTarget.getItemInfo();
                    // Container -200L is the same value saveItemOrder uses for every dock item.
                    acc2.container = -200L;
                    FolderInfo folder = new FolderInfo();// create folder
                    DockBarItem folderView = createItemView(folder, -1);
                    AllDataManager.getInstance(context).addNewItem(folder, -200L,
                            0, acc2.cellX, acc2.cellY);
                    // After the folder is stored at the candidate's cell, the shortcut's cellX is
                    // reset before it is added to the folder. moveItem then files it under the
                    // folder id at index getItemCount() - 1.
                    acc2.cellX = 0;
                    folder.addItem(acc2);
                    AllDataManager.getInstance(context).moveItem(acc2, folder.id, 0, folder.getItemCount() - 1, 0);
                    folderView.dropIntoFolder(launcher.getDragController().getDragView());
                    // 替换
                    items.set(position, folderView);
                    // 删除两个挂接点
                    removeView(folderTarget);
                    // The candidate's old view and the dragged placeholder are both detached; the
                    // new folder view keeps the candidate's slot.
                    removeView(dragItem);
                    items.remove(folderTarget);
                    items.remove(dragItem);
                    // 调整位置
                    updateItemPositions();
                    requestLayout();
                    saveItemOrder();
                }
            }
            // Clears the pending insert so that the next drag from outside starts clean.
            hasPendingDrop = false;
            DebugLog.debug("DockBar", "createFolder out");
        }
        if (folderCreated) {
            // A UserFolder source is told the merge target view; other sources receive null, and
            // both are told the drop succeeded.
            if (source instanceof UserFolder) {
                source.onDragViewChanged(folderCandidate, true);
            } else {
                source.onDragViewChanged(null, true);
            }
            setState(STATE_NORMAL);
        } else {
            // No merge: the pending reorder is cancelled and the state is reset, and the dragged
            // view is then animated into its slot.
            cancelReorder(true);
            setState(STATE_NORMAL);
            swapTarget = null;
            // save item order if the dropped item came from outside the dock
            if (!(source instanceof DockBar) && dragItem != null) {
                int itemIndex = indexOfItem(dragItem);
                if (itemIndex >= 0)
                    saveItemOrder();
            }
            // The drag view is aligned by centre. For example, a drag view 240 wide over an item
            // 200 wide moves left by 20. Both offsets use the item's width because the view is
            // square. The status bar height is then subtracted.
            if (dragItem != null) {
                int pos[] = new int[2];
                dragItem.getLocationOnScreen(pos);
                pos[1] -= (dragView.getMeasuredHeight() - dragItem.getWidth()) / 2;
                pos[0] -= (dragView.getMeasuredWidth() - dragItem.getWidth()) / 2;
                dragItem.updateIcon(context, true);
                launcher.getDragLayer().animateViewIntoPosition(dragView, dragItem,
                        new int[]{pos[0], pos[1] - launcher.getStatusBarHeight()}, 1.0f, -launcher.getStatusBarHeight());
            }
        }
    }

    /**
     * Centre of the drag view along the dock: x - xOffset + width / 2. For example, x 500, xOffset
     * 60 and width 200 give 540. It is updated on enter, over and exit, and onDragViewChanged uses
     * it to choose the restore slot.
     */
    private int dragCenterX;
    /**
     * Set when onDragEnter prepared a drop from a foreign source: a placeholder, or a candidate
     * view when the dock is full. onDragOver only reorders foreign drags while it is set, and
     * acceptDrop consumes it.
     */
    private boolean hasPendingDrop;

    @Override
    public final void onDragEnter(DragSource source, int x, int xOffset, DragController2 dragView, Object obj) {
        // if shiftAnimator is running, dragEnter event will not be handled
        if (shiftAnimator != null && (shiftAnimator.isRunning() || shiftAnimator.isStarted())) {
            return;
        }
        // Per-drag state is reset before anything else so that nothing from an earlier drag leaks
        // in.
        dragging = true;
        insertIndex = -1;
        cancelReorder(true);
        resetFolderTarget();
        dragCenterX = x - xOffset + dragView.getWidth() / 2;
        // dock item view 在 shiftAnimator 中不播放的情况下, 包含正在拖动的item,和少于5个item的情况
        itemCountAtDragStart = items.size();
        hasPendingDrop = false;
        // Foreign source: a shortcut or folder gets a hidden placeholder at the slot under x while
        // fewer than five items are shown.
        if (!(source instanceof DockBar)) {
            if (obj instanceof ShortcutInfo) {
                if (items.size() < 5) {
                    insertItem(x, (ShortcutInfo) obj, true);
                    hasPendingDrop = true;
                } else if (items.size() == 5) {
                    // The dock is full: this view is added as a child but not to items, so
                    // onLayout never places it. With insertIndex at -1, acceptDrop can only accept
                    // the drop through the folder-accept state.
                    dragItem = createItemView((ShortcutInfo) obj, -1);
                    insertIndex = -1;
                    hasPendingDrop = true;
                }
            } else if (obj instanceof FolderInfo) {
                if (items.size() < 5) {
                    insertItem(x, (FolderInfo) obj, true);
                    hasPendingDrop = true;
                }
            }
        } else {
            // Own drag re-entering: the item is re-inserted only if no item with the same id is
            // still in the list (onDragExit may have removed it). In either case the current
            // dragItem is hidden, and nothing happens when five items are shown.
            if (obj instanceof ShortcutInfo) {
                if (items.size() < 5) {
                    ShortcutInfo targetInfo = (ShortcutInfo) obj;
                    boolean contained = false;
                    for (DockBarItem item : items) {
                        if (targetInfo.id == item.getItemInfo().id) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        insertItem(x, targetInfo, false);
                    }
                    dragItem.setVisibility(View.INVISIBLE);
                }
            } else if (obj instanceof FolderInfo) {
                if (items.size() < 5) {
                    FolderInfo targetInfo = (FolderInfo) obj;
                    boolean contained = false;
                    for (DockBarItem item : items) {
                        if (targetInfo.id == item.getItemInfo().id) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        insertItem(x, targetInfo, false);
                    }
                    dragItem.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The slot is computed as if one more slot existed. For example, a width of 1080 with 3 items
     * gives 4 slots of 270, and x 600 gives index 2; index == size appends. A true insert records
     * the index for acceptDrop, while own drags leave insertIndex at -1.
     */
    private void insertItem(int x, WorkspaceItemInfo item, boolean insert) {
        dragItem = createItemView(item, -1);
        int index = segmentIndexAt(x, items.size() + 1);
        if (index == items.size()) {
            items.add(dragItem);
        } else {
            items.add(index, dragItem);
        }
        updateItemPositions();
        requestLayout();
        // The placeholder stays hidden while the floating drag view stands in for it.
        dragItem.setVisibility(View.INVISIBLE);
        if (insert) {
            insertIndex = index;
        }
    }

    @Override
    public final void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView, Object obj) {
        // Refreshed on every move, so that a failed drop can be restored at the last position.
        dragCenterX = x - xOffset + dragView.getWidth() / 2;
        if (source instanceof DockBar && dragItem != null) {
            reorderForDrag(dragCenterX);
        } else if (dragItem != null && hasPendingDrop) {
            reorderForDrag(dragCenterX);
        }
    }

    /**
     * Finds the slot under the drag centre using the current item count. Its inner half schedules
     * a folder highlight, and a hit elsewhere (or no hit) falls through to a possible reorder.
     */
    private void reorderForDrag(int dragCenterX) {
        DockBarItem targetItem = null;
        int targetIndex = -1;
        int segment = computeSegmentWidth(items.size());
        for (int i = 0; i < items.size(); i++) {
            if (dragCenterX >= i * segment && dragCenterX < (i + 1) * segment) {
                // Do not start new animation if current is playing.
                if (shiftAnimator != null && (shiftAnimator.isRunning() || shiftAnimator.isStarted())) {
                    // While a shift is animating nothing is scheduled; the next drag-over event
                    // tries again.
                    return;
                }
                targetItem = items.get(i);
                targetIndex = i;
                // 拖到自身位置或拖动的是文件夹容器时,不合并为文件夹
                if (dragItem == targetItem || dragItem.getItemInfo() instanceof ItemContainer) {
                    break;
                }
                // only the middle part of a segment accepts a folder drop
                if (dragCenterX < i * segment + segment / 4 || dragCenterX > (i + 1) * segment - segment / 4) {
                    break;
                }
                // shortcuts without an intent cannot be put into a folder
                if (targetItem.getItemInfo() instanceof ShortcutInfo && ((ShortcutInfo) targetItem.getItemInfo()).intent == null)
                    break;
                if (dragItem.getItemInfo() instanceof ShortcutInfo && ((ShortcutInfo) dragItem.getItemInfo()).intent == null)
                    break;
                // set folder candidate item
                if (!folderHighlightTimer.isActive() && !(dragItem.getItemInfo() instanceof FolderInfo)) {
                    folderHighlightTimer.setCallback(new FolderHighlightTask(i));
                    folderHighlightTimer.scheduleIn(0L);
                }
                return;
            }
        }
        // Reached when no merge applies. Returning to normal clears the folder highlight but,
        // through cancelReorder(false), keeps a reorder that is already scheduled.
        setState(STATE_NORMAL);
        // Check if current dragged view was entered in and should not be
        // counted
        if (items.size() <= 5) {
            // A reorder is scheduled 300 ms ahead only when the dragged view is in the list, the
            // target differs from it, no reorder timer is pending, and the target is not the item
            // already swapped; otherwise the pending reorder is cancelled.
            int dragIndex = indexOfItem(dragItem);
            if (dragIndex != -1 && targetItem != dragItem) {
                if (!reorderTimer.isActive() && targetItem != swapTarget) {
                    ReorderEndListener l = new ReorderEndListener(targetItem, targetIndex, dragIndex);
                    reorderTimer.setCallback(l);
                    reorderTimer.scheduleIn(300L);
                }
            } else {
                cancelReorder(true);
            }
        }
    }

    /**
     * Returns -1 when x lies outside every slot or total is zero. For example, a width of 1080
     * with total 4 gives a segment of 270, so x 800 falls in slot 2.
     */
    private int segmentIndexAt(int x, int total) {
        int segment = computeSegmentWidth(total);
        for (int i = 0; i < total; i++) {
            if (x >= i * segment && x < (i + 1) * segment) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final void onDragExit(DragSource source, int x, int xOffset, DragController2 dragView, Object obj) {
        // if shiftAnimator is running, dragLeave event will not be handled
        if (shiftAnimator != null && (shiftAnimator.isRunning() || shiftAnimator.isStarted())) {
            return;
        }
        setState(STATE_NORMAL);
        cancelReorder(true);
        dragCenterX = x - xOffset + dragView.getWidth() / 2;
        // if WorkspaceItemInfo insert into dock bar, remove position item;
        // if dragItem from dock bar, remove dragItem in items.
        // 正在拖动的item不参与计数
        if (obj instanceof ShortcutInfo) {
            if (source instanceof DockBar) {
                if (items.size() <= 5 && ((ShortcutInfo) obj).intent != null) {
                    removeView(dragItem);
                    removedIndex = items.indexOf(dragItem);
                    items.remove(dragItem);
                    updateItemPositions();
                    requestLayout();
                }
            } else {
                if (itemCountAtDragStart < 5 && ((ShortcutInfo) obj).intent != null) {
                    removeView(dragItem);
                    removedIndex = items.indexOf(dragItem);
                    items.remove(dragItem);
                    updateItemPositions();
                    requestLayout();
                }
            }
        } else if (obj instanceof FolderInfo) {
            if (source instanceof DockBar) {
                if (items.size() <= 5) {
                    removeView(dragItem);
                    removedIndex = items.indexOf(dragItem);
                    items.remove(dragItem);
                    updateItemPositions();
                    requestLayout();
                }
            } else {
                if (itemCountAtDragStart < 5) {
                    removeView(dragItem);
                    removedIndex = items.indexOf(dragItem);
                    items.remove(dragItem);
                    updateItemPositions();
                    requestLayout();
                }
            }
        }
        // Per-drag bookkeeping is reset so that a later enter starts fresh.
        hasPendingDrop = false;
        swapTarget = null;
        itemCountAtDragStart = 0;
    }

    /**
     * Only views that are dock items are removed, from both the children and the list.
     */
    public final void removeFolderContainer(FolderContainer view) {
        if (view instanceof DockBarItem) {
            removeView((DockBarItem) view);
            items.remove(view);
            updateItemPositions();
            requestLayout();
        }
    }

    // 放手前,确定是否能放到当前dockbar上
    @Override
    public final boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView, Object obj) {
        boolean res = false;
        dragging = false;
        // 在自身拖动目标时,由dragenter处理
        if (source instanceof DockBar) {
            return true;
        }
        if (obj instanceof ShortcutInfo) {
            // 插入和创建都有dragover事件控制位移,只有空闲时才具备dragover事件
            if (items.size() == 5) {// 目标已满;
                if (hasPendingDrop) {
                    hasPendingDrop = false;
                    return insertIndex != -1 || state == STATE_FOLDER_ACCEPT;
                } else {
                    return true;
                }
            }
        } else if (obj instanceof ItemContainer) {
            if (items.size() == 5) {
                if (hasPendingDrop) {
                    hasPendingDrop = false;
                    if (insertIndex != -1) {
                        return true;
                    }
                }
                return res;
            }
        } else {
            return res;
        }
        return true;
    }

    @Override
    public final void onDragStart(DragSource source, Object obj) {
    }

    @Override
    public final boolean isDropEnabled() {
        // Drops are enabled only when both the dock and its parent are visible; the parent is cast
        // to ViewGroup.
        return getVisibility() == View.VISIBLE && ((ViewGroup) getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * 清除dock上属于这些包名的应用
     */
    public final void removeItemsForPackages(List<WorkspaceItemInfo> lst) {
        // Package names go into a set, and the removal itself is posted to run later on the UI
        // thread.
        final HashSet<String> packages = new HashSet<String>();
        for (int i = 0, count = lst.size(); i < count; i++) {
            packages.add(lst.get(i).packageName);
        }
        post(new Runnable() {
            @Override
            public final void run() {
                // Iterates over a clone so that removing from items does not disturb the loop.
                for (DockBarItem item : (ArrayList<DockBarItem>) items.clone()) {
                    if (item.getItemInfo() instanceof ShortcutInfo) {
                        ShortcutInfo info = (ShortcutInfo) item.getItemInfo();
                        // Only shortcuts with an intent and a non-empty package name are matched
                        // against the set.
                        if (info != null && info.intent != null && !TextUtils.isEmpty(info.packageName)) {
                            for (String pkg : packages) {
                                if (pkg.equals(info.packageName)) {
                                    removeView(item);
                                    items.remove(item);
                                    updateItemPositions();
                                    requestLayout();
                                    break;
                                }
                            }
                        }
                    } else if (item.getItemInfo() instanceof FolderInfo) {
                        FolderInfo folderInfo = (FolderInfo) item.getItemInfo();
                        ArrayList<WorkspaceItemInfo> children = folderInfo.getItems();
                        ArrayList<WorkspaceItemInfo> toDelete = new ArrayList<WorkspaceItemInfo>();
                        boolean needRedraw = false;
                        for (int k = 0, size = children.size(); k < size; k++) {
                            WorkspaceItemInfo child = children.get(k);
                            for (String pkg : packages) {
                                if (pkg.equals(child.packageName)) {
                                    toDelete.add(child);
                                    needRedraw = true;
                                    break;
                                }
                            }
                        }
                        // Matches are collected first and removed after the scan, so the indexed
                        // loop over children stays valid.
                        children.removeAll(toDelete);
                        if (needRedraw) {
                            Folder openFolder = launcher.getOpenFolder();
                            // An open view of this folder is refreshed; if the folder became empty
                            // the launcher is told through setFolderVisible(true, true).
                            if (openFolder != null && openFolder.getInfo() == folderInfo) {
                                openFolder.refreshContents();
                                if (children.size() <= 0) {
                                    launcher.setFolderVisible(true, true);
                                }
                            }
                            item.refreshPreview();
                            // A folder left with no children is removed from the dock and from
                            // AllDataManager.
                            if (children.size() <= 0) {
                                removeView(item);
                                items.remove(item);
                                AllDataManager.getInstance(context).removeItem(folderInfo);
                                updateItemPositions();
                                requestLayout();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds a FolderHighlightTask scheduled with zero delay; reorderForDrag checks isActive so
     * that repeated drag-over events do not reschedule it.
     */
    private final DelayedTask folderHighlightTimer = new DelayedTask();

    /**
     * Clear references to folder candidate item and stop all timers associated
     * with it.
     */
    private void clearFolderHighlight() {
        // Clears the highlight on folderTarget but keeps the reference; resetFolderTarget also
        // drops it.
        if (folderTarget != null)
            folderTarget.clearHighlight();
        if (folderHighlightTimer != null)
            folderHighlightTimer.cancel();
        folderCandidate = null;
        highlightedItem = null;
    }

    /**
     * Highlight the item at the given index as folder candidate while dragging,
     * otherwise clear the folder highlight.
     *
     * @param index
     */
    final void highlightFolderAt(int index) {
        // The bounds check guards against the list shrinking between scheduling and expiry. The
        // previous highlight is hidden only when the target changes, and the new state cancels any
        // pending reorder.
        if (dragging && index < items.size()) {
            folderTarget = items.get(index);
            if (highlightedItem != folderTarget) {
                if (highlightedItem != null) {
                    DebugLog.debug("DockBar", "showFolderAccept cancelFolderHighlight");
                    highlightedItem.hideFolderHighlight();
                }
                folderTarget.showFolderHighlight();
                highlightedItem = folderTarget;
            }
            folderCandidate = folderTarget;
            setState(STATE_FOLDER_ACCEPT);
        } else {
            clearFolderHighlight();
        }
    }

    /**
     * Clear the folder highlight and forget the folder target.
     */
    private void resetFolderTarget() {
        clearFolderHighlight();
        folderTarget = null;
    }

    /**
     * setState maps each of these values to a different set of timers and highlights to cancel.
     */
    private static final int STATE_NORMAL = 0;
    // 拖动到其它item上,可合并为文件夹
    private static final int STATE_FOLDER_ACCEPT = 1;
    // 被拖动,部分覆盖其它item的动画
    private static final int STATE_ITEM_RESIDE = 2;
    /**
     * Read by acceptDrop, where folder-accept permits a drop on a full dock.
     */
    int state = 0;
    /**
     * Holds a ReorderEndListener scheduled 300 ms ahead by reorderForDrag.
     */
    private final DelayedTask reorderTimer = new DelayedTask();
    /**
     * Null until the first reorder; enter, exit and reorderForDrag skip their work while it runs.
     */
    private FloatAnimator shiftAnimator;
    /**
     * Filled in onExpired, then committed and cleared when the animation ends or is cancelled.
     */
    ArrayList<DockBarItem> itemsToShift = new ArrayList<DockBarItem>();

    /**
     * Always forgets the swap target, but cancels the timer only when asked;
     * setState(STATE_NORMAL) passes false so that a scheduled reorder survives leaving a merge
     * zone.
     */
    private void cancelReorder(boolean cancel) {
        if (cancel)
            reorderTimer.cancel();
        swapTarget = null;
    }

    final class ReorderEndListener implements DelayedTask.Callback {
        int sourceIndex;
        int targetIndex;
        DockBarItem item;

        public ReorderEndListener(DockBarItem dragItemTarget, int targetIndex, int dragFromIndex) {
            this.item = dragItemTarget;
            this.targetIndex = targetIndex;
            this.sourceIndex = dragFromIndex;
        }

        /**
         * Example: with 4 items, dragging from 0 over slot 2 moves right, so the direction is -1
         * and items 1 and 2 shift to slots 0 and 1. Dragging from 3 over slot 1 uses start 1 and
         * end 3, so items 1 and 2 shift to slots 2 and 3.
         */
        @Override
        public final void onExpired() {
            setState(STATE_ITEM_RESIDE);
            swapTarget = item;
            boolean movingRight = targetIndex > sourceIndex;
            shiftDirection = movingRight ? -1 : 1; // the direction of the items should
            // move
            // find start and end positions that need to shift
            int start, end;
            if (movingRight) {
                start = sourceIndex + 1;
                end = targetIndex + 1;
            } else {
                start = targetIndex;
                end = sourceIndex;
            }
            // keep the shifted range inside the dock
            if (end + shiftDirection > 5)
                end -= 1;
            // remember target index of the moved view
            dragItem.targetIndex = targetIndex;
            DockBarItem shiftItem;
            int shiftIndex;
            for (int i = start; i < end; i++) {
                shiftItem = items.get(i);
                if (shiftItem == null)
                    continue;
                shiftIndex = i + shiftDirection;
                // remember target index of this moved view
                shiftItem.targetIndex = shiftIndex;
                // remember x position to which this view should be moved to
                shiftItem.targetX = items.get(shiftIndex).originalX;
                // make sure this view is using absolute positioning
                if (!shiftItem.shifting) {
                    shiftItem.shifting = true;
                }
                itemsToShift.add(shiftItem);
            }
            if (shiftAnimator != null) {
                shiftAnimator.cancel();
            }
            shiftAnimator = new FloatAnimator();
            shiftAnimator.setFloatValues(new float[]{0f, 1f});
            shiftAnimator.setDuration(200L);
            shiftAnimator.addUpdateListener(new FloatAnimator.UpdateListener() {
                @Override
                public final void onAnimationUpdate(FloatAnimator animator) {
                    float curProgress = (Float) animator.getAnimatedValue();
                    for (DockBarItem item2 : itemsToShift) {
                        // Linear interpolation: originalX 244, targetX 28 at progress 0.5 gives
                        // currentX 136.
                        item2.currentX = (int) (item2.originalX + (item2.targetX - item2.originalX) * curProgress);
                    }
                    requestLayout();
                }
            });
            shiftAnimator.addListener(new AnimationListenerAdapter() {
                @Override
                public final void onAnimationEnd() {
                    if (state != STATE_NORMAL) {
                        if (state != STATE_ITEM_RESIDE)
                            ;
                    }
                    // Each shifted view commits its target x and slot, the dragged view takes its
                    // slot, and the positions are recomputed from the indices, which match the
                    // target x values.
                    for (DockBarItem item : itemsToShift) {
                        item.shifting = false;
                        item.originalX = item.targetX;
                        replaceItem(item.targetIndex, item);
                    }
                    if (dragItem != null) {
                        dragItem.shifting = false;
                        replaceItem(dragItem.targetIndex, dragItem);
                    }
                    updateItemPositions();
                    requestLayout();
                    if (state != STATE_NORMAL)
                        ;
                    setState(STATE_NORMAL);
                    itemsToShift.clear();
                }

                @Override
                public final void onAnimationCancel(Animator animator) {
                    if (state != STATE_NORMAL) {
                        if (state != STATE_ITEM_RESIDE)
                            ;
                    }
                    for (DockBarItem item : itemsToShift) {
                        item.shifting = false;
                        item.originalX = item.targetX;
                        replaceItem(item.targetIndex, item);
                    }
                    if (dragItem != null) {
                        dragItem.shifting = false;
                        replaceItem(dragItem.targetIndex, dragItem);
                    }
                    updateItemPositions();
                    requestLayout();
                    if (state != STATE_NORMAL)
                        ;
                    setState(STATE_NORMAL);
                    itemsToShift.clear();
                }
            });
            shiftAnimator.start();
        }
    }

    /**
     * -1 shifts items left when the drag moves right and +1 shifts them right otherwise; it is set
     * in onExpired.
     */
    private int shiftDirection = 0;

    /**
     * Out-of-range indices are ignored; set overwrites a slot, so the reorder is only consistent
     * once every moved view has been written.
     */
    private void replaceItem(int index, DockBarItem item) {
        if (index <= 5 && index < items.size()) {
            items.set(index, item);
        }
    }

    /**
     * Matches the folder by identity, not by id, and redraws only its preview.
     */
    public final void refreshFolder(ItemContainer folder) {
        for (int i = 0; i < items.size(); i++) {
            DockBarItem item = items.get(i);
            WorkspaceItemInfo shortcut = item.getItemInfo();
            if ((shortcut instanceof ItemContainer) && (shortcut == folder)) {
                item.refreshPreview();
            }
        }
    }

    /**
     * Matches by id and takes the label from PackageManager, keeping the package name when the app
     * is not found. The new info object then replaces the view's info and tag.
     */
    public final void refreshAppItem(ShortcutInfo app) {
        for (int i = 0; i < items.size(); i++) {
            DockBarItem item = items.get(i);
            if (app.id == ((WorkspaceItemInfo) item.getItemInfo()).id) {
                app.getIcon(context, true);
                String text = app.packageName;
                try {
                    text = context.getPackageManager().getApplicationInfo(app.packageName, 0)
                            .loadLabel(context.getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                app.title = text;
                item.setItemInfo(app);
                item.setTag(app);
                item.updateIcon(context, true);
                item.invalidate();
            }
        }
    }

    /**
     * Compares by identity and returns -1 when the view is absent.
     */
    private int indexOfItem(DockBarItem item) {
        for (int i = 0, count = items.size(); i < count; i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing when the state is unchanged. Normal clears the folder target but keeps the
     * reorder timer, folder-accept cancels the reorder timer, and item-reside clears the folder
     * target.
     */
    final void setState(int i) {
        if (i != state) {
            if (i == STATE_NORMAL) {
                cancelReorder(false);
                resetFolderTarget();
            } else if (i == STATE_FOLDER_ACCEPT) {
                cancelReorder(true);
            } else if (i == STATE_ITEM_RESIDE) {
                resetFolderTarget();
            }
            state = i;
        }
    }

    /**
     * Captures the slot index at scheduling time; highlightFolderAt checks it again against the
     * current list.
     */
    final class FolderHighlightTask implements DelayedTask.Callback {

        public FolderHighlightTask(int index) {
            this.index = index;
        }

        @Override
        public void onExpired() {
            highlightFolderAt(index);
        }

        int index;
    }

}
