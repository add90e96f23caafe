/*
 * Shows the workspace screens as a 3x3 grid of scaled thumbnails where the user can open a screen,
 * append one through the slot after the last screen, pick the default screen, and reorder screens
 * by dragging. show() computes the cell size and nine cell origins, then populate() builds one
 * PreviewItem per slot. During a drag, onDragOver finds the hovered cell, shiftItems marks the
 * thumbnails in between as moving, an animator slides them, and applyPendingShift commits their
 * new homes and tag indexes. onDrop or onDragViewChanged then passes the move to the workspace.
 * attachHost must run first, since host and dragController are used throughout.
 */
package com.valvatec.launcher.ui.preview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemLayoutRect;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.ScreenHost;
import com.valvatec.launcher.ui.animation.AnimationListenerAdapter;
import com.valvatec.launcher.ui.animation.BaseAnimator;
import com.valvatec.launcher.ui.animation.FloatAnimator;
import com.valvatec.launcher.ui.dragdrop.DragController;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragSource;
import com.valvatec.launcher.ui.dragdrop.DropTarget2;
import com.valvatec.launcher.ui.homeview.CellLayout;
import com.valvatec.launcher.ui.homeview.Workspace;

import java.util.ArrayList;

/**
 * Acts as the preview screen shown and hidden by the host, as the source of its own thumbnail
 * drags, and as the drop target that accepts only those drags.
 */
