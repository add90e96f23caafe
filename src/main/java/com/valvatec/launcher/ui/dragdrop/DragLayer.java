package com.valvatec.launcher.ui.dragdrop;

import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.LauncherAppWidgetView;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.common.DragPreparable;
import com.valvatec.launcher.ui.homeview.CellLayout;


/**
 * Root of the home screen's views. It hands every touch to the DragController (which takes the
 * stream over once a drag runs), places children with DragLayerParams.customPosition at x/y
 * (the floating drag view, widget resize frames), draws the glow of a pressed icon, the edge
 * hint while a drag waits to scroll the workspace and the drag view flying back after a drop,
 * and moves the wallpaper with the workspace scroll.
 */
public class DragLayer extends FrameLayout {

    /**
     * Milliseconds of the drop flight.
     */
    private static final int DROP_DURATION = 250;

    private LauncherUiController controller;
    private DragController dragController;

    private View pressedView;
    private final int[] tmpXY = new int[2];
    private final int[] selfXY = new int[2];

    private int scrollHint = -1;
    private final Paint hintPaint = new Paint();

    private View dropView;
    private float dropX;
    private float dropY;
    private float dropScale = 1.0f;
    private ValueAnimator dropAnimator;

    private WidgetSizeCalculator resizeFrame;
    private WidgetSizeCalculator currentResize;
    private int resizeDownX;
    private int resizeDownY;

    /**
     * Starts from the titles setting; setSlideWallpaper overrides it.
     */
    private boolean slideWallpaper = LauncherSettings.showTitles;
    /**
     * 0.5 is the middle of the wallpaper's 0..1 range.
     */
    private float wallpaperOffset = 0.5f;
    private final WallpaperManager wallpaperManager;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pointers are not split among children, so one child, and the drag controller, gets every
        // finger in one stream.
        setMotionEventSplittingEnabled(false);
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    public final void attach(LauncherUiController controller, DragController dragController) {
        this.controller = controller;
        this.dragController = dragController;
    }

    /**
     * After this, touches and unhandled moves return false because dragController is null.
     */
    public final void release() {
        clearResizeFrames();
        if (dropAnimator != null) {
            dropAnimator.cancel();
        }
        pressedView = null;
        dropView = null;
        dragController = null;
        controller = null;
    }

