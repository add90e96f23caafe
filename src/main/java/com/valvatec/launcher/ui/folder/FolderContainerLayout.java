/*
 * Passes alpha, scale and pivot settings to the view on Ice Cream Sandwich or later; on older
 * platforms each setter only stores its value in the matching pending field and leaves the view
 * unchanged.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valvatec.launcher.application.LauncherApplication;

public class FolderContainerLayout extends LinearLayout {
	/**
	 * Each holds the last value given to its setter while running before Ice Cream Sandwich; on
	 * later platforms they stay at their defaults.
	 */
	protected float pendingScaleX;
	protected float pendingScaleY;
	protected float pendingPivotX;
	protected float pendingPivotY;
	protected float pendingAlpha;

	public FolderContainerLayout(Context context) {
		super(context);
	}

	public FolderContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderContainerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAlpha(float alpha) {
		// Below Ice Cream Sandwich the superclass call is skipped, so the view's own alpha does
		// not change.
		if (LauncherApplication.isIceCreamSandwichOrLater())
			super.setAlpha(alpha);
		else
			this.pendingAlpha = alpha;
	}

	@Override
	public void setScaleX(float scaleX) {
		// The same split applies to every setter below: hand the value on, or only record it.
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			super.setScaleX(scaleX);
		} else {
			this.pendingScaleX = scaleX;
		}
	}

	@Override
	public void setScaleY(float scaleY) {
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			super.setScaleY(scaleY);
		} else {
			this.pendingScaleY = scaleY;
		}
	}

	@Override
	public void setPivotX(float pivotX) {
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			super.setPivotX(pivotX);
		} else {
			this.pendingPivotX = pivotX;
		}
	}

	@Override
	public void setPivotY(float pivotY) {
		if (LauncherApplication.isIceCreamSandwichOrLater()) {
			super.setPivotY(pivotY);
		} else {
			this.pendingPivotY = pivotY;
		}
	}
}
