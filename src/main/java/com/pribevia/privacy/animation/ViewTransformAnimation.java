/*
 * Emulates view rotation, scale, translation and alpha with a zero-length, fill-after Animation
 * attached to the view, so the transform applies as the view draws. getInstance keeps one instance
 * per view. setTranslationY changes the offset and invalidates the parent over the old and new
 * bounds. Both bounds come from the matrix that applyTransforms builds.
 */
package com.pribevia.privacy.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

    public static final boolean isLegacyDevice = Integer.valueOf(Build.VERSION.SDK) < 11;
    
    /**
     * Weak keys let a cached view be garbage-collected; the view itself also holds its animation
     * through setAnimation.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> animationsByView = new WeakHashMap<View, ViewTransformAnimation>();
    public static ViewTransformAnimation getInstance(final View view) {
        ViewTransformAnimation ani = animationsByView.get(view);
        // The cached entry is reused only while it is still the view's current animation.
        // Otherwise a new instance is created and attached, starting from default values.
        if(ani == null || ani != view.getAnimation()) {
            ani = new ViewTransformAnimation(view);
            animationsByView.put(view, ani);
        }
        return ani;
    }
    
    private boolean usePivot;
    
    private float pivotX;
    private float pivotY;
    private float rotationX;    // angle about X-axis
    private float rotationY;    // angle about Y-axis
    private float rotationZ;    // angle about Z-axis
    private float alpha = 1;    // opacity value
    private float translationX;
    private float translationY;
    private float scaleX = 1;
    private float scaleY = 1;

    private final Camera camera = new Camera();
    private final RectF bounds = new RectF();
    private final RectF invalidRect = new RectF();
    private final Matrix matrix = new Matrix();
    private final WeakReference<View> viewRef;

    private ViewTransformAnimation(final View view) {

        // Zero duration with fill-after ends at once and keeps the final transformation applied on
        // later draws.
        setDuration(0);
        setFillAfter(true);

        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    public final void setTranslationY(final float translationY) {

        // Bounds are taken before the value changes and again after. The parent is invalidated
        // over their union, so both the vacated and the newly covered areas redraw.
        if(this.translationY != translationY) {

            final View view = viewRef.get();
            if(view != null) {
                computeBounds(bounds, view);
            }
            this.translationY = translationY;

            final View currentView = viewRef.get();
            if (currentView != null && currentView.getParent() != null) {

                final RectF rect = invalidRect;
                computeBounds(rect, currentView);
                rect.union(bounds);

                final View parent = (View)currentView.getParent();
                parent.invalidate((int)Math.floor(rect.left), (int)Math.floor(rect.top), (int)Math.ceil(rect.right), (int)Math.ceil(rect.bottom));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    ///// TRANSFORM MATRIX 계산   ///////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private void computeBounds(RectF rect, View view) {

        // sets rect to the bounds of the view
        rect.set(0, 0, view.getWidth(), view.getHeight());

        // The shared matrix is reset because applyTransforms only posts onto it when no rotation
        // is set.
        final Matrix matrix = this.matrix;
        matrix.reset();
        applyTransforms(matrix, view);
        // Example: a 100×50 view with only translationY 20 maps to (0,20,100,70). With left 10 and
        // top 30, the offset then gives (10,50,110,100).
        matrix.mapRect(rect);

        // offset by the view position
        rect.offset(view.getLeft(), view.getTop());

        // Straighten again
        if (rect.right < rect.left) {
            // A negative scale can map the rect inside out; swapping restores left ≤ right and top
            // ≤ bottom for union and invalidate.
            final float f = rect.right;
            rect.right = rect.left;
            rect.left = f;
        }
        if (rect.bottom < rect.top) {
            final float f = rect.top;
            rect.top = rect.bottom;
            rect.bottom = f;
        }
    }

    /**
     * Order: rotation about the pivot, then scale about the pivot, then translation. The pivot is
     * the view center unless usePivot is set.
     */
    private void applyTransforms(final Matrix matrix, View view) {

        final float width = view.getWidth();
        final float height = view.getHeight();
        final boolean b = usePivot;

        // pivot is the center of the transform
        final float pivotx = b? this.pivotX: width/2.0f;
        final float pivoty = b? this.pivotY: height/2.0f;

        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;

        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {

            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);			// matrix and transformation with the camera contents
            camera.restore();

            // view transformation
            matrix.preTranslate(-pivotx, -pivoty);
            // Pre- and post-translating by the pivot makes the camera rotation turn about the
            // pivot instead of the view's origin.
            matrix.postTranslate(pivotx, pivoty);
        }

        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;

        if (scaleX != 1f || scaleY != 1f) {

            matrix.postScale(scaleX, scaleY);

            // Scaling was about the origin; this shift moves the pivot back. Example: width 100,
            // pivot 50, scaleX 2 gives sx = -(0.5 × 100) = -50, so x 50 maps to 100 and back to
            // 50.
            final float sx = -(pivotx / width) * ((scaleX * width) - width);
            final float sy = -(pivoty / height) * ((scaleY * height) - height);
            matrix.postTranslate(sx, sy);
        }

        matrix.postTranslate(translationX, translationY);
    }

    @Override
    protected final void applyTransformation(final float interpolatedTime, final Transformation t) {

        final View view = viewRef.get();
        if (view != null) {
            t.setAlpha(alpha);
            applyTransforms(t.getMatrix(), view);
        }
    }
}