    // ============ touch ============

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down that starts a resize takes the whole gesture before the drag controller sees it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startResizeAt(ev)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any other down removes the frame, even a down inside the frame that startResize
            // refused.
            clearResizeFrames();
        }
        return dragController != null && dragController.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (currentResize != null) {
            // Deltas run from the down point, not from the last move, so resizeBy gets the total
            // movement.
            int dx = (int) ev.getX() - resizeDownX;
            int dy = (int) ev.getY() - resizeDownY;
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                currentResize.resizeBy(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel commits like an up, at the position of the event.
                currentResize.commitResize(dx, dy);
                currentResize = null;
                break;
            default:
                break;
            }
            return true;
        }
        return dragController != null && dragController.onDragTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return dragController != null && dragController.dispatchUnhandledMove(focused, direction);
    }

    private boolean startResizeAt(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        WidgetSizeCalculator frame = resizeFrame;
        if (frame == null) {
            return false;
        }
        Rect hit = new Rect();
        frame.getHitRect(hit);
        // startResize gets the point relative to the frame's top-left.
        if (hit.contains(x, y) && frame.startResize(x - frame.getLeft(), y - frame.getTop())) {
            currentResize = frame;
            resizeDownX = x;
            resizeDownY = y;
            // Parents may not take the gesture away while the widget is being resized.
            requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    // ============ widget resize ============

    /**
     * Puts a resize frame around a widget that was just dropped; a touch outside of it removes it.
     */
    public final void resizeWidget(WorkspaceItemInfo item, LauncherAppWidgetView widgetView, CellLayout cellLayout) {
        clearResizeFrames();
        final WidgetSizeCalculator frame = new WidgetSizeCalculator(getContext(), item, widgetView, cellLayout, this);
        // -1 is MATCH_PARENT. With customPosition set, onLayout places this child at lp.x/lp.y
        // with lp.width/lp.height, so the frame's place and size must be in those fields.
        DragLayerParams lp = new DragLayerParams(-1, -1);
        lp.customPosition = true;
        addView(frame, lp);
        resizeFrame = frame;
        frame.settleFrame(false);
    }

    private void clearResizeFrames() {
        if (resizeFrame != null) {
            removeView(resizeFrame);
            resizeFrame = null;
        }
        // Also ends a resize in progress without committing it.
        currentResize = null;
    }

    // ============ coordinates ============

    /**
     * The view's top-left in this layer's coordinates, moved down by yOffset (the status bar
     * height while the layer sits below it; the drag itself runs full screen).
     */
    public final void getLocationInDragLayer(View view, int[] loc, int yOffset) {
        // Using both screen positions cancels out any scroll of this layer and its parents.
        // Example: a view at (100, 300) on screen, the layer at (0, 75) and a yOffset of 0 give
        // (100, 225).
        view.getLocationOnScreen(loc);
        getLocationOnScreen(selfXY);
        loc[0] -= selfXY[0];
        loc[1] = loc[1] - selfXY[1] + yOffset;
    }

    // ============ pressed glow ============

    /**
     * The icon whose press glow is drawn over it, or null to draw none.
     */
    public final void setPressedView(DragPreparable view) {
        // The view must be a View or null, or the cast fails.
        pressedView = (View) view;
        invalidate();
    }

    // ============ edge scroll hint ============

    /**
     * A drag waits at an edge to turn the page: 0 left, 1 right.
     */
    public final void onEnterScrollArea(int direction) {
        // Any negative value hides the hint. 0 shades the left edge, and any other value the right
        // edge.
        scrollHint = direction;
        invalidate();
    }

    public final void onExitScrollArea() {
        scrollHint = -1;
        invalidate();
    }

    // ============ drop animation ============

    /**
     * Flies the floating drag view from where it is (moved by yOffset) to pos, scaling it to
     * scale, then shows target. The drag view leaves the layer at once and is drawn by the layer
     * until it lands.
     */
    public final void animateViewIntoPosition(DragController2 dragView, final View target, int[] pos,
            float scale, int yOffset) {
        // Cancelling runs the old flight's end listener at once. That shows its target and clears
        // dropView before the new flight is set up.
        if (dropAnimator != null) {
            dropAnimator.cancel();
        }
        ViewGroup.LayoutParams params = dragView.getLayoutParams();
        final float fromX;
        final float fromY;
        // A view placed by DragLayerParams carries its place in x/y; any other view uses its
        // laid-out position.
        if (params instanceof DragLayerParams) {
            fromX = ((DragLayerParams) params).x;
            fromY = ((DragLayerParams) params).y + yOffset;
        } else {
            fromX = dragView.getLeft();
            fromY = dragView.getTop() + yOffset;
        }
        final float toX = pos[0];
        final float toY = pos[1];
        final float toScale = scale;
        if (dragView.getParent() == this) {
            // Taken out of the layer so it is drawn only by dispatchDraw, at the animated place.
            removeView(dragView);
        }
        dropView = dragView;
        dropX = fromX;
        dropY = fromY;
        dropScale = 1.0f;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DROP_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                dropX = fromX + (toX - fromX) * t;
                dropY = fromY + (toY - fromY) * t;
                // Scale moves linearly from 1 to toScale. Example: toScale 0.5 at t 0.5 gives
                // 0.75.
                dropScale = 1.0f + (toScale - 1.0f) * t;
                invalidate();
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // An older flight ending does not clear the view of a newer one.
                if (dropAnimator == animator) {
                    dropAnimator = null;
                    dropView = null;
                }
                if (target != null) {
                    // The target is shown even when the flight was cancelled.
                    target.setVisibility(View.VISIBLE);
                }
                invalidate();
            }
        });
        dropAnimator = animator;
        animator.start();
    }

    // ============ wallpaper ============

    public final void setSlideWallpaper(boolean slide) {
        slideWallpaper = slide;
        applyWallpaperOffset();
    }

    /**
     * Moves the wallpaper with the workspace scroll over all its pages.
     */
    public final void updateScrollOffset(int scrollX) {
        // Without a controller the layer counts as one page.
        int pages = controller == null ? 1 : controller.getWorkspace().getChildCount();
        int width = getWidth();
        if (pages <= 1 || width == 0) {
            wallpaperOffset = 0.5f;
        } else {
            // Example: 3 pages on a 720 px layer with scrollX 720 give 720 / 1440 = 0.5.
            // Overscroll is clamped to 0..1.
            wallpaperOffset = Math.max(0f, Math.min(1f, scrollX / (float) (width * (pages - 1))));
        }
        applyWallpaperOffset();
    }

    /**
     * The workspace rests on its last page: the wallpaper goes to its end (its middle when there
     * is only one page).
     */
    public final void resetScrollOffset() {
        int pages = controller == null ? 1 : controller.getWorkspace().getChildCount();
        wallpaperOffset = pages <= 1 ? 0.5f : 1.0f;
        applyWallpaperOffset();
    }

    /**
     * The wallpaper follows the scroll when it slides, else it stays in its middle.
     */
    private void applyWallpaperOffset() {
        IBinder token = getWindowToken();
        // Before the layer is attached there is no token, so the offset is only stored, and the
        // next call applies it.
        if (token != null) {
            wallpaperManager.setWallpaperOffsetSteps(0f, 0f);
            // The vertical offset always stays 0.
            wallpaperManager.setWallpaperOffsets(token, slideWallpaper ? wallpaperOffset : 0.5f, 0f);
        }
    }

    // ============ layout and drawing ============

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places every child first; children with customPosition are then moved to
        // x/y, replacing that place.
        super.onLayout(changed, left, top, right, bottom);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof DragLayerParams && ((DragLayerParams) params).customPosition) {
                DragLayerParams lp = (DragLayerParams) params;
                child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A pressed view that has left the window draws no glow.
        if (pressedView instanceof DragPreparable && pressedView.getWindowToken() != null) {
            Bitmap glow = ((DragPreparable) pressedView).getPressBitmap();
            if (glow != null) {
                int padding = ((DragPreparable) pressedView).getPressBitmapPadding();
                getLocationInDragLayer(pressedView, tmpXY, 0);
                // Moved up and left by the view's reported padding, so the padded glow lines up
                // with the view.
                canvas.drawBitmap(glow, tmpXY[0] - padding, tmpXY[1] - padding, null);
            }
        }
        if (scrollHint >= 0) {
            drawEdgeBand(canvas, hintPaint, getWidth(), getHeight(),
                    getResources().getDimensionPixelSize(R.dimen.scroll_zone),
                    getResources().getColor(R.color.pressed_view_color), scrollHint == 0);
        }
        if (dropView != null) {
            // Drawn after the children so the flying view is on top. The canvas is restored so
            // later drawing is not moved or scaled.
            int save = canvas.save();
            canvas.translate(dropX, dropY);
            canvas.scale(dropScale, dropScale);
            dropView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * A band along the left or right edge of the canvas, fading from the colour at the edge to
     * clear.
     */
    public static void drawEdgeBand(Canvas canvas, Paint paint, int width, int height, int band, int color,
            boolean leftEdge) {
        // Same colour with alpha 0, so the gradient fades only in opacity. Example: 0x80FF0000
        // gives 0x00FF0000.
        int clear = color & 0x00ffffff;
        if (leftEdge) {
            paint.setShader(new LinearGradient(0, 0, band, 0, color, clear, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, band, height, paint);
        } else {
            // The gradient runs inward from the right edge, so the colour is strongest at the
            // edge.
            paint.setShader(new LinearGradient(width, 0, width - band, 0, color, clear, Shader.TileMode.CLAMP));
            canvas.drawRect(width - band, 0, width, height, paint);
        }
    }

    /**
     * Layout parameters of a child placed by hand at x/y with width/height (customPosition); the
     * setters let a property animator move and size it.
     */
    public static class DragLayerParams extends FrameLayout.LayoutParams {
        public int x;
        public int y;
        /**
         * While false, FrameLayout places the child like any other.
         */
        public boolean customPosition = false;

        public DragLayerParams(int width, int height) {
            super(width, height);
        }

        /**
         * The setters only store the value; the child moves at the next layout.
         */
        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
}
