/*
 * Draws a resize frame with edge handles around an app widget in the drag layer and turns handle
 * drags into changes of the widget's cell position and span. startResize must come first: it picks
 * the grabbed edges and records the starting geometry and cell bounds. Each resizeBy call resizes
 * the frame in pixels and, once the drag passes two thirds of a cell beyond what is already
 * applied, steps the widget's CellLayout params by whole cells. commitResize applies the last
 * drag, stores the span through AllDataManager and animates the frame back around the widget
 * through settleFrame.
 */
package com.valvatec.launcher.ui;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.animation.AnimatorSet;
import com.valvatec.launcher.ui.animation.FloatAnimator;
import com.valvatec.launcher.ui.animation.PropertyAnimator;
import com.valvatec.launcher.ui.animation.PropertyValuesHolder;
import com.valvatec.launcher.ui.dragdrop.DragLayer;
import com.valvatec.launcher.ui.homeview.CellLayout;
import com.valvatec.launcher.ui.homeview.Workspace;

public final class WidgetSizeCalculator extends FrameLayout {
    private ImageView handleLeft;
    private ImageView handleRight;
    private ImageView handleTop;
    private ImageView handleBottom;
    /**
     * These flags record the edges grabbed in startResize; resizeBy acts on the left edge over the
     * right and on the top edge over the bottom when both are set.
     */
    private boolean resizeLeft;
    private boolean resizeRight;
    private boolean resizeTop;
    private boolean resizeBottom;
    private int handleSize;
    /**
     * Distance from an edge, in px, that counts as grabbing it, and half the smallest width or
     * height resizeBy lets the frame reach.
     */
    private int edgeThreshold;
    /**
     * Frame size and position in the drag layer when the gesture started; resizeBy measures each
     * drag from these.
     */
    private int startWidth;
    private int startHeight;
    private int startLeft;
    private int startTop;
    private Launcher launcher;
    private WorkspaceItemInfo itemInfo;
    /**
     * Whole cells already applied on each axis in this gesture, signed like the pixel offset, so
     * resizeBy applies only the remainder; reset by startResize.
     */
    private int cellDeltaX;
    private int cellDeltaY;
    private Workspace workspace;
    private CellLayout cellLayout;
    private DragLayer dragLayer;
    private LauncherAppWidgetView widgetView;
    /**
     * Smallest span in cells that the shrink clamps in resizeBy allow.
     */
    private int minCellWidth;
    private int minCellHeight;
    private int resizeMode;
    /**
     * Filled by CellLayout.computeCellBounds; resizeBy reads indexes 0 and 1 as room to grow left
     * and up, and 2 and 3 as room to grow right and down, in cells.
     */
    private int[] cellBounds = new int[4];
    /**
     * Inset, in px, by which settleFrame pulls the frame in from the handle-widened widget bounds.
     */
    private int padLeft;
    private int padTop;
    private int padRight;
    private int padBottom;
    /**
     * Latest clamped pixel drag from the start geometry on each axis.
     */
    private int offsetX;
    private int offsetY;

