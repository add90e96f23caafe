/*
 * Wraps the title-bar views of the activity's inflated layout, found through the activity's
 * findViewById. It must be built after setContentView, or the lookups find nothing and later calls
 * fail on null views. The back view finishes the activity. The other methods set text, background
 * colour and visibility. The four icon buttons are reached by a 1-based index into BUTTON_IDS.
 */
package com.valvatec.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevia.privacy.R;

/**
 * The title bar of R.layout.common_title_view, which the screen's own layout includes. It is built
 * after setContentView and finds its views in the activity.
 */
public class MyTitleView {

	/**
	 * The order fixes the index: 1 is LAB, 2 LAB2, 3 RAB and 4 RAB2. For example, setButton(3,
	 * ...) uses buttons[2], the R.id.RAB view.
	 */
	private static final int[] BUTTON_IDS = {R.id.LAB, R.id.LAB2, R.id.RAB, R.id.RAB2};

	private Activity activity;
	private View titleBg;
	private View backView;
	private TextView titleText;
	private View menuView;
	private ImageView[] buttons = new ImageView[BUTTON_IDS.length];

	public MyTitleView(Activity activity) {
		this.activity = activity;
		titleBg = activity.findViewById(R.id.title_bg);
		backView = activity.findViewById(R.id.title_back_view);
		titleText = (TextView) activity.findViewById(R.id.title_text_view);
		menuView = activity.findViewById(R.id.menu_view);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			buttons[i] = (ImageView) activity.findViewById(BUTTON_IDS[i]);
		}
		// The outer activity reference is used because the click handler holds no view of its own
		// that could reach it.
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyTitleView.this.activity.finish();
			}
		});
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTitle(int resId) {
		titleText.setText(resId);
	}

	public void setBackgroundColorRes(int colorRes) {
		// colorRes is a colour resource id, which is resolved through the activity's resources,
		// not a raw ARGB value.
		titleBg.setBackgroundColor(activity.getResources().getColor(colorRes));
	}

	public void show() {
		titleBg.setVisibility(View.VISIBLE);
	}

	public void showLeftButton() {
		backView.setVisibility(View.VISIBLE);
	}

	public void hideLeftButton() {
		backView.setVisibility(View.GONE);
	}

	public void hideRightButton() {
		menuView.setVisibility(View.GONE);
	}

	/**
	 * index is 1 to 4.
	 */
	public void setButton(int index, int iconRes, View.OnClickListener listener, int bgRes) {
		// An index of 0 or 5 falls outside the four-slot array and throws
		// ArrayIndexOutOfBoundsException.
		ImageView button = buttons[index - 1];
		button.setImageResource(iconRes);
		button.setBackgroundResource(bgRes);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}

	public void hideButton(int index) {
		buttons[index - 1].setVisibility(View.GONE);
	}

	/**
	 * Hides the four buttons and drops their listeners.
	 */
	public void reset() {
		// Icons and backgrounds are left in place. To show a button again, call setButton, which
		// sets icon, background, listener and visibility anew.
		for (ImageView button : buttons) {
			button.setOnClickListener(null);
			button.setVisibility(View.GONE);
		}
	}
}
