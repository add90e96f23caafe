/*
 * FragmentActivity version of the base activity: onCreate loads the user info and a preferences
 * helper, created stays true until onDestroy, and subclasses can build a title view, optionally
 * titled from a resource id.
 */
package com.valvatec;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.model.MediaManager;
import com.valvatec.view.MyTitleView;

public class BaseFragmentActivity extends FragmentActivity {
	protected boolean created;

	protected MediaManager config;
	protected MyTitleView titleView;
	protected AppPreferences helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = MediaManager.create(this);
		helper = new AppPreferences(this);

		// Set only after super.onCreate has run and both helpers exist.
		created = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		created = false;
	}

	protected final void initTitleView() {
		titleView = new MyTitleView(this);
	}

	protected final void initTitleView(int resId) {
		titleView = new MyTitleView(this);
		titleView.setTitle(resId);
	}

}