    public WidgetSizeCalculator(Context context, WorkspaceItemInfo itemInfo, LauncherAppWidgetView widgetView, CellLayout celllayout, DragLayer dragLayer) {
        super(context);
        this.launcher = (Launcher) context;
        this.itemInfo = itemInfo;
        this.cellLayout = celllayout;
        this.widgetView = widgetView;
        // resizeMode follows the AppWidgetProviderInfo flags: 1 horizontal, 2 vertical, 3 both; it
        // decides which handles show and which edges startResize accepts.
        this.resizeMode = widgetView.getAppWidgetInfo().resizeMode;
        this.dragLayer = dragLayer;
        this.workspace = ((Workspace) dragLayer.findViewById(R.id.workspace));
        AppWidgetProviderInfo appWidgetProviderInfo = widgetView.getAppWidgetInfo();
        int[] minSpans = null;
        // From Ice Cream Sandwich on, the minimum span comes from minResizeWidth and
        // minResizeHeight plus the platform's default widget padding; earlier versions use
        // minWidth and minHeight without padding.
        if (LauncherApplication.isIceCreamSandwichOrLater()) {
            minSpans = spanFromPadding(context, appWidgetProviderInfo.provider, appWidgetProviderInfo.minResizeWidth, appWidgetProviderInfo.minResizeHeight);
        } else {
            minSpans = CellLayout.rectToCells(context.getResources(), appWidgetProviderInfo.minWidth, appWidgetProviderInfo.minHeight);
        }
        this.minCellWidth = minSpans[0];
        this.minCellHeight = minSpans[1];
        setBackgroundResource(R.drawable.widget_resize_frame_holo);
        setPadding(0, 0, 0, 0);
        this.handleLeft = new ImageView(context);
        this.handleLeft.setImageResource(R.drawable.widget_resize_handle_left);
        // Each handle sits 17 px inside its edge.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        layoutParams.leftMargin = 17;
        addView(this.handleLeft, layoutParams);
        this.handleRight = new ImageView(context);
        this.handleRight.setImageResource(R.drawable.widget_resize_handle_right);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 17;
        addView(this.handleRight, layoutParams);
        this.handleTop = new ImageView(context);
        this.handleTop.setImageResource(R.drawable.widget_resize_handle_top);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layoutParams.topMargin = 17;
        addView(this.handleTop, layoutParams);
        this.handleBottom = new ImageView(context);
        this.handleBottom.setImageResource(R.drawable.widget_resize_handle_bottom);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = 17;
        addView(this.handleBottom, layoutParams);
        // Rect takes left, top, right, bottom, so each pad is 5 px.
        Rect rect = new Rect(5, 5, 5, 5);
        this.padLeft = rect.left;
        this.padTop = rect.top;
        this.padRight = rect.right;
        this.padBottom = rect.bottom;
        // A widget that resizes on one axis only loses the handles of the other axis; mode 3 keeps
        // all four.
        if (this.resizeMode == 1) {
            this.handleTop.setVisibility(View.GONE);
            this.handleBottom.setVisibility(View.GONE);
        } else {
            if (this.resizeMode == 2) {
                this.handleLeft.setVisibility(View.GONE);
                this.handleRight.setVisibility(View.GONE);
            }
        }
        // 24 dp rounded up to px; for example, density 2.0 gives 48 px and an edgeThreshold of 96
        // px.
        this.handleSize = ((int) Math.ceil(24.0F * launcher.getResources().getDisplayMetrics().density));
        this.edgeThreshold = (2 * this.handleSize);
    }

    /**
     * Takes a touch point in the frame's own coordinates and returns whether it grabbed an edge
     * that resizeMode allows. With width 300 and threshold 96, x 50 grabs the left edge, x 250 the
     * right edge (250 > 204) and x 150 neither. The start geometry, cell deltas and cellBounds are
     * reset even when nothing is grabbed.
     */
    public final boolean startResize(int x, int y) {
        int horizontal = 0;
        int vertical = 0;
        if ((1 & resizeMode) != 0)
            horizontal = 1;
        if ((2 & resizeMode) != 0)
            vertical = 1;
        resizeLeft = ((x < edgeThreshold) && (horizontal != 0));
        resizeRight = ((x > getWidth() - edgeThreshold) && (horizontal != 0));
        resizeTop = ((y < edgeThreshold) && (vertical != 0));
        resizeBottom = ((y > getHeight() - edgeThreshold) && (vertical != 0));
        boolean resizing = resizeLeft || resizeRight || resizeTop || resizeBottom;
        startWidth = getMeasuredWidth();
        startHeight = getMeasuredHeight();
        startLeft = getLeft();
        startTop = getTop();
        cellDeltaX = 0;
        cellDeltaY = 0;
        // Only the grabbed handles stay visible while dragging; settleFrame brings all of them
        // back to alpha 1.
        if(resizing) {
            float alpha;
            if(resizeLeft)
                alpha = 1.0F;
            else
                alpha = 0.0F;
            handleLeft.setAlpha(alpha);
            if(resizeRight)
                alpha = 1.0F;
            else
                alpha = 0.0F;
            handleRight.setAlpha(alpha);
            if(resizeTop)
                alpha = 1.0F;
            else
                alpha = 0.0F;
            handleTop.setAlpha(alpha);
            if(resizeBottom)
                alpha = 1.0F;
            else
                alpha = 0.0F;
            handleBottom.setAlpha(alpha);
        }
        cellLayout.clearHighlight();
        cellLayout.computeCellBounds(widgetView, cellBounds);
        return resizing;
    }

