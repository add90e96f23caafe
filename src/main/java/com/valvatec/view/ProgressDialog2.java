package com.valvatec.view;

import android.content.Context;

/**
 * ProgressDialog whose bar shows progress out of a maximum.
 */
public class ProgressDialog2 extends ProgressDialog {

	public ProgressDialog2(Context context) {
		super(context);
		// ProgressDialog made the bar indeterminate; it is switched off here so that the max and
		// the progress are drawn.
		progressBar.setIndeterminate(false);
	}

	public void setMax(int max) {
		progressBar.setMax(max);
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
