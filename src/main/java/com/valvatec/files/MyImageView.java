package com.valvatec.files;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A gallery page's picture (layout gallery_item): the picture is fitted into the view, and
 * MyGallery zooms it by pinching and pans it when it is larger than the screen.
 */
public class MyImageView extends ImageView {
	private static final float MAX_SCALE = 3f;

	// fits the picture into the view
	private final Matrix baseMatrix = new Matrix();
	// the zoom and pan on top of the fitted picture
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private float baseScale = 1f;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture starts unzoomed and centred.
		suppMatrix.reset();
		fitImage();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view size decides baseScale, so the fit is redone after every layout. The zoom in
		// suppMatrix is kept.
		fitImage();
	}

	private void fitImage() {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// Waits until the view is sized. It also needs a drawable with an intrinsic size, which
		// colour drawables lack (they report -1).
		if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		// A 1000x500 picture in a 500x500 view: min(0.5, 1) = 0.5. The picture is shown at
		// 500x250, 125 px from the top.
		baseScale = Math.min(w / dw, h / dh);
		baseMatrix.reset();
		baseMatrix.postScale(baseScale, baseScale);
		baseMatrix.postTranslate((w - dw * baseScale) / 2f, (h - dh * baseScale) / 2f);
		setImageMatrix(getDisplayMatrix());
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/** The zoom on top of the fitted picture (1 = fitted). */
	public float getScale() {
		suppMatrix.getValues(values);
		// suppMatrix only gets uniform scales and translations, so the x scale is the zoom.
		return values[Matrix.MSCALE_X];
	}

	/** Width of the fitted picture before the zoom. */
	public float getImageWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth() * baseScale;
	}

	/** Height of the fitted picture before the zoom. */
	public float getImageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight() * baseScale;
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		// The target zoom is clamped to 1..3 and applied relative to the current one. From 2 to 3,
		// the delta is 1.5.
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		keepInView();
		setImageMatrix(getDisplayMatrix());
	}

	public void translateBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		keepInView();
		setImageMatrix(getDisplayMatrix());
	}

	// A picture smaller than the view is centred; a larger one keeps its edges outside the view.
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		// Measures the whole displayed picture in view pixels and corrects both axes in one
		// translation.
		suppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) {
			// Centres a picture narrower than the view. Size 500, picture from 300 to 600: (500 -
			// 300) / 2 - 300 = -200, so it starts at 100.
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