    /**
     * dx and dy are the total drag since startResize, not a single step, because every bound here
     * comes from the start geometry.
     */
    public final void resizeBy(int dx, int dy) {
        // The left clamp keeps the frame's left side at or after x 0 and its width at least 2 *
        // edgeThreshold. For example, with startLeft 40, startWidth 300 and threshold 96, dx -100
        // becomes -40 and dx 200 becomes 108, which leaves a width of 192.
        if(resizeLeft) {
            offsetX = Math.max(-startLeft, dx);
            offsetX = Math.min(startWidth - edgeThreshold * 2, offsetX);
        } else if(resizeRight) {
            offsetX = Math.min(dragLayer.getWidth() - (startLeft + startWidth), dx);
            offsetX = Math.max(-startWidth + edgeThreshold * 2, offsetX);
        }
        if(resizeTop) {
            offsetY = Math.max(-startTop, dy);
            offsetY = Math.min(startHeight - edgeThreshold * 2, offsetY);
        }
        else if(resizeBottom) {
            offsetY = Math.min(dragLayer.getHeight() - (startTop + startHeight), dy);
            offsetY = Math.max(-startHeight + edgeThreshold * 2, offsetY);
        }
        DragLayer.DragLayerParams dragLayerParams = (DragLayer.DragLayerParams) getLayoutParams();
        // Moving the left or top edge shifts the frame's origin and changes its size the opposite
        // way; the right and bottom edges change only the size.
        if(resizeLeft) {
            dragLayerParams.x = (startLeft + offsetX);
            dragLayerParams.width = (startWidth - offsetX);
        }
        else if(resizeRight)
            dragLayerParams.width = (startWidth + offsetX);
        if(resizeTop) {
            dragLayerParams.y = (startTop + offsetY);
            dragLayerParams.height = (startHeight - offsetY);
        }
        else if(resizeBottom)
            dragLayerParams.height = (startHeight + offsetY);
        int cellStepX = cellLayout.getCellWidth() + cellLayout.getWidthGap();
        int cellStepY = cellLayout.getCellHeight() + cellLayout.getHeightGap();
        // The pixel offset in cells, minus the cells already applied. With a 100 px step, offset
        // 170 gives 1.7, which rounds to 2; a later offset of 230 with cellDeltaX 2 gives 0.3, so
        // nothing changes.
        float cellsX = offsetX * 1.0F / cellStepX - cellDeltaX;
        float cellsY = offsetY * 1.0F / cellStepY - cellDeltaY;
        int spanIncX = 0;
        // Below 0.66 of a cell no step is taken, so a small drag leaves the span alone.
        if(Math.abs(cellsX) > 0.66F)
            spanIncX = Math.round(cellsX);
        int spanIncY = 0;
        if(Math.abs(cellsY) > 0.66F)
            spanIncY = Math.round(cellsY);
        if((spanIncX != 0) || (spanIncY != 0)) {
            // beginResize and endResize enclose the change to the widget's CellLayout params.
            cellLayout.beginResize(widgetView);
            CellLayout.LayoutParams layoutParams = (CellLayout.LayoutParams) widgetView.getLayoutParams();
            int cellIncX = 0;
            int cellIncY = 0;
            // Dragging the left or top edge moves the cell and changes the span the opposite way
            if(resizeLeft) {
                // For a left drag of -150 px with 100 px cells, round(-1.5) is -1. If
                // cellBounds[0] allows it, cellIncX is -1 and spanIncX becomes 1, so cellX drops
                // by one, cellHSpan grows by one and cellDeltaX becomes -1. The span never falls
                // below minCellWidth.
                cellIncX = Math.max(-cellBounds[0], spanIncX);
                cellIncX = Math.min(layoutParams.cellHSpan - minCellWidth, cellIncX);
                spanIncX = Math.min(cellBounds[0], spanIncX * -1);
                spanIncX = Math.max(-(layoutParams.cellHSpan - minCellWidth), spanIncX);
                cellDeltaX -= spanIncX;
            }
            else {
                if(resizeRight) {
                    // The right edge grows by at most cellBounds[2] cells and never shrinks below
                    // minCellWidth; cellX does not change.
                    spanIncX = Math.min(cellBounds[2], spanIncX);
                    spanIncX = Math.max(-(layoutParams.cellHSpan - minCellWidth), spanIncX);
                    cellDeltaX += spanIncX;
                }
            }
            if(resizeTop) {
                // These are the same clamps as for the left edge, using cellBounds[1] and
                // minCellHeight.
                cellIncY = Math.max(-cellBounds[1], spanIncY);
                cellIncY = Math.min(layoutParams.cellVSpan - minCellHeight, cellIncY);
                spanIncY = Math.min(cellBounds[1], spanIncY * -1);
                spanIncY = Math.max(-(layoutParams.cellVSpan - minCellHeight), spanIncY);
                cellDeltaY -= spanIncY;
            }
            else {
                if(resizeBottom) {
                    // This is the same as for the right edge, using cellBounds[3] and
                    // minCellHeight.
                    spanIncY = Math.min(cellBounds[3], spanIncY);
                    spanIncY = Math.max(-(layoutParams.cellVSpan - minCellHeight), spanIncY);
                    cellDeltaY += spanIncY;
                }
            }
            // The guard keeps a non-zero increment from being applied to an axis with no grabbed
            // edge.
            if(resizeLeft || resizeRight) {
                layoutParams.cellHSpan += spanIncX;
                layoutParams.cellX += cellIncX;
            }
            if(resizeTop || resizeBottom) {
                layoutParams.cellVSpan += spanIncY;
                layoutParams.cellY += cellIncY;
            }
            // Bounds are refreshed so the next call clamps against the widget's new cells.
            cellLayout.computeCellBounds(widgetView, cellBounds);
            cellLayout.endResize(widgetView);
            widgetView.requestLayout();
        }
        // The frame relayouts on every call because its DragLayerParams changed even when the
        // cells did not.
        requestLayout();
    }

