/*
 * Builds a message dialog from R.layout.mask_dialog_lay with a title, a message and two buttons.
 * setTexts hides each view whose text is null or empty, so dialogs with one button or no title
 * come from the same layout. Each button dismisses the dialog before it calls the listener set for
 * it, so a listener that opens another dialog runs after this one has closed. showDialog calls
 * show() only when the caller passes true.
 */
package com.valvatec.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribevia.privacy.R;

/**
 * Message dialog on R.layout.mask_dialog_lay with up to two buttons. The positive button is the
 * left one.
 */
public class CommonDialog extends Dialog {

	public interface ConfirmListener {
		void onConfirm();
	}

	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	public CommonDialog(Context context) {
		super(context, R.style.MaskDialogTheme);
		setContentView(R.layout.mask_dialog_lay);
		titleView = (TextView) findViewById(R.id.title);
		messageView = (TextView) findViewById(R.id.message);
		positiveButton = (Button) findViewById(R.id.btnLeft);
		negativeButton = (Button) findViewById(R.id.btnRight);
		// The listener fields are read at click time, so a listener set after construction or
		// after show() still runs. With no listener set, the button only closes the dialog.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (negativeListener != null) {
					negativeListener.onClick(v);
				}
			}
		});
	}

	/**
	 * A null or empty text hides its view.
	 */
	public void setTexts(String title, String message, String positiveText, String negativeText) {
		applyText(titleView, title);
		applyText(messageView, message);
		applyText(positiveButton, positiveText);
		applyText(negativeButton, negativeText);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden title or button takes no space in the layout.
	 */
	private static void applyText(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	/**
	 * This listener belongs to btnLeft, the positive button.
	 */
	public void setLeftClickListener(View.OnClickListener listener) {
		positiveListener = listener;
	}

	public void setNegativeListener(View.OnClickListener listener) {
		negativeListener = listener;
	}

	/**
	 * Shows the dialog only while the activity that owns it is alive.
	 */
	public void showDialog(boolean activityAlive) {
		if (activityAlive) {
			show();
		}
	}
}