public class Preview extends FrameLayout implements ScreenHost,
        DragSource, DropTarget2, PreviewItem.OnPreviewItemListener {
    /**
     * At most one shift runs at a time: onDragOver ignores new targets while this animator is
     * running or started.
     */
    private FloatAnimator shiftAnimator;
    private DragController dragController;
    private LauncherUiController host;
    /**
     * Scale from a workspace screen to a thumbnail. The value -1 means it is not computed yet;
     * populate computes it once, for any value below 0.1, and reuses it afterwards.
     */
    private float scale = -1f;
    private int paddingLeft, paddingTop, paddingBottom;
    private int gapX, gapY;
    /**
     * Zero until show() derives both from the workspace's measured size. Until then, onMeasure
     * sizes every child to 0.
     */
    private int cellWidth, cellHeight;
    /**
     * currentTag belongs to the slot of the current screen when populate runs. targetTag belongs
     * to the default screen's slot; its index is passed as the default screen to moveScreen, so it
     * follows that thumbnail when tags shift.
     */
    private PreviewTag currentTag, targetTag;
    /**
     * These three arrays are indexed by column or row (0..2) in show() to place the zoom pivot.
     * For column 0: pivotX = homeX + 0.5*paddingLeft. For column 1: homeX + cellWidth/2 -
     * 0.5*paddingLeft. For column 2: homeX + cellWidth - paddingLeft.
     */
    private float[] cellFractions = new float[] { 0.0f, 0.5f, 1.0f };
    private float[] paddingFractions = new float[] { 0.5f, 0.0f, -0.5f };
    private float[] pivotFractionsX = new float[] { 0.5f, -0.5f, -1.0f };
    /**
     * Top-left corner of each of the nine grid cells, filled in show(). It is indexed by slot, so
     * column = i % 3 and row = i / 3.
     */
    private int[][] cellOrigins = new int[9][2];
    private View draggedView;
    /**
     * Slot the dragged thumbnail occupies now. Each shift in onDragOver updates it, and
     * applyPendingShift uses it to place the dragged view.
     */
    private int draggedIndex;
    private AlertDialog dialog;
    /**
     * Thumbnails moved by the current shift. The update listener interpolates only these, and
     * applyPendingShift commits and then clears them.
     */
    ArrayList<View> animatingViews = new ArrayList<View>();

    /**
     * index is the slot a thumbnail shows at right now. previousIndex is its slot when the drag
     * began, so the workspace moves screen previousIndex to index. After each drop, previousIndex
     * is reset to index.
     */
    public static final class PreviewTag {
        public int index = -1;
        public int previousIndex = -1;
    }

    /**
     * homeX/homeY give the resting position and targetX/targetY the end of a shift. animX/animY
     * hold the interpolated position, used instead while moving is true. shiftDirection (-1 or +1)
     * is added to the tag index when a shift is committed. state is 0 for an existing screen, 1
     * for the add slot and 2 for an unused slot.
     */
    final static class PreviewLayoutParams extends FrameLayout.LayoutParams {
        public int homeX, homeY, targetX, targetY, animX, animY;
        private int shiftDirection = -1;
        public boolean moving = false;
        public int state = 0;

        public PreviewLayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }

    public Preview(Context context) {
        this(context, null);
    }

    public Preview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Preview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PreviewLayout, defStyle, 0);

        // Attribute indexes are positions within the PreviewLayout styleable; the second argument is
        // the pixel fallback used when the attribute is absent.
        paddingLeft = a.getDimensionPixelSize(2, 10);
        paddingTop = a.getDimensionPixelSize(0, 30);
        paddingBottom = a.getDimensionPixelSize(1, 30);
        gapX = a.getDimensionPixelSize(3, 8);
        gapY = a.getDimensionPixelSize(4, 8);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures children by their MATCH_PARENT params; the loop then re-measures each one
        // at exactly one cell.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cellWidth,
                    MeasureSpec.EXACTLY);
            int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    cellHeight, MeasureSpec.EXACTLY);
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childheightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Children are placed only from PreviewLayoutParams, ignoring FrameLayout gravity. A
            // child with any other params is not laid out here.
            if (lp instanceof PreviewLayoutParams) {
                PreviewLayoutParams pp = (PreviewLayoutParams) lp;
                if (pp.moving) {
                    child.layout(pp.animX, pp.animY, pp.animX + cellWidth,
                            pp.animY + cellHeight);
                } else {
                    child.layout(pp.homeX, pp.homeY, pp.homeX + cellWidth,
                            pp.homeY + cellHeight);
                }
            }
        }
    }

    /**
     * Rebuilds all nine slots from the workspace. It relies on cellWidth, cellHeight and
     * cellOrigins already set by show(), and on host for the status bar height.
     */
    public final void populate(final Workspace workspace) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int currentCellOffset = workspace.getCurrentScreen(), HOME_COUNT = 9;
        Bitmap bitmap;
        int contentWidth;
        int contentHeight;
        int screenCount = workspace.getChildCount();
        if (screenCount > 0) {
            // Example: cellWidth 300, cellHeight 500, screen 1080x1800 gives scaleX = 292/1080 ≈
            // 0.270 and scaleY = 500/1800 ≈ 0.278, so scale ≈ 0.270. The 8 px keep a small
            // horizontal margin.
            if (scale < 0.1) {
                View child = workspace.getChildAt(0);
                float scaleX = (float) (cellWidth - 8) / child.getWidth();
                float scaleY = (float) cellHeight / child.getHeight();
                scale = Math.min(scaleX, scaleY);
            }
        }
        for (int i = 0; i < HOME_COUNT; i++) {
            PreviewItem item = (PreviewItem) inflater.inflate(
                    R.layout.preview_item, null);
            int[] origin = cellOrigins[i];
            PreviewLayoutParams lp = new PreviewLayoutParams();
            lp.homeX = origin[0];
            lp.homeY = origin[1];
            PreviewTag tag = new PreviewTag();
            tag.index = i;
            tag.previousIndex = i;
            item.setTag(tag);
            if (i == currentCellOffset) {
                currentTag = tag;
            }
            // The default screen comes from a different settings field depending on whether the
            // settings are configured; the same choice recurs throughout this class.
            int offset = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
            if (i == offset) {
                targetTag = tag;
                item.setDefaultScreenIcon(true);
            }
            // Example with 4 screens: slots 0-3 are state 0 with thumbnails, slot 4 is state 1
            // with the add icon, and slots 5-8 are state 2 blanks.
            if (i < screenCount) {
                lp.state = 0;
                item.setBackgroundResource(R.drawable.home_preview_normal_background);
                CellLayout cell = (CellLayout) workspace.getChildAt(i);
                // A screen with no children gets no bitmap, which leaves the preview image empty.
                if (cell != null && cell.getChildCount() != 0) {
                    contentWidth = cellWidth;
                    contentHeight = cellHeight;
                    bitmap = Bitmap.createBitmap(contentWidth, contentHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    int w = (int) (cell.getWidth() * scale);
                    int xy[] = new int[2];
                    cell.getLocationOnScreen(xy);
                    // The cell's on-screen top, measured below the status bar, is scaled by the
                    // translate so that its offset inside the screen is kept in the thumbnail.
                    int top = xy[1] - host.getStatusBarHeight();
                    canvas.save();
                    // Centres the scaled screen width horizontally inside the cell. Example:
                    // cellWidth 300 and w 290 give a 5 px shift.
                    canvas.translate((contentWidth - w) / 2.0f, top * scale);
                    canvas.scale(scale, scale);
                    cell.dispatchDraw(canvas);
                    canvas.restore();
                } else {
                    bitmap = null;
                }
                item.setPreviewBitmap(bitmap);
                // The current screen's thumbnail replaces the normal background set above with the
                // blue one.
                if (currentCellOffset == i) {
                    item.setBackgroundResource(R.drawable.home_preview_none_background_blue);
                }
            } else if (i == screenCount) {
                item.setBackgroundResource(R.drawable.home_preview_none_background);
                item.setAddIcon();
                lp.state = 1;
            } else {
                lp.state = 2;
            }
            // Only real screens show the bottom image, which is used to pick the default screen.
            item.setBottomVisible(lp.state == 0);
            item.setListener(this);
            addView(item, lp);
        }
        workspace.setPreview(this);
        requestLayout();
    }

    @Override
    public final void onItemClick(View item) {
        final ViewGroup.LayoutParams lp = item.getLayoutParams();
        if (lp instanceof PreviewLayoutParams) {
            PreviewLayoutParams pp = (PreviewLayoutParams) lp;
            int index = ((PreviewTag) item.getTag()).index;
            switch (pp.state) {
            case 0:
                openHome(((PreviewTag) item.getTag()).index);
                break;
            case 1:
                host.getWorkspace().appendScreen();
                PreviewItem pi = (PreviewItem) item;
                pi.setPreviewBitmap(null);
                pi.setBackgroundResource(R.drawable.home_preview_normal_background);
                pi.setBottomVisible(true);
                pp.state = 0;
                // Slot 8 is the last of the nine, so there is no following slot to promote.
                if (index < 8) {
                    pi = (PreviewItem) getChildAt(index + 1);
                    ((PreviewLayoutParams) pi.getLayoutParams()).state = 1;
                    pi.setAddIcon();
                    pi.setBackgroundResource(R.drawable.home_preview_none_background);
                }
                break;
            }
        }
    }

    @Override
    public final boolean onItemLongClick(View item) {
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        if (lp instanceof PreviewLayoutParams)
            switch (((PreviewLayoutParams) lp).state) {
            case 0:
                draggedView = item;
                draggedIndex = ((PreviewTag) item.getTag()).index;
                boolean hasRoomAt = host.hasRoomAt(((PreviewTag) item.getTag()).index);
                setItemsVisible(true);
                dragController.startDrag(item, this, item.getTag(), 0,
                        host.getStatusBarHeight(), hasRoomAt);
                return true;
            }
        return false;
    }

    @Override
    public final void onPageSelected(int index) {
        int max = LauncherSettings.isConfigured ? LauncherSettings.maxScreens : LauncherSettings.screenCount;
        LauncherSettings.updateScreenConfig(max, index, mContext);
        int count = LauncherSettings.isConfigured ? LauncherSettings.maxScreens : LauncherSettings.screenCount;
        for (int i = 0; i < count; i++) {
            PreviewItem item = (PreviewItem) getChildAt(i);
            PreviewTag tag = (PreviewTag) item.getTag();
            int offset = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
            boolean isDefault = tag.index == offset;
            if (isDefault) {
                targetTag = tag;
            }
            item.setDefaultScreenIcon(isDefault);
        }
    }

    @Override
    public final void onDragEnter(DragSource source, int x, int y,
                                  DragController2 view, Object dragInfo) {
    }

    @Override
    public final void onDragOver(DragSource source, int x, int y,
                                 int xOffset, int yOffset, DragController2 view, Object dragInfo) {
        if (draggedView != null) {
            for (int i = 0; i < cellOrigins.length; i++) {
                int[] origin = cellOrigins[i];
                if (new Rect(origin[0], origin[1], origin[0] + cellWidth, origin[1] + cellHeight).contains(x, y)) {
                    int last;
                    if (LauncherSettings.isConfigured) {
                        last = LauncherSettings.maxScreens;
                    } else {
                        last = LauncherSettings.screenCount;
                    }
                    last--;
                    int target = Math.min(i, last);
                    if (target != draggedIndex) {
                        // While a shift is in flight, the hover is ignored; a later onDragOver
                        // call tries again once the shift has finished.
                        if (shiftAnimator != null && (shiftAnimator.isRunning() || shiftAnimator.isStarted())) {
                            return;
                        }
                        shiftItems(draggedIndex, target);
                        draggedIndex = target;
                        if (shiftAnimator != null) {
                            shiftAnimator.cancel();
                        }
                        shiftAnimator = new FloatAnimator();
                        shiftAnimator.setFloatValues(new float[] { 0.0f, 1.0f });
                        shiftAnimator.setDuration(200L);
                        // Interpolate the shifted items from their home cells to their target cells
                        shiftAnimator.addUpdateListener(new FloatAnimator.UpdateListener() {
                            @Override
                            public final void onAnimationUpdate(FloatAnimator animator) {
                                float progress = (Float) animator.getAnimatedValue();
                                for (View v : animatingViews) {
                                    PreviewLayoutParams pp = (PreviewLayoutParams) v.getLayoutParams();
                                    // Example: homeX 10, targetX 366 and progress 0.5 give animX =
                                    // 10 + 356*0.5 = 188.
                                    pp.animX = (int) (pp.homeX + (pp.targetX - pp.homeX) * progress);
                                    pp.animY = (int) (pp.homeY + (pp.targetY - pp.homeY) * progress);
                                }
                                requestLayout();
                            }
                        });
                        // The shift is committed both when the animator ends and when it is
                        // cancelled, so positions and tag indexes settle even if the shift is cut
                        // short.
                        shiftAnimator.addListener(new AnimationListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(BaseAnimator animator) {
                                applyPendingShift();
                            }

                            @Override
                            public final void onAnimationCancel() {
                                applyPendingShift();
                            }
                        });
                        shiftAnimator.start();
                    }
                }
            }
        }
    }

    /**
     * Moving forward, slots from+1..to each step back one cell (side -1). Moving backward, slots
     * to..from-1 each step forward one (side +1). Example: from 1 to 3 sends slots 2 and 3 to
     * origins 1 and 2. The dragged thumbnail itself is placed later by applyPendingShift.
     */
    private void shiftItems(int from, int to) {
        boolean isForward = to > from;
        int side = isForward ? -1 : 1;
        int i0, count;
        if (isForward) {
            i0 = from + 1;
            count = to + 1;
        } else {
            i0 = to;
            count = from;
        }
        for (int i = i0; i < count; i++) {
            View child = null;
            // Children are found by tag index, not by child position, because child order never
            // changes while tag indexes do after each shift.
            for (int j = 0; j < getChildCount(); j++) {
                View candidate = getChildAt(j);
                if (((PreviewTag) candidate.getTag()).index == i) {
                    child = candidate;
                    break;
                }
            }
            if (child != null) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                PreviewLayoutParams pp = (PreviewLayoutParams) lp;
                int[] xy = cellOrigins[i + side];
                pp.targetX = xy[0];
                pp.targetY = xy[1];
                pp.moving = true;
                pp.shiftDirection = side;
                animatingViews.add(child);
            }
        }
    }

    @Override
    public final void onDragExit(DragSource source, int x, int y,
                                 DragController2 view, Object dragInfo) {
    }

    @Override
    public final void onDrop(DragSource source, int x, int y, int xOffset,
                             int yOffset, DragController2 view, Object dragInfo) {
        DebugLog.log("Preview", "onDrop " + source.getClass().getSimpleName());
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
        }
        if (draggedView != null) {
            int[] pos = new int[2];
            // Negative, so adding it lifts the position into the drag layer's coordinates above
            // the status bar.
            int statusBarHeight = -host.getStatusBarHeight();
            PreviewTag tag = (PreviewTag) draggedView.getTag();
            PreviewLayoutParams pp = (PreviewLayoutParams) draggedView.getLayoutParams();
            pos[0] = pp.homeX;
            pos[1] = pp.homeY + statusBarHeight;
            // Centres the drag view on the cell. Example: a 340 px tall view over a 300 px cell
            // moves up 20 px.
            pos[1] -= (view.getMeasuredHeight() - cellHeight) / 2;
            pos[0] -= (view.getMeasuredWidth() - cellWidth) / 2;
            host.getDragLayer().animateViewIntoPosition(view, draggedView, pos, 1.0F, statusBarHeight);
            int offset = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
            int defaultScreen = offset;
            if (targetTag != null) {
                defaultScreen = targetTag.index;
            }
            Workspace workspace = host.getWorkspace();
            workspace.moveScreen(tag.previousIndex, tag.index, defaultScreen);
        }
        setItemsVisible(false);
        // Makes the current slots the baseline, so the next drag's previousIndex matches the
        // workspace order after the move.
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            PreviewTag tag = (PreviewTag) item.getTag();
            tag.previousIndex = tag.index;
        }
    }

    /**
     * Only non-screen slots (state 1 and 2) change. true makes them INVISIBLE, which keeps their
     * layout space; false shows them again.
     */
    private void setItemsVisible(boolean gone) {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            if (((PreviewLayoutParams) item.getLayoutParams()).state != 0) {
                item.setVisibility(gone ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Each enable raises the top margin by the status bar height and each disable lowers it by the
     * same amount, so the margin returns to its start only when calls alternate. The preview
     * background moves between this view and the drag layer.
     */
    public final void setPreviewMode(boolean enable) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int top = lp.topMargin;
        if (enable) {
            top -= host.getStatusBarHeight();
            setBackgroundResource(R.color.preview_bg);
            host.getDragLayer().setBackgroundResource(R.color.transparent);
        } else {
            top += host.getStatusBarHeight();
            setBackgroundResource(R.color.transparent);
            host.getDragLayer().setBackgroundResource(R.color.preview_bg);
        }
        lp.setMargins(lp.leftMargin, top, lp.rightMargin, lp.bottomMargin);
        setLayoutParams(lp);
    }

    /**
     * Turns each moving thumbnail's target into its home and adds its shiftDirection to its tag
     * index, then places the dragged thumbnail at draggedIndex. Once animatingViews is cleared, a
     * repeated call only re-places the dragged view.
     */
    final void applyPendingShift() {
        for (View v : animatingViews) {
            PreviewTag itemTag = (PreviewTag) v.getTag();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            PreviewLayoutParams pp = (PreviewLayoutParams) lp;
            pp.moving = false;
            pp.homeX = pp.targetX;
            pp.homeY = pp.targetY;
            itemTag.index += pp.shiftDirection;
        }
        if (draggedView != null) {
            PreviewTag itemTag = (PreviewTag) draggedView.getTag();
            ViewGroup.LayoutParams lp = draggedView.getLayoutParams();
            PreviewLayoutParams pp = (PreviewLayoutParams) lp;
            int[] xy = cellOrigins[draggedIndex];
            pp.moving = false;
            pp.homeX = xy[0];
            pp.homeY = xy[1];
            itemTag.index = draggedIndex;
        }
        animatingViews.clear();
    }

    @Override
    public final void onDragStart(DragSource source, Object dragInfo) {
    }

    @Override
    public final boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragController2 dragView, Object dragInfo) {
        return source == this;
    }

    @Override
    public final void onDragViewChanged(View sender, boolean success) {
        setItemsVisible(false);
        if (!success) {
            draggedView.setVisibility(View.VISIBLE);
            if (shiftAnimator != null) {
                shiftAnimator.cancel();
            }
            commitMove();
            for (int i = 0; i < getChildCount(); i++) {
                View item = getChildAt(i);
                PreviewTag tag = (PreviewTag) item.getTag();
                tag.previousIndex = tag.index;
            }
        } else {
            applyPendingShift();
            requestLayout();
        }
    }

    @Override
    public final boolean canFlingToDelete() {
        return false;
    }

    @Override
    public final boolean supportsDragAnimation() {
        return false;
    }

    @Override
    public void removeAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            PreviewItem item = (PreviewItem) getChildAt(i);
            item.setListener(null);
        }
        super.removeAllViews();
    }

    @Override
    public final boolean isDropEnabled() {
        return true;
    }

    /**
     * Must run before show, populate or any drag, because those use host and dragController. It
     * also registers this view as a drop target.
     */
    public final void attachHost(LauncherUiController host) {
        this.host = host;
        this.dragController = host.getDragController();
        dragController.addDropTarget((DropTarget2) this);
    }

    /**
     * Passes the same move to the workspace as onDrop, without the drop animation. It does nothing
     * when no thumbnail is being dragged.
     */
    public final void commitMove() {
        if (draggedView != null) {
            PreviewTag itemTag = (PreviewTag) draggedView.getTag();
            int offset = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
            int defaultScreen = offset;
            if (targetTag != null) {
                defaultScreen = targetTag.index;
            }
            Workspace workspace = host.getWorkspace();
            workspace.moveScreen(itemTag.previousIndex, itemTag.index, defaultScreen);
        }
    }

    @Override
    public final void show(boolean isAnimated, Object data) {
        Workspace workspace = host.getWorkspace();
        int w = workspace.getMeasuredWidth();
        int h = workspace.getMeasuredHeight();
        if (cellWidth == 0 || cellHeight == 0) {
            cellWidth = (w - paddingLeft * 2 - gapX * 2) / 3;
            cellHeight = (h - paddingTop - paddingBottom - gapY * 2) / 3;
            for (int i = 0; i < cellOrigins.length; i++) {
                int[] position = cellOrigins[i];
                position[0] = paddingLeft + (i % 3) * (gapX + cellWidth);
                position[1] = paddingTop + (i / 3) * (gapY + cellHeight);
            }
        }
        populate(workspace);
        // The zoom starts at 1/scale, where the current thumbnail is about full-screen size, and
        // shrinks to 1. Example: scale 0.27 starts at about 3.7.
        float fromXY = 1f / scale;
        // Slot i holds screen i, so the pivot is the current screen's thumbnail.
        int index = workspace.getCurrentScreen();
        float[] pivotXY = new float[2];
        View view = getChildAt(index);
        int nx = index % 3;
        int ny = index / 3;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof PreviewLayoutParams) {
                PreviewLayoutParams pp = (PreviewLayoutParams) lp;
                pivotXY[0] = pp.homeX + cellWidth * cellFractions[nx] + pivotFractionsX[nx] * paddingLeft;
                pivotXY[1] = pp.homeY + cellHeight * cellFractions[ny] + paddingFractions[ny] * paddingTop;
            }
        }
        // Uses a property animator on newer platforms and a view ScaleAnimation otherwise. Both
        // run for 300 ms with the same interpolator around the same pivot.
        if (LauncherApplication.isIceCreamSandwichOrLater()) {
            setPivotX(pivotXY[0]);
            setPivotY(pivotXY[1]);

            PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat(
                    "scaleX", fromXY, 1.0f);
            PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat(
                    "scaleY", fromXY, 1.0f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                    this, p1, p2);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator(1.8f));
            animator.start();
        } else {
            ScaleAnimation a = new ScaleAnimation(fromXY, 1.0f, fromXY,
                    1.0f, pivotXY[0], pivotXY[1]);
            a.setDuration(300);
            a.setInterpolator(new DecelerateInterpolator(1.8f));
            startAnimation(a);
        }
        // Marks the workspace as zoomed out into the preview; hide() sets both flags the other
        // way.
        workspace.zoomStarted = false;
        workspace.zooming = true;
        setVisibility(VISIBLE);
    }

    @Override
    public final void hide(boolean isAnimated) {
        Workspace workspace = host.getWorkspace();
        removeAllViews();
        clearPreviewState();
        workspace.zoomStarted = true;
        workspace.zooming = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        setVisibility(GONE);
    }

    /**
     * Drops the drag and tag state of the current thumbnails; the workspace calls it before it
     * removes a screen and repopulates the preview.
     */
    public final void clearPreviewState() {
        currentTag = null;
        targetTag = null;
        draggedView = null;
        animatingViews.clear();
    }

    @Override
    public final boolean isVisibleToUser() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public final int getViewId() {
        return R.id.preview;
    }

    @Override
    public final void onBackPressed() {
        Workspace workspace = host.getWorkspace();
        int index = workspace.getCurrentScreen();
        openHome(index);
    }

    @Override
    public final void handleBackPress(boolean isAnimated) {
        int offset = LauncherSettings.isConfigured ? LauncherSettings.currentCellOffset : LauncherSettings.currentScreen;
        openHome(offset);
    }

    /**
     * index must be 0..8, since cellOrigins has nine entries. The slot bounds and index go to the
     * host as a highlight event when home is shown.
     */
    private void openHome(int index) {
        HighlightEvent data = new HighlightEvent();
        data.animated = true;
        ItemLayoutRect rect = new ItemLayoutRect();
        int[] pos = cellOrigins[index];
        rect.bounds = new RectF(pos[0], pos[1], pos[0] + cellWidth,
                pos[1] + cellHeight);
        rect.span = index;
        data.extra = rect;
        host.showView(R.id.home, data);
    }

    @Override
    public final void onScrollFinished() {
        DebugLog.log("Preview", "onWorkspaceChanged");
    }

    @Override
    public final void removeItem(ItemContainer item) {
    }
}
