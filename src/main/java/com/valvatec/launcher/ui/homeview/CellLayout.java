package com.valvatec.launcher.ui.homeview;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.common.BubbleTextView;
import com.valvatec.launcher.ui.dragdrop.DragController2;
import com.valvatec.launcher.ui.dragdrop.DragLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One page of the workspace: a grid of LauncherSettings.workspaceColumns x workspaceRows cells
 * whose children are placed by their LayoutParams cell and span. While a drag hovers over the
 * page it shows the cell backgrounds, the outline where the item would land, moves items aside
 * to make room (temporary cells, kept or reverted on drop), marks an item as folder target, and
 * animates the dropped item into its cell.
 */
public class CellLayout extends ViewGroup {

    /**
     * Milliseconds for items sliding aside.
     */
    private static final int REORDER_DURATION = 150;
    /**
     * Must equal DragLayer's drop flight time, so the delayed widget placement runs as the flight
     * lands.
     */
    private static final int DROP_DURATION = 250;

    /**
     * Preferred cell size from the attributes. onMeasure shrinks it into actualCellWidth/Height
     * when the page is too small.
     */
    private final int cellWidth;
    private final int cellHeight;
    private int countX;
    private int countY;
    /**
     * The getters fall back to the preferred size while these are 0, as before the first measure.
     */
    private int actualCellWidth;
    private int actualCellHeight;
    private int widthGap;
    private int heightGap;

    /** The page is the drop target of the running drag: cell backgrounds are drawn. */
    public boolean highlightActive;

    private View pendingView;
    private View folderTargetView;
    private Object pendingDrop;

    private Bitmap outlineBitmap;
    private View outlineView;
    /**
     * -1 means no outline is drawn.
     */
    private int outlineCellX = -1;
    private int outlineCellY = -1;
    private int outlineSpanX;
    private int outlineSpanY;

    /**
     * Only applyRotation copies this into drawnRotationProgress, which is the value dispatchDraw
     * uses.
     */
    private float rotationProgress;
    private boolean rotationLeftEdge;
    private float drawnRotationProgress;

