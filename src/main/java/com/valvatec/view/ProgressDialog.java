package com.valvatec.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pribevia.privacy.R;

/**
 * Loading dialog: the message of CommonDialog over a running progress bar.
 */
public class ProgressDialog extends CommonDialog {

	protected ProgressBar progressBar;
	/**
	 * Volatile because isExitConfirmed may be read from another thread than the key handler.
	 */
	private volatile boolean exitConfirmed = false;
	private long lastBackPressTime;

	public ProgressDialog(Context context) {
		super(context);
		progressBar = (ProgressBar) findViewById(R.id.normal_progress);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}

	/**
	 * A first back press asks for a second one; a second press within 2 seconds sets the
	 * exit-confirmed flag, dismisses the dialog and calls the listener.
	 */
	public void enableBackPressConfirm(final CommonDialog.ConfirmListener listener) {
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					long now = SystemClock.uptimeMillis();
					// 0 means no earlier press. A first press at 5000 ms and a second at 6500 ms
					// confirm; a second press at 7500 ms starts a new window instead.
					if (lastBackPressTime != 0 && now - lastBackPressTime <= 2000L) {
						exitConfirmed = true;
						dismiss();
						// listener must not be null.
						listener.onConfirm();
					} else {
						lastBackPressTime = now;
						Toast.makeText(getContext(), R.string.press_one_more_time, Toast.LENGTH_SHORT).show();
					}
				}
				// Every back event is consumed, including ACTION_UP, so the default back-key
				// cancel never closes this dialog.
				return true;
			}
		});
	}

	public boolean isExitConfirmed() {
		return exitConfirmed;
	}
}
