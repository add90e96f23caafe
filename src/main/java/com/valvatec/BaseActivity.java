/*
 * Base activity that, in onCreate, loads the user info and a preferences helper for subclasses and
 * marks itself created until onDestroy; subclasses may also build a title view.
 */
package com.valvatec;

import android.app.Activity;
import android.os.Bundle;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.model.MediaManager;
import com.valvatec.view.MyTitleView;

public class BaseActivity extends Activity {
	public boolean created = false;

	protected MediaManager config;
	public AppPreferences presenter;
	protected MyTitleView titleView;

	protected AppPreferences helper;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		created = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = MediaManager.create(this);
		// presenter and helper point to one shared AppPreferences instance.
		presenter = helper = new AppPreferences(this);

		created = true;
	}

	protected final void initTitleView() {
		titleView = new MyTitleView(this);
	}

	protected final void initTitleView(String title) {
		titleView = new MyTitleView(this);
		titleView.setTitle(title);
	}

	/**
	 * Returns null until an initTitleView overload has run.
	 */
	protected final MyTitleView getTitleView() {
		return titleView;
	}

}