    /**
     * Uptime in ms until which a reorder or drop animation runs; see isAnimating.
     */
    private long animatingUntil;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glowPaint = new Paint();
    private final RectF tmpRect = new RectF();
    private final Rect hitRect = new Rect();
    private final int[] tmpXY = new int[2];

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
        Resources res = context.getResources();
        cellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth,
                res.getDimensionPixelSize(R.dimen.workspace_cell_width));
        cellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight,
                res.getDimensionPixelSize(R.dimen.workspace_cell_height));
        int longStart = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
        int longEnd = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
        int shortStart = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
        int shortEnd = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
        a.recycle();
        // Portrait pages: the long axis is vertical.
        setPadding(shortStart, longStart, shortEnd, longEnd);
        setWillNotDraw(false);
        setup();
    }

    /**
     * Takes the grid size from the current settings.
     */
    public final void setup() {
        // At least one column and one row, so the occupancy grid and the cell maths never see
        // zero.
        countX = Math.max(1, LauncherSettings.workspaceColumns);
        countY = Math.max(1, LauncherSettings.workspaceRows);
        requestLayout();
    }

    // ============ metrics ============

    public final int getCellWidth() {
        return actualCellWidth > 0 ? actualCellWidth : cellWidth;
    }

    public final int getCellHeight() {
        return actualCellHeight > 0 ? actualCellHeight : cellHeight;
    }

    public final int getWidthGap() {
        return widthGap;
    }

    public final int getHeightGap() {
        return heightGap;
    }

    /**
     * Cells a widget of w x h pixels needs, each at least 1 and at most the grid size.
     */
    public static int[] rectToCells(Resources resources, int width, int height) {
        int cellW = resources.getDimensionPixelSize(R.dimen.workspace_cell_width);
        int cellH = resources.getDimensionPixelSize(R.dimen.workspace_cell_height);
        int spanX = (int) Math.ceil(width / (float) cellW);
        int spanY = (int) Math.ceil(height / (float) cellH);
        // Rounded up, then clamped to the grid. Example: 250 x 100 px with 80 px cells gives 4 x
        // 2. This uses the dimension resources, not a page's measured cell size.
        spanX = Math.max(1, Math.min(spanX, Math.max(1, LauncherSettings.workspaceColumns)));
        spanY = Math.max(1, Math.min(spanY, Math.max(1, LauncherSettings.workspaceRows)));
        return new int[] { spanX, spanY };
    }

    /**
     * The rectangle of an area of cells, in this page's coordinates.
     */
    public final void getCellRect(int cellX, int cellY, int spanX, int spanY, RectF out) {
        int w = getCellWidth();
        int h = getCellHeight();
        // Example: with 10 px padding, 80 px cells and an 8 px gap, cell 2 starts at 10 + 2 * 88 =
        // 186, and a span of 2 is 2 * 80 + 8 = 168 wide.
        float left = getPaddingLeft() + cellX * (w + widthGap);
        float top = getPaddingTop() + cellY * (h + heightGap);
        out.set(left, top, left + spanX * w + (spanX - 1) * widthGap,
                top + spanY * h + (spanY - 1) * heightGap);
    }

    /**
     * Distance from a point to the centre of a cell.
     */
    public final float getDistanceTo(float x, float y, int[] cell) {
        getCellRect(cell[0], cell[1], 1, 1, tmpRect);
        float dx = x - tmpRect.centerX();
        float dy = y - tmpRect.centerY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ============ measure and layout ============

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availW = width - getPaddingLeft() - getPaddingRight();
        int availH = height - getPaddingTop() - getPaddingBottom();
        actualCellWidth = cellWidth;
        actualCellHeight = cellHeight;
        // Cells keep their size and the space left over is shared out between them; a page too
        // small for the cells gets smaller cells and no gaps.
        if (countX * cellWidth > availW) {
            actualCellWidth = Math.max(0, availW / countX);
            widthGap = 0;
        } else {
            // Example: 4 columns of 80 px in 350 free px leave 30 px, so the gap is 10. In 300 px
            // the cells shrink to 75 with no gap.
            widthGap = countX > 1 ? (availW - countX * cellWidth) / (countX - 1) : 0;
        }
        if (countY * cellHeight > availH) {
            actualCellHeight = Math.max(0, availH / countY);
            heightGap = 0;
        } else {
            heightGap = countY > 1 ? (availH - countY * cellHeight) / (countY - 1) : 0;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Sizes come from the cell metrics just computed, so each child is measured to its
            // span.
            lp.setup(this);
            // Clamped at 0 because margins wider than the span would give a negative size.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, lp.width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, lp.height), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the temporary cell while useTmpCoords is set, so items moved aside are placed
            // there.
            lp.setup(this);
            int left = lp.x + lp.leftMargin;
            int top = lp.y + lp.topMargin;
            child.layout(left, top, left + lp.width, top + lp.height);
            if (lp.dropped) {
                // Cleared first so each drop is reported only once, at the first layout after it.
                lp.dropped = false;
                // Live wallpapers hear where an item landed.
                getLocationOnScreen(tmpXY);
                // The point is the centre of the item in screen coordinates.
                WallpaperManager.getInstance(getContext()).sendWallpaperCommand(getWindowToken(),
                        WallpaperManager.COMMAND_DROP, tmpXY[0] + left + lp.width / 2,
                        tmpXY[1] + top + lp.height / 2, 0, null);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children must carry this class's LayoutParams; addView converts any other params through
        // generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // The default is one cell at (0, 0).
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    // ============ touch ============

    /**
     * Every touch-down records the item under the finger (or none) in this page's tag, so a long
     * press on the page knows what to drag; the workspace fills in the page when the drag starts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            DragItemInfo info = new DragItemInfo();
            // The scroll is added so the point is in the same coordinates as the hit rects.
            int x = (int) ev.getX() + getScrollX();
            int y = (int) ev.getY() + getScrollY();
            // Walks from the last child, which is drawn on top, so the top-most item under the
            // finger wins.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE) {
                    child.getHitRect(hitRect);
                    if (hitRect.contains(x, y)) {
                        info.view = child;
                        break;
                    }
                }
            }
            // Replaced on every down, so an empty spot leaves view null rather than an item from
            // an earlier touch.
            setTag(info);
        }
        // Never intercepts; the touch still goes on to the children.
        return false;
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child runs its own long-press timer, so each one is cancelled.
            getChildAt(i).cancelLongPress();
        }
    }

    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    @Override
    public void setChildrenDrawingCacheEnabled(boolean enabled) {
        super.setChildrenDrawingCacheEnabled(enabled);
    }

    // ============ occupancy ============

    /**
     * Whether the child holds its cells: not the ignored view, not the item in the air, not gone.
     */
    private boolean takesCells(View child, View ignore) {
        // The dragged item (pendingView) leaves its cells free, so it can be dropped back on or
        // near them.
        return child != ignore && child != pendingView && child.getVisibility() != GONE;
    }

    private boolean[][] buildOccupied(View ignore, List<View> skip) {
        // Indexed [x][y].
        boolean[][] occupied = new boolean[countX][countY];
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Skipped views are left out, so their cells count as free while they are pushed
            // aside.
            if (!takesCells(child, ignore) || (skip != null && skip.contains(child))) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            mark(occupied, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan);
        }
        return occupied;
    }

    private void mark(boolean[][] occupied, int cellX, int cellY, int spanX, int spanY) {
        // Cells outside the grid are left out, so an item stored past the edge marks only the part
        // inside.
        for (int x = Math.max(0, cellX); x < Math.min(countX, cellX + spanX); x++) {
            for (int y = Math.max(0, cellY); y < Math.min(countY, cellY + spanY); y++) {
                occupied[x][y] = true;
            }
        }
    }

    private boolean isFree(boolean[][] occupied, int cellX, int cellY, int spanX, int spanY) {
        // An area that reaches past the grid is never free.
        if (cellX < 0 || cellY < 0 || cellX + spanX > countX || cellY + spanY > countY) {
            return false;
        }
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (occupied[x][y]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The view whose (stored) cells include the given cell, or null.
     */
    public final View getViewAtCell(int cellX, int cellY) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Checks stored cells, not temporary ones; hidden and pending views count too.
            if (cellX >= lp.cellX && cellX < lp.cellX + lp.cellHSpan && cellY >= lp.cellY
                    && cellY < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    private List<View> viewsIntersecting(int cellX, int cellY, int spanX, int spanY, View ignore) {
        List<View> views = new ArrayList<View>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!takesCells(child, ignore)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Rectangles overlap on their stored cells.
            if (lp.cellX < cellX + spanX && cellX < lp.cellX + lp.cellHSpan
                    && lp.cellY < cellY + spanY && cellY < lp.cellY + lp.cellVSpan) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * The area of the given span (inside the grid) whose centre is nearest to the point, taken
     * or not.
     */
    public final int[] findNearestArea(int pixelX, int pixelY, int spanX, int spanY, int[] result) {
        return nearestArea(pixelX, pixelY, spanX, spanY, null, result);
    }

    private int[] nearestArea(int pixelX, int pixelY, int spanX, int spanY, boolean[][] occupied,
            int[] result) {
        if (result == null) {
            result = new int[2];
        }
        result[0] = -1;
        result[1] = -1;
        // A span larger than the grid is cut down to it, so an area is still found.
        spanX = Math.min(spanX, countX);
        spanY = Math.min(spanY, countY);
        double best = Double.MAX_VALUE;
        // Row by row. Only a strictly smaller distance replaces the best, so on a tie the
        // top-most, then left-most, area wins.
        for (int y = 0; y <= countY - spanY; y++) {
            for (int x = 0; x <= countX - spanX; x++) {
                if (occupied != null && !isFree(occupied, x, y, spanX, spanY)) {
                    continue;
                }
                getCellRect(x, y, spanX, spanY, tmpRect);
                double dx = tmpRect.centerX() - pixelX;
                double dy = tmpRect.centerY() - pixelY;
                // The squared distance is enough for comparing.
                double distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    result[0] = x;
                    result[1] = y;
                }
            }
        }
        return result;
    }

    /**
     * Whether the area nearest to the point is taken by another item; result gets that area.
     */
    public final boolean canPlaceAt(int pixelX, int pixelY, int spanX, int spanY, View ignore, int[] result) {
        int[] cell = findNearestArea(pixelX, pixelY, spanX, spanY, result);
        // Also false when no area was found (cell -1).
        return cell[0] >= 0 && !viewsIntersecting(cell[0], cell[1], spanX, spanY, ignore).isEmpty();
    }

    /**
     * How many free cells a view could grow by to the left, top, right and bottom.
     */
    public final void computeCellBounds(View view, int[] bounds) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // The view itself is left out, so its own cells count as free.
        boolean[][] occupied = buildOccupied(view, null);
        int left = 0;
        // Each step tests the whole next column to the left, at the view's full height. Example:
        // two free columns on the left give 2.
        while (isFree(occupied, lp.cellX - left - 1, lp.cellY, 1, lp.cellVSpan)) {
            left++;
        }
        int top = 0;
        while (isFree(occupied, lp.cellX, lp.cellY - top - 1, lp.cellHSpan, 1)) {
            top++;
        }
        int right = 0;
        while (isFree(occupied, lp.cellX + lp.cellHSpan + right, lp.cellY, 1, lp.cellVSpan)) {
            right++;
        }
        int bottom = 0;
        while (isFree(occupied, lp.cellX, lp.cellY + lp.cellVSpan + bottom, lp.cellHSpan, 1)) {
            bottom++;
        }
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }

    public final void beginResize(View view) {
        // Hides the drag highlights while a widget is resized.
        clearHighlight();
    }

    public final void endResize(View view) {
        // The resized span takes effect at the next layout.
        requestLayout();
        invalidate();
    }

    // ============ reorder ============

    /**
     * Where a dragged area would go: its cell, and the new cells of the items it pushes aside.
     */
    private static final class Solution {
        int cellX;
        int cellY;
        final HashMap<View, int[]> moves = new HashMap<View, int[]>();
    }

    private Solution solve(int pixelX, int pixelY, int spanX, int spanY, View ignore) {
        // An area larger than the grid cannot be placed at all.
        if (spanX > countX || spanY > countY) {
            return null;
        }
        // The nearest area, taken or not; the items in it are pushed away.
        int[] target = findNearestArea(pixelX, pixelY, spanX, spanY, null);
        if (target[0] < 0) {
            return null;
        }
        Solution solution = new Solution();
        solution.cellX = target[0];
        solution.cellY = target[1];
        List<View> hits = viewsIntersecting(target[0], target[1], spanX, spanY, ignore);
        if (hits.isEmpty()) {
            return solution;
        }
        // Push the items in the way to the free places nearest to where they are, biggest first.
        boolean[][] occupied = buildOccupied(ignore, hits);
        // The dragged area is reserved first, so no pushed item is moved into it.
        mark(occupied, target[0], target[1], spanX, spanY);
        Collections.sort(hits, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                LayoutParams la = (LayoutParams) a.getLayoutParams();
                LayoutParams lb = (LayoutParams) b.getLayoutParams();
                // Largest cell count first, so big items look for room while there is the most of
                // it.
                return lb.cellHSpan * lb.cellVSpan - la.cellHSpan * la.cellVSpan;
            }
        });
        boolean pushed = true;
        for (View view : hits) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // Distance is measured from the item's stored cell.
            int[] cell = nearestFreeCell(occupied, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan);
            if (cell == null) {
                // All or nothing: one item without room cancels the whole push.
                pushed = false;
                break;
            }
            // Marked at once so the next item cannot take the same cells.
            mark(occupied, cell[0], cell[1], lp.cellHSpan, lp.cellVSpan);
            solution.moves.put(view, cell);
        }
        if (pushed) {
            return solution;
        }
        // Nothing can be pushed far enough: the nearest free area instead, moving nothing.
        int[] vacant = nearestArea(pixelX, pixelY, spanX, spanY, buildOccupied(ignore, null), null);
        // No free area of this span on the page.
        if (vacant[0] < 0) {
            return null;
        }
        Solution plain = new Solution();
        plain.cellX = vacant[0];
        plain.cellY = vacant[1];
        return plain;
    }

    private int[] nearestFreeCell(boolean[][] occupied, int fromX, int fromY, int spanX, int spanY) {
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int y = 0; y <= countY - spanY; y++) {
            for (int x = 0; x <= countX - spanX; x++) {
                if (isFree(occupied, x, y, spanX, spanY)) {
                    // Squared cell distance. Ties go to the first free area found, top rows first.
                    int distance = (x - fromX) * (x - fromX) + (y - fromY) * (y - fromY);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new int[] { x, y };
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the cell for a dragged area near the point. mode 0: while hovering, items in the way
     * move aside for now; 1 (item moved on the workspace) and 2 (item from elsewhere): on drop,
     * the moves are kept and saved; 3: only tells whether there is room. Gives [-1, -1] when
     * there is none.
     */
    public final int[] findDropCell(int pixelX, int pixelY, int minSpanX, int minSpanY, int spanX,
            int spanY, View ignore, int[] result, int[] resultSpan, int mode) {
        if (result == null) {
            result = new int[2];
        }
        Solution solution = solve(pixelX, pixelY, spanX, spanY, ignore);
        if (solution == null) {
            result[0] = -1;
            result[1] = -1;
            if (resultSpan != null) {
                resultSpan[0] = -1;
                resultSpan[1] = -1;
            }
            return result;
        }
        result[0] = solution.cellX;
        result[1] = solution.cellY;
        if (resultSpan != null) {
            resultSpan[0] = spanX;
            resultSpan[1] = spanY;
        }
        // Mode 3, like any other value, only finds the cell and moves nothing.
        if (mode == 0 || mode == 1 || mode == 2) {
            // Must run before commitTemporary, which reads the temporary cells this sets.
            applyTemporary(solution, ignore);
            if (mode != 0) {
                commitTemporary();
            }
        }
        return result;
    }

    private void applyTemporary(Solution solution, View ignore) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!takesCells(child, ignore)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int[] move = solution.moves.get(child);
            // Items not pushed go back to their stored cell, undoing a move from an earlier hover.
            int toX = move != null ? move[0] : lp.cellX;
            int toY = move != null ? move[1] : lp.cellY;
            // Where the child is shown now: its temporary cell if it has one.
            int fromX = lp.useTmpCoords ? lp.tmpCellX : lp.cellX;
            int fromY = lp.useTmpCoords ? lp.tmpCellY : lp.cellY;
            if (toX != fromX || toY != fromY) {
                animateChildTo(child, toX, toY, lp.cellHSpan, lp.cellVSpan);
            }
            lp.tmpCellX = toX;
            lp.tmpCellY = toY;
            // useTmpCoords stays true only for pushed items.
            lp.useTmpCoords = move != null;
        }
        requestLayout();
    }

    private void commitTemporary() {
        boolean changed = false;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.useTmpCoords) {
                // The stored cells and the item data take the temporary cell; the whole page is
                // saved once below.
                lp.cellX = lp.tmpCellX;
                lp.cellY = lp.tmpCellY;
                lp.useTmpCoords = false;
                Object tag = child.getTag();
                if (tag instanceof WorkspaceItemInfo) {
                    ((WorkspaceItemInfo) tag).cellX = lp.cellX;
                    ((WorkspaceItemInfo) tag).cellY = lp.cellY;
                }
                changed = true;
            }
        }
        // Saved only when something moved.
        if (changed && getParent() instanceof Workspace) {
            ((Workspace) getParent()).saveScreenItems(this);
        }
        requestLayout();
    }

    /**
     * Puts back every item that was moved aside for the hovering drag.
     */
    public final void clearPreview() {
        boolean reverted = false;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.useTmpCoords) {
                if (lp.tmpCellX != lp.cellX || lp.tmpCellY != lp.cellY) {
                    animateChildTo(child, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan);
                }
                lp.useTmpCoords = false;
                // Temporary cells are reset to the stored ones, so a later applyTemporary compares
                // from there.
                lp.tmpCellX = lp.cellX;
                lp.tmpCellY = lp.cellY;
                reverted = true;
            }
        }
        if (reverted) {
            requestLayout();
        }
    }

    /**
     * The child keeps its place on screen for now and slides into the new cell once laid out.
     */
    private void animateChildTo(View child, int cellX, int cellY, int spanX, int spanY) {
        // A child that was never laid out has no place to slide from; it appears in the new cell
        // at the next layout.
        if (child.getWidth() == 0) {
            return;
        }
        getCellRect(cellX, cellY, spanX, spanY, tmpRect);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        float visualX = child.getLeft() + child.getTranslationX();
        float visualY = child.getTop() + child.getTranslationY();
        // A slide still running is stopped, and its current translation becomes the start of the
        // new one.
        child.animate().cancel();
        // The translation cancels the jump to the new cell at layout, then runs to 0. Example: a
        // child at left 100 going to 188 gets -88 and slides right.
        child.setTranslationX(visualX - (tmpRect.left + lp.leftMargin));
        child.setTranslationY(visualY - (tmpRect.top + lp.topMargin));
        child.animate().translationX(0f).translationY(0f).setDuration(REORDER_DURATION).start();
        // Each call pushes the end time forward; isAnimating answers from the latest one.
        animatingUntil = SystemClock.uptimeMillis() + REORDER_DURATION;
    }

    public final boolean isAnimating() {
        return SystemClock.uptimeMillis() < animatingUntil;
    }

    // ============ drag feedback ============

    public final void onDragEnter() {
        setHighlighted(true);
    }

    public final void onDragLeave() {
        clearHighlight();
        outlineBitmap = null;
        outlineView = null;
        resetPreview();
    }

    public final void setHighlighted(boolean highlighted) {
        highlightActive = highlighted;
        invalidate();
    }

    /**
     * The item being dragged out of this workspace; it takes no cells while it is in the air.
     */
    public final void setPendingView(View view) {
        // Until clearDragState clears it, this view takes no cells in occupancy or in reordering.
        pendingView = view;
    }

    /**
     * A drag starts from this page with one of its items.
     */
    public final void markDragSource(View view) {
        pendingView = view;
        // Items moved aside by an earlier hover go back before the drag begins.
        clearPreview();
    }

    /**
     * Shows the outline of the dragged item in the given area; a negative cell hides it.
     */
    public final void drawPreviewAt(View dragView, Bitmap outline, int pixelX, int pixelY, int cellX,
            int cellY, int spanX, int spanY, int offsetX, Rect dragRect) {
        if (cellX < 0 || cellY < 0 || outline == null) {
            clearHover();
            return;
        }
        outlineBitmap = outline;
        outlineView = dragView;
        outlineCellX = cellX;
        outlineCellY = cellY;
        outlineSpanX = spanX;
        outlineSpanY = spanY;
        invalidate();
    }

    /**
     * Hides the outline and the cell backgrounds.
     */
    public final void clearHighlight() {
        highlightActive = false;
        clearHover();
    }

    /**
     * Hides the outline of the hovering drag.
     */
    public final void clearHover() {
        // Only the cell is reset; the bitmap stays until clearDragState or onDragLeave.
        outlineCellX = -1;
        outlineCellY = -1;
        invalidate();
    }

    /**
     * Ends the drag look of the page: no outline, no pending item.
     */
    public final void clearDragState() {
        outlineBitmap = null;
        outlineView = null;
        pendingView = null;
        clearHover();
    }

    /**
     * The item at the cell lights up as the folder the dragged shortcut would go into.
     */
    public final void markFolderTarget(int cellX, int cellY) {
        View view = getViewAtCell(cellX, cellY);
        // Moving to another item takes the highlight off the old one first.
        if (view != folderTargetView) {
            resetPreview();
        }
        folderTargetView = view;
        // Only a BubbleTextView lights up; any other item is still marked as the target.
        if (view instanceof BubbleTextView) {
            ((BubbleTextView) view).startHighlight();
        }
        invalidate();
    }

    /**
     * Drops the folder target mark.
     */
    public final void resetPreview() {
        if (folderTargetView instanceof BubbleTextView) {
            ((BubbleTextView) folderTargetView).stopHighlight();
        }
        folderTargetView = null;
        invalidate();
    }

    /**
     * On release over a marked folder target, a shortcut goes into that folder (a new folder is
     * made around a plain shortcut) and the page has then handled the drop itself; an item this
     * page is still placing is handled too.
     */
    public final boolean canAcceptItem(Object dragData) {
        // While a drop of this item waits in showDropPreview, it counts as handled.
        if (dragData != null && dragData == pendingDrop) {
            return true;
        }
        View target = folderTargetView;
        // Only a shortcut dropped on another item that is still a child of this page and is not
        // the item being dragged.
        if (target != null && target.getParent() == this && target != pendingView
                && dragData instanceof ShortcutInfo && target.getTag() != dragData
                && getParent() instanceof Workspace) {
            resetPreview();
            ((Workspace) getParent()).mergeIntoFolder(target);
            return true;
        }
        return false;
    }

    // ============ drop ============

    /**
     * Flies the drag view into the cell of a dropped item, which shows when it lands.
     */
    public final void showDropPreview(DragController2 dragView, DragLayer dragLayer, View child,
            int[] cell, int statusBarHeight) {
        // The outline and pending view are cleared even when no cell is given.
        clearDragState();
        if (child == null || cell == null || cell[0] < 0 || cell[1] < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // The child's cell takes effect at the next layout; the flight aims at the cell rect, not
        // at the child.
        requestLayout();
        if (dragView == null || dragLayer == null) {
            child.setVisibility(VISIBLE);
            return;
        }
        // Hidden until the flight lands; DragLayer shows it then.
        child.setVisibility(INVISIBLE);
        getCellRect(cell[0], cell[1], lp.cellHSpan, lp.cellVSpan, tmpRect);
        flyInto(dragView, dragLayer, child, tmpRect, 1.0f, statusBarHeight);
    }

    /**
     * Flies the drag view of a new widget into its area, then has the workspace make the widget
     * there.
     */
    public final void showDropPreview(DragController2 dragView, DragLayer dragLayer, final Object info,
            final int screen, int[] span, int[] cell, int statusBarHeight) {
        clearDragState();
        if (cell == null || cell[0] < 0 || cell[1] < 0) {
            return;
        }
        // Copied, so the caller may reuse cell while the drop is pending.
        final int[] target = new int[] { cell[0], cell[1] };
        // Set before the delay, so canAcceptItem treats this item as handled while it is in
        // flight.
        pendingDrop = info;
        Runnable place = new Runnable() {
            @Override
            public void run() {
                pendingDrop = null;
                if (getParent() instanceof Workspace) {
                    ((Workspace) getParent()).handleDrop(info, screen, target);
                }
            }
        };
        if (dragView == null || dragLayer == null) {
            place.run();
            return;
        }
        getCellRect(target[0], target[1], span[0], span[1], tmpRect);
        float scale = 1.0f;
        if (dragView.getMeasuredWidth() > 0 && dragView.getMeasuredHeight() > 0) {
            // Fits the drag view inside the area and keeps its aspect. Example: 100 x 50 into 200
            // x 200 gives min(2, 4) = 2.
            scale = Math.min(tmpRect.width() / dragView.getMeasuredWidth(),
                    tmpRect.height() / dragView.getMeasuredHeight());
        }
        flyInto(dragView, dragLayer, null, tmpRect, scale, statusBarHeight);
        // Waits for the flight before the workspace makes the widget.
        postDelayed(place, DROP_DURATION);
    }

    /**
     * Puts an item whose drag failed back into its cell, flying the drag view home.
     */
    public final void addDragged(View view, DragController2 dragView, DragLayer dragLayer, int statusBarHeight) {
        if (view == null) {
            return;
        }
        if (view.getParent() == null) {
            // A view with no parent is put back. A view still in another parent stays there and is
            // only shown.
            addView(view);
        }
        // Items moved aside go back before the item's own cell is used.
        clearPreview();
        clearDragState();
        if (dragView == null || dragLayer == null || view.getParent() != this) {
            view.setVisibility(VISIBLE);
            return;
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        view.setVisibility(INVISIBLE);
        getCellRect(lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, tmpRect);
        flyInto(dragView, dragLayer, view, tmpRect, 1.0f, statusBarHeight);
    }

    /**
     * Flies the drag view (at the given scale) to where it covers an area of this page: centred
     * on the icon of an icon view, else on the area; the drag layer sits below the status bar.
     */
    private void flyInto(DragController2 dragView, DragLayer dragLayer, View child, RectF area, float scale,
            int statusBarHeight) {
        int[] pos = new int[2];
        // The page's origin in the layer, without the status bar; pos starts there.
        dragLayer.getLocationInDragLayer(this, pos, 0);
        float width = dragView.getMeasuredWidth() * scale;
        float height = dragView.getMeasuredHeight() * scale;
        float centerY = area.centerY();
        if (child instanceof TextView) {
            Drawable icon = ((TextView) child).getCompoundDrawables()[1];
            if (icon != null) {
                // For an icon-over-text view, the flight centres on the top drawable, not on the
                // whole cell.
                centerY = area.top + child.getPaddingTop() + icon.getIntrinsicHeight() / 2f;
            }
        }
        pos[0] += (int) (area.centerX() - width / 2);
        // Start and end both lose statusBarHeight: here for the end, and through yOffset for the
        // start.
        pos[1] += (int) (centerY - height / 2) - statusBarHeight;
        dragLayer.animateViewIntoPosition(dragView, child, pos, scale, -statusBarHeight);
        // isAnimating stays true for the whole flight.
        animatingUntil = SystemClock.uptimeMillis() + DROP_DURATION;
    }

    // ============ edge effect ============

    /**
     * How far (0..1) the first or last page is pulled past the end.
     */
    public final void setRotationProgress(float progress, boolean leftEdge) {
        rotationProgress = progress;
        rotationLeftEdge = leftEdge;
    }

    /**
     * Shows the pull set by setRotationProgress as a glow on the page's outer edge.
     */
    public final void applyRotation() {
        // Redraws only when the progress changed since the last apply.
        if (drawnRotationProgress != rotationProgress) {
            drawnRotationProgress = rotationProgress;
            invalidate();
        }
    }

    public final void clearTranslation() {
        // Also resets any rotation, and the glow goes with the progress.
        setTranslationX(0f);
        setRotationY(0f);
        rotationProgress = 0f;
        applyRotation();
    }

    // ============ drawing ============

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (highlightActive) {
            // Backgrounds are drawn under the children; the outline bitmap is drawn over them.
            drawCells(canvas, IconRenderer.getCellBackground(getContext()), 0, 0, countX, countY);
        }
        if (outlineCellX >= 0 && outlineCellY >= 0) {
            // End cells are cut to the grid, so a span past the edge draws no extra cells.
            drawCells(canvas, IconRenderer.getCellHighlight(getContext()), outlineCellX, outlineCellY,
                    Math.min(countX, outlineCellX + outlineSpanX), Math.min(countY, outlineCellY + outlineSpanY));
        }
        super.dispatchDraw(canvas);
        if (outlineCellX >= 0 && outlineCellY >= 0 && outlineBitmap != null && !outlineBitmap.isRecycled()) {
            getCellRect(outlineCellX, outlineCellY, outlineSpanX, outlineSpanY, tmpRect);
            float left = tmpRect.centerX() - outlineBitmap.getWidth() / 2f;
            float top;
            if (outlineView instanceof TextView) {
                top = tmpRect.top + outlineView.getPaddingTop();
            } else if (outlineView == null && outlineBitmap.getHeight() < tmpRect.height() / 2) {
                top = tmpRect.top + getResources().getDimensionPixelSize(R.dimen.app_icon_padding_top);
            } else {
                top = tmpRect.centerY() - outlineBitmap.getHeight() / 2f;
            }
            // 160 of 255, so the outline stays see-through.
            paint.setAlpha(160);
            canvas.drawBitmap(outlineBitmap, left, top, paint);
        }
        if (drawnRotationProgress > 0f) {
            int color = getResources().getColor(R.color.pressed_view_color);
            // The colour's own alpha is scaled by the pull, and progress above 1 is capped.
            // Example: alpha 200 at progress 0.5 gives 100.
            int alpha = (int) (Math.min(1f, drawnRotationProgress) * Color.alpha(color));
            // The band is a sixth of the page width.
            DragLayer.drawEdgeBand(canvas, glowPaint, getWidth(), getHeight(), getWidth() / 6,
                    (color & 0x00ffffff) | (alpha << 24), rotationLeftEdge);
        }
    }

    /**
     * Draws the bitmap over each cell from (x0, y0) up to (x1, y1), exclusive.
     */
    private void drawCells(Canvas canvas, Bitmap bitmap, int x0, int y0, int x1, int y1) {
        if (bitmap == null) {
            return;
        }
        // Reset because the outline drawing leaves alpha 160 on the shared paint.
        paint.setAlpha(255);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                getCellRect(x, y, 1, 1, tmpRect);
                canvas.drawBitmap(bitmap, null, tmpRect, paint);
            }
        }
    }

    // ============ nested types ============

    /**
     * What a long press on the page picked up: the item view (null on an empty spot) and the page.
     */
    public static final class DragItemInfo {
        public View view;
        public int screen;

        public void release() {
            view = null;
        }
    }

    /**
     * Cell position and span of a child; while items make room for a drag they sit at the
     * temporary cell (useTmpCoords).
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;
        /**
         * Used only while useTmpCoords is set.
         */
        public int tmpCellX;
        public int tmpCellY;
        public boolean useTmpCoords;
        /**
         * When true, the next layout reports the drop to the wallpaper and clears the flag.
         */
        public boolean dropped;
        /**
         * Pixel position, filled in by setup.
         */
        int x;
        int y;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            cellHSpan = 1;
            // Spans default to 1 and the cell to (0, 0).
            cellVSpan = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            cellHSpan = 1;
            cellVSpan = 1;
            // Cells and spans are copied only from another CellLayout.LayoutParams; temporary
            // cells and dropped are not.
            if (source instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) source;
                cellX = lp.cellX;
                cellY = lp.cellY;
                cellHSpan = lp.cellHSpan;
                cellVSpan = lp.cellVSpan;
            }
        }

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            // setup replaces this width and height at measure.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = spanX;
            this.cellVSpan = spanY;
        }

        void setup(CellLayout layout) {
            int cellW = layout.getCellWidth();
            int cellH = layout.getCellHeight();
            int column = useTmpCoords ? tmpCellX : cellX;
            int row = useTmpCoords ? tmpCellY : cellY;
            // Example: span 2, 80 px cells, an 8 px gap and no margins give 168 px.
            width = cellHSpan * cellW + (cellHSpan - 1) * layout.widthGap - leftMargin - rightMargin;
            height = cellVSpan * cellH + (cellVSpan - 1) * layout.heightGap - topMargin - bottomMargin;
            // Margins are added in onLayout, not here.
            x = layout.getPaddingLeft() + column * (cellW + layout.widthGap);
            y = layout.getPaddingTop() + row * (cellH + layout.heightGap);
        }
    }
}