    public final void commitResize(int dx, int dy) {
        resizeBy(dx, dy);
        CellLayout.LayoutParams layoutParams = (CellLayout.LayoutParams) widgetView.getLayoutParams();
        AllDataManager.getInstance(mContext).updateItemSpan(itemInfo, layoutParams.cellX, layoutParams.cellY, layoutParams.cellHSpan, layoutParams.cellVSpan);
        widgetView.requestLayout();
        // Deferred with post, so settleFrame runs later on the UI thread rather than inside this
        // call right after requestLayout.
        post(new Runnable() {

            public final void run() {
                settleFrame(true);
            }
        });
    }

    /**
     * Places the frame around the widget: the widget's bounds widened by handleSize on each side
     * and inset by the pads, in drag layer coordinates. For example, a 200 x 100 widget at (10,
     * 20) with handleSize 48 gets a 286 x 186 frame at originX - 33, originY - 23.
     */
    public final void settleFrame(boolean animate) {
        DragLayer.DragLayerParams dragLayerParams = (DragLayer.DragLayerParams) getLayoutParams();
        // Origin of the CellLayout's content in drag layer coordinates, corrected by the workspace
        // scroll.
        int originX = cellLayout.getLeft() + cellLayout.getPaddingLeft() - workspace.getScrollX();
        int originY = cellLayout.getTop() + cellLayout.getPaddingTop() - workspace.getScrollY();
        int frameWidth = widgetView.getWidth() + 2 * handleSize - padLeft - padRight;
        int frameHeight = widgetView.getHeight() + 2 * handleSize - padTop - padBottom;
        int frameX = originX + (widgetView.getLeft() - handleSize) + padLeft;
        int frameY = originY + (widgetView.getTop() - handleSize) + padTop;
        // Only the bottom is clipped: the height shrinks so the frame ends at the drag layer's
        // bottom.
        if (frameY + frameHeight > dragLayer.getHeight())
            frameHeight -= frameY + frameHeight - dragLayer.getHeight();
        if (!animate) {
            dragLayerParams.width = frameWidth;
            dragLayerParams.height = frameHeight;
            dragLayerParams.x = frameX;
            dragLayerParams.y = frameY;
            handleLeft.setAlpha(1.0F);
            handleRight.setAlpha(1.0F);
            handleTop.setAlpha(1.0F);
            handleBottom.setAlpha(1.0F);
            requestLayout();
        } else {
            // Animates the four DragLayerParams values from their current values to the targets,
            // while the handles fade to alpha 1 from wherever startResize left them.
            PropertyAnimator frameAnimator = PropertyAnimator.ofPropertyValues(dragLayerParams, new PropertyValuesHolder[]{PropertyValuesHolder.ofInt("width", new int[]{dragLayerParams.width, frameWidth}), PropertyValuesHolder.ofInt("height", new int[]{dragLayerParams.height, frameHeight}), PropertyValuesHolder.ofInt("x", new int[]{dragLayerParams.x, frameX}), PropertyValuesHolder.ofInt("y", new int[]{dragLayerParams.y, frameY})});
            PropertyAnimator leftPropertyAnimator = PropertyAnimator.ofFloat(handleLeft, "alpha", new float[]{1.0F});
            PropertyAnimator rightPropertyAnimator = PropertyAnimator.ofFloat(handleRight, "alpha", new float[]{1.0F});
            PropertyAnimator topPropertyAnimator = PropertyAnimator.ofFloat(handleTop, "alpha", new float[]{1.0F});
            PropertyAnimator bottomPropertyAnimator = PropertyAnimator.ofFloat(handleBottom, "alpha", new float[]{1.0F});
            // Changing the params does not lay the view out again by itself, so each animation
            // frame requests a layout.
            frameAnimator.addUpdateListener(new FloatAnimator.UpdateListener() {
                public final void onAnimationUpdate(FloatAnimator animator) {
                    requestLayout();
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            // Only the handles of the resizable axes fade in; any mode other than 1 or 2 fades in
            // all four.
            if (resizeMode == 2) {
                animatorSet.playTogether(new PropertyAnimator[]{frameAnimator, topPropertyAnimator, bottomPropertyAnimator});
            } else if (resizeMode == 1) {
                animatorSet.playTogether(new PropertyAnimator[]{frameAnimator, leftPropertyAnimator, rightPropertyAnimator});
            } else {
                animatorSet.playTogether(new PropertyAnimator[]{frameAnimator, leftPropertyAnimator, rightPropertyAnimator, topPropertyAnimator, bottomPropertyAnimator});
            }
            animatorSet.setDuration(150L);
            animatorSet.start();
        }
    }

    /**
     * Adds the platform's default widget padding for the provider around width x height, then
     * turns that pixel size into cells with CellLayout.rectToCells.
     */
    private static int[] spanFromPadding(Context context, ComponentName provider, int width, int height) {
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context, provider, null);
        return CellLayout.rectToCells(context.getResources(), padding.left + width + padding.right, padding.top + height + padding.bottom);
    }

    /**
     * Returns null before Ice Cream Sandwich, so callers must handle a missing span.
     */
    public static int[] computeSpan(Context context, AppWidgetProviderInfo info) {
        if (LauncherApplication.isIceCreamSandwichOrLater())
            return spanFromPadding(context, info.provider, info.minWidth, info.minHeight);
        return null;
    }
}
