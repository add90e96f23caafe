/*
 * Home-screen activity that sends users with no stored user id to a login screen and finishes.
 * Otherwise it builds the home view through LauncherUiController, a slide-out drawer of quick
 * toggles, and a gesture pad that switches the home view into a private mode. Mode changes travel
 * as a "com.valvatec.action.homeview.refresh" broadcast that HomeRefreshReceiver turns into a
 * controller call. The static flag LauncherSettings.isConfigured records whether private mode is
 * on. The drawer's controls are looked up and wired each time switchDrawer opens it, and onClick
 * dispatches their taps by view id. Receivers and a preference listener registered in onCreate
 * feed widget updates, locale changes and setting changes back into the workspace.
 */
package com.valvatec.launcher.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.launcher.receiver.DevicePolicyReceiver;
import com.valvatec.launcher.receiver.ScreenReceiver;
import com.valvatec.launcher.ui.LauncherCallbacks;
import com.valvatec.launcher.ui.LauncherUiController;
import com.valvatec.launcher.ui.action.BaseAction;
import com.valvatec.launcher.ui.common.OverlayController;
import com.valvatec.launcher.ui.common.SlidingDrawer;
import com.valvatec.launcher.ui.dragdrop.DragLayer;
import com.valvatec.launcher.ui.homeview.Indicator;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.user.LoginActivity;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.view.CommonDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Launcher extends Activity implements View.OnClickListener {
	private Workspace workspace;
	private LauncherCallbacks widgetHost;
	private LauncherUiController homeController;
	private Indicator indicator;
	private SlidingDrawer drawer;
	private View drawerBackground;
	private View introLayout;
	private View gesturePicture;

	private OverlayController overlayController;

	/** search */
	private SpannableStringBuilder searchText = null;

	/**
	 * Built with the looper of the thread that creates the activity, so posted work runs on that
	 * thread: custom widget updates, the delayed guide popup and the fullscreen flag reset.
	 */
	private Handler handler = new Handler(Looper.myLooper());

	AppPreferences userPrefs;
	CommonDialog vipDialog;
	CommonDialog secondaryDialog;
	private CommonDialog defaultLauncherDialog;

	/**
	 * Last transparency value broadcast to the status bar. updateStatusBarTransparent compares
	 * against it to skip repeat broadcasts, so while it is still false a request for false sends
	 * nothing.
	 */
	private boolean statusBarTransparent = false;

	/**
	 * Set in onStop and cleared in onResume. onNewIntent reads it so that a home intent arriving
	 * while the activity is stopped is not passed on as a press on the visible home screen.
	 */
	private boolean stopped = false;
	
	/**
	 * True when onCreate found no user id and returned before homeController, widgetHost and the
	 * receivers were set up. onResume, onPause, onUserLeaveHint and onDestroy check it before
	 * touching any of them.
	 */
	private boolean needLogin = false;

	/**
	 * Reloaded from the private_gesture file in onResume. The drawer's gesture pad recognizes
	 * strokes against this library.
	 */
	GestureLibrary gestureLibrary;

	private DbStats dataStore;
	private HomeRefreshReceiver homeRefreshReceiver;
	private WidgetReceiver widgetReceiver;
	private LocaleReceiver localeReceiver;

	/**
	 * Guide popup last shown from switchDrawer. onNewIntent dismisses it on a main intent and sets
	 * the field back to null.
	 */
	public PopupWindow popup = null;

	/**
	 * Time in milliseconds of the last accepted gesture. The gesture listener drops any gesture
	 * that comes less than 1000 ms after it.
	 */
	long lastGestureTime = 0;

	/**
	 * Routes results by request code. On success, codes 1 to 5 each map to one controller call. On
	 * cancel, codes 2 and 3 free the widget id named in the extra, and code 5 closes the open
	 * folder and refreshes. Any other code, or any result other than OK or CANCELED, is ignored,
	 * including the wallpaper chooser's code 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					homeController.addShortcut(data);
					break;
				case 2:
					homeController.resetHome();
					break;
				case 3:
					homeController.removeShortcut(data);
					break;
				case 4:
					homeController.updateShortcut(data);
					break;
				case 5:
					homeController.removeOpenFolderItem();
					break;
				default:
					break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 2:
			case 3:
				if (data != null) {
					// Clean up stillborn widget IDs if the user canceled the operation.
					int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					// -1 is the default handed to getIntExtra, so it marks an intent that carries
					// no widget id. Nothing is deleted then.
					if (appWidgetId != -1) {
						widgetHost.deleteAppWidgetId(appWidgetId);
					}
				}
				break;
			case 5:
				homeController.closeFolderAndRefresh();
			default:
				break;
			}
		}
	}

	public final LauncherUiController getHomeController() {
		return homeController;
	}

	@Override
	protected void onRestart() {
		Logger2.d("Launcher onRestart");
		super.onRestart();
	}

	/**
	 * Stores the controller and activates it at once. onResume deactivates it again, so an overlay
	 * set while the activity is in front stays active only until the next resume.
	 */
	public final void setOverlayController(OverlayController c) {
		overlayController = c;
		overlayController.setActive(true);
	}

	/**
	 * Compares this package with the package of the current home screen. When they differ, it
	 * builds the prompt dialog on the first call, reuses it afterwards, and shows it unless it is
	 * already showing. The negative button and cancel both reveal the intro layout if the intro
	 * has not been marked shown. When this app already is the home screen, the intro is revealed
	 * directly under the same condition.
	 */
	final void checkDefaultLauncher() {
		Logger2.d("checkIsDefaultLauncher");
		String launcher = CommonUtils.getLauncherPackageName(getApplicationContext());
		if (!getPackageName().equals(launcher)) {
			if (defaultLauncherDialog == null) {
				defaultLauncherDialog = new CommonDialog(this);
				StringBuilder sb = new StringBuilder(getString(R.string.not_default_launcher));
				// The instruction text depends on the platform: Jelly Bean or later gets
				// default_launcher_way_2, older versions get default_launcher_way_1.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sb.append(getString(R.string.default_launcher_way_2));
				} else {
					sb.append(getString(R.string.default_launcher_way_1));
				}
				defaultLauncherDialog.setTexts(null, sb.toString(), getString(R.string.ok), getString(R.string.cancel));
				defaultLauncherDialog.setLeftClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						HomeReset.launch(Launcher.this);
					}
				});
				defaultLauncherDialog.setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!userPrefs.isUserIntroUpCallPanelInNormal()) {
							introLayout.setVisibility(View.VISIBLE);
						}
					}
				});
				defaultLauncherDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (!userPrefs.isUserIntroUpCallPanelInNormal()) {
							introLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			if (!defaultLauncherDialog.isShowing()) {
				defaultLauncherDialog.showDialog(true);
				Logger2.d("setDefaultLauncherDlg.showWhenVisible(true)");
			}
		} else {
			if (!userPrefs.isUserIntroUpCallPanelInNormal()) {
				introLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Without a stored user id, the activity opens LoginActivity and finishes before any view,
	 * listener or receiver exists. Otherwise the widget host starts listening and is handed to the
	 * controller's setup, which runs after setContentView. The workspace is then read from the
	 * controller. The search buffer, receivers and screen listener are set up next, and the
	 * default-launcher check comes last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.d("Launcher onCreate");

		userPrefs = new AppPreferences(this);
		
		if (TextUtils.isEmpty(userPrefs.getUserId())) {
			needLogin = true;
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		widgetHost = new LauncherCallbacks(getApplicationContext());
		widgetHost.startListening();

		homeController = new LauncherUiController();

		setContentView(R.layout.activity_launcher_layout);
		gesturePicture = findViewById(R.id.gesture_picture);

		homeController.setup(this, widgetHost);
		workspace = homeController.getWorkspace();

		introLayout = findViewById(R.id.user_intro_layout);
		// Hidden until checkDefaultLauncher or onResume reveals it. Touching it opens the drawer,
		// and opening the drawer marks the intro as shown and hides the layout again.
		introLayout.setVisibility(View.GONE);
		introLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				setDrawerOpen(true);
				return true;
			}
		});

		drawer = (SlidingDrawer) findViewById(R.id.launcher_drawer);
		drawerBackground = findViewById(R.id.drawer_bg);
		// The drawer always starts closed. Its background view catches touches outside the drawer
		// and closes it.
		drawer.close();
		drawerBackground.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setDrawerOpen(false);
				return true;
			}
		});

		indicator = (Indicator) findViewById(R.id.home_indicator);

		dataStore = new DbStats(this);
		// The listener reacts only to the keys effect_type, is_workspace_loop and
		// is_silde_wallpaper. All other keys are ignored.
		dataStore.addPreferenceListener(preferenceListener);

		homeRefreshReceiver = new HomeRefreshReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.valvatec.action.homeview.refresh");
		registerReceiver(homeRefreshReceiver, filter1);

		widgetReceiver = new WidgetReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.valvatec.action.MASKWIDGET_UPDATE");
		filter2.addAction("com.valvatec.action.MASKWIDGET_DELETED");
		registerReceiver(widgetReceiver, filter2);

		// locale change
		localeReceiver = new LocaleReceiver();
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeReceiver, filter3);

		searchText = new SpannableStringBuilder();
		// Empty buffer with the cursor at 0. onKeyDown types into it, and onSearchRequested
		// empties it after each search.
		Selection.setSelection(searchText, 0);

		LauncherApplication.addScreenListener(new ScreenReceiver.OnScreenChangeListener() {
			@Override
			public void onScreenChange(String action) {
				Logger2.d("onScreenChange: " + action + " - " + LauncherSettings.isConfigured);
				if (!LauncherSettings.isConfigured)
					return;
				// The first test adds nothing to the second, so only a screen-off event acts, and
				// only while private mode is on. The activity then finishes, starts a fresh
				// instance in a new task, clears the flag, and broadcasts a refresh with anim
				// false. That broadcast has no privacy extra, so HomeRefreshReceiver also keeps
				// the flag false.
				if (!Intent.ACTION_SCREEN_ON.equals(action) && Intent.ACTION_SCREEN_OFF.equals(action)) {
					//handle it only in Privacy-Mode
					finish();
					Logger2.d("Intent.ACTION_SCREEN_OFF.equals(action)");
					Intent intent = new Intent(Launcher.this, Launcher.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					//reset to normal-mode
					LauncherSettings.isConfigured = false;
					sendBroadcast(new Intent("com.valvatec.action.homeview.refresh").putExtra("anim", false));
				}
			}
		});
		// Called last because it and its dialog callbacks use userPrefs and introLayout, both of
		// which are assigned above.
		checkDefaultLauncher();
	}

	/**
	 * After a normal onCreate, each resume reloads the gesture library and opens
	 * AddGestureActivity when loading fails. It then reveals the intro under the dialog rule,
	 * turns off any overlay controller, updates the menu and clears stopped. After a login
	 * redirect, only the superclass runs.
	 */
	@Override
	protected void onResume() {
		Logger2.d("Launcher onResume getLauncherDefault:" + CommonUtils.getLauncherPackageName(this));
		super.onResume();
		if (!needLogin) {
			gestureLibrary = GestureLibraries.fromFile(getFilesDir() + "/private_gesture");
			if (!gestureLibrary.load()) {
				Intent intent = new Intent(this, AddGestureActivity.class);
				startActivity(intent);
			}
			// The intro is revealed here only when the default-launcher dialog has been created
			// and is no longer showing. A launcher that never needed the prompt gets its intro
			// from checkDefaultLauncher instead.
			if (defaultLauncherDialog != null && !defaultLauncherDialog.isShowing()) {
				if (!userPrefs.isUserIntroUpCallPanelInNormal()) {
					introLayout.setVisibility(View.VISIBLE);
				}
			}
			if (overlayController != null) {
				overlayController.setActive(false);
			}
			homeController.updateMenu();
			stopped = false;
			checkVipAndAppCount();
		}
	}

	/**
	 * Returns at once while the VIP dialog or the secondary dialog is showing, so neither is
	 * interrupted.
	 */
	final void checkVipAndAppCount() {
		Logger2.d("checkVIPAndAppCount---");
		if ((vipDialog != null && vipDialog.isShowing())
				|| (secondaryDialog != null && secondaryDialog.isShowing()))
			return;
		new AppPreferences(this);
	}

	/**
	 * Any drag in progress is cancelled when the activity pauses. After a login redirect there is
	 * no controller, so the step is skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger2.d("Launcher onPause");
		if (!needLogin) {
			homeController.cancelDrag();
		}
	}

	/**
	 * Each Flurry session opened here is closed in onStop, pairing the two with every visible
	 * period of the activity.
	 */
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this);
		Logger2.d("Launcher onStart");
		super.onStart();
	}

	/**
	 * Closing the drawer without animation on stop means the home screen comes back with the
	 * drawer shut. switchDrawer returns early when the drawer was never created.
	 */
	@Override
	protected void onStop() {
		Logger2.d("Launcher onStop"); 
		super.onStop();
		FlurryAgent.onEndSession(this);
		switchDrawer(false, false);
		stopped = true;
	}

	/**
	 * Runs when the user leaves with the home key. If a folder is open, it passes true, true to
	 * setFolderVisible. It then asks the status bar to stop being transparent, but only if the
	 * last broadcast value was true.
	 */
	@Override
	protected void onUserLeaveHint() {
		Logger2.d("onUserLeaveHint onUserLeaveHint");
		// home behavior when we click home key
		super.onUserLeaveHint();

		if (!needLogin) {
			if (homeController.isFolderOpen()) {
				homeController.setFolderVisible(true, true);
			}
			updateStatusBarTransparent(false);
		}
	}

	public final void updateStatusBarTransparent(boolean isTransparent) {
		if (isTransparent != statusBarTransparent) {
			setStatusBarTransparent(isTransparent);
		}
	}

	/**
	 * Broadcasts every time, even when the value has not changed, and then records the value that
	 * updateStatusBarTransparent compares against.
	 */
	public final void setStatusBarTransparent(boolean isTransparent) {
		Intent intent = new Intent("com.android.statusbar.ACTION_TRANSPARENT");
		intent.putExtra("transparent", isTransparent);
		sendBroadcast(intent);
		statusBarTransparent = isTransparent;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent e) {
		return super.onKeyLongPress(keyCode, e);
	}

	/**
	 * Gives the key to the superclass first. If it went unhandled, the input method is not
	 * fullscreen, and the key produces a non-whitespace character, the key is typed into
	 * searchText against the workspace. As soon as the buffer is non-empty, a search starts. For
	 * example, pressing "a" gives uniChar 97, the buffer becomes "a", and onSearchRequested opens
	 * search with "a". A long press of the menu key is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int uniChar = event.getUnicodeChar();
		boolean handled = super.onKeyDown(keyCode, event);
		// A getUnicodeChar of 0 means the key yields no character, so keys like arrows never reach
		// the search buffer.
		boolean isKeyNotWhitespace = uniChar > 0 && !Character.isWhitespace(uniChar);
		if (!handled && (!((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).isFullscreenMode()) && isKeyNotWhitespace) {
			boolean gotKey = TextKeyListener.getInstance().onKeyDown(homeController.getWorkspace(), searchText, keyCode, event);
			if (gotKey && searchText != null && searchText.length() > 0) {
				// something usable has been typed - start a search
				return onSearchRequested();
			}
		}
		//disable menu key
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return handled;
	}

	/**
	 * An intent with the exit extra calls finish, but the remaining steps still run. One with
	 * from_set_default stops here. A main intent closes transient UI: it reports a home press to
	 * the controller, hides the soft keyboard, and dismisses the guide popup. Any exception is
	 * printed and swallowed.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		boolean isHome;
		try {
			Logger2.d("Launcher onNewIntent");
			super.onNewIntent(intent);
			if (intent.getBooleanExtra("exit", false)) {
				finish();
			}

			if (intent.getBooleanExtra("from_set_default", false))
				return;

			final String action = intent.getAction();
			if (Intent.ACTION_MAIN.equals(action)) {
				int flags = intent.getFlags();
				// A home press counts as one on the visible screen only when the intent lacks
				// FLAG_ACTIVITY_BROUGHT_TO_FRONT and the activity is not stopped. For example,
				// pressing home while this screen is shown gives true. An intent that brought the
				// task forward gives false.
				isHome = (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT && !stopped;

				homeController.handleBackPress(isHome);

				View focusedView = getWindow().peekDecorView();

				if (focusedView != null && focusedView.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				}
				if (popup != null) {
					popup.dismiss();
					popup = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Teardown runs only when onCreate got past the login check, matching the receivers that were
	 * registered. The drag layer is fetched from homeController before the controller is released
	 * and set to null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger2.d("onDestroy");
		if (!needLogin) {
			try {
				// A NullPointerException thrown by stopListening is swallowed so the rest of the
				// teardown still runs.
				widgetHost.stopListening();
			} catch (NullPointerException ex) {
			}
			TextKeyListener.getInstance().release();
			homeController.getDragLayer().release();
			AllDataManager.getInstance(this).clearListeners();
			homeController.release();
			homeController = null;
			unregisterReceiver(homeRefreshReceiver);
			unregisterReceiver(widgetReceiver);
			unregisterReceiver(localeReceiver);
		}
	}

	/**
	 * Handles taps on the drawer controls that switchDrawer wires to this activity. Each case logs
	 * its own analytics event. Most cases that leave the home screen close the drawer first
	 * without animation.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.lock_switch:
			Analytics.logEvent(this, "2004");
			DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			ComponentName componentName = new ComponentName(this, DevicePolicyReceiver.class);
			// Locks the screen at once when this app is an active device admin. Otherwise it opens
			// the system request to add it as an admin, with an explanation string.
			if (policyManager.isAdminActive(componentName)) {
				policyManager.lockNow();
			} else {
				Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
				intent.putExtra("android.app.extra.DEVICE_ADMIN", componentName);
				intent.putExtra("android.app.extra.ADD_EXPLANATION", getString(R.string.preference_gesture_doubleclick_lock));
				startActivity(intent);
			}
			break;
		case R.id.advance_switch:
			Analytics.logEvent(this, "2005");
			// A scale-up and a spin play together on the tapped view. Background processes are
			// killed as the animation starts, and the view stays unclickable until it ends, so a
			// second tap cannot start another round.
			AnimationSet set = new AnimationSet(true);

			RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(100);
			rotateAnimation.setRepeatCount(10);

			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(1000);
			scaleAnimation.setRepeatCount(0);

			set.addAnimation(scaleAnimation);
			set.addAnimation(rotateAnimation);

			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					view.setClickable(false);
					killBackgroundApps();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Toast.makeText(getApplicationContext(), getString(R.string.kill_bg_process), Toast.LENGTH_SHORT).show();
					view.setClickable(true);
				}
			});

			view.startAnimation(set);
			break;
		// The icon switches to the pressed variant when Wi-Fi is turned on, and back to the plain
		// one when it is turned off.
		case R.id.wifi_switch:
			Analytics.logEvent(this, "2006");
			if (isWifiOn()) {
				setWifiOn(false);
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_switch));
			} else {
				setWifiOn(true);
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_switch_pressed));
			}
			break;
		// This control reads and sets mobile data state through isMobileDataOn and
		// setMobileDataOn, and swaps its icon the same way as the Wi-Fi toggle.
		case R.id.gps_switch:
			Analytics.logEvent(this, "2007");
			if (isMobileDataOn()) {
				setMobileDataOn(false);
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_switch));
			} else {
				setMobileDataOn(true);
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_switch_pressed));
			}
			break;
		case R.id.more_settings:
			Analytics.logEvent(this, "2008");
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivitySafely(intent);
			break;
		case R.id.wallpaper_switch:
			Analytics.logEvent(this, "2010");
			switchDrawer(false, false);
			// Request code 0 matches no case in onActivityResult, so the chooser's result is
			// ignored.
			startActivityForResult(Intent.createChooser(
					new Intent(Intent.ACTION_SET_WALLPAPER), getText(R.string.chooser_wallpaper)), 0);

			break;
		case R.id.widget_switch:
			Analytics.logEvent(this, "2011");
			switchDrawer(false, false);
			homeController.showView(R.id.widget_view, new BaseAction());
			break;
		case R.id.settings_switch:
			Analytics.logEvent(this, "2012");
			switchDrawer(false, false);
			Intent settingsIntent = new Intent();
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			settingsIntent.setClass(Launcher.this, AppSettingsActivity.class);
			startActivitySafely(settingsIntent);
			break;
		case R.id.screen_switch:
			Analytics.logEvent(this, "2013");
			switchDrawer(false, false);
			homeController.showView(R.id.preview, new BaseAction());
			break;
		case R.id.mode_switch:
			DebugLog.e("privacy_launcher", "click...");
			Analytics.logEvent(this, "2014");
			switchDrawer(false, false);
			// Sending privacy false makes HomeRefreshReceiver clear isConfigured whatever its
			// value, which returns the home view to normal mode.
			Intent refreshIntent = new Intent("com.valvatec.action.homeview.refresh");
			refreshIntent.putExtra("anim", true);
			refreshIntent.putExtra("privacy", false);
			sendBroadcast(refreshIntent);
			DebugLog.e("privacy_launcher", "send...");
			break;
		default:
			break;
		}
	}

	private boolean isWifiOn() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	private void setWifiOn(boolean isOn) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(isOn);
	}

	private boolean isMobileDataOn() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getMobileDataEnabled();
	}

	/**
	 * Calls setMobileDataEnabled by reflection on the runtime class of the ConnectivityManager.
	 * Any failure, such as the method being absent or access being denied, is printed and ignored,
	 * and the data state stays unchanged.
	 */
	private void setMobileDataOn(boolean isOn) {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method setMobileDataEnabledMethod = conMan.getClass().getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.invoke(conMan, isOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 返回当前屏幕亮度
	private static int getScreenBrightness(Activity activity) {
		// Returns the system brightness setting, or 0 when it cannot be read.
		ContentResolver contentResolver = activity.getContentResolver();
		int defaultBrightness = 0;
		try {
			defaultBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultBrightness;
	}

	// 设置亮度
	public static void setScreenBrightness(Activity activity, int brightness) {
		// The window brightness is set as a fraction of 255. For example, 128 gives 128/255, about
		// 0.502, and 255 gives 1.0. The raw value is then written to the system setting and its
		// observers are notified. A failure while writing, for example without permission to
		// change system settings, is printed after the window has already changed.
		try {
			WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
			float mBrightness = (1f / 255 * brightness);
			layoutParams.screenBrightness = Float.valueOf(mBrightness);
			activity.getWindow().setAttributes(layoutParams);
			// 保存设置的屏幕亮度值
			ContentResolver contentResolver = activity.getContentResolver();
			Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
			contentResolver.notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the system to kill the background processes of every package in every running process.
	 * A package that appears in several processes is passed more than once.
	 */
	public final void killBackgroundApps() {
		final ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			String[] pkgList = appProcess.pkgList;
			for (String packageName : pkgList) {
				am.killBackgroundProcesses(packageName);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns false, so the options menu never opens. When no drag is in progress, the key
	 * still reveals an open folder and closes the drawer, unless the controller's current view is
	 * the preview.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		if (!homeController.getWorkspace().isDragging()) {
			if (homeController.isFolderOpen()) {
				homeController.setFolderVisible(true, true);
			}
			// close the drawer unless the preview is showing
			int subViewId = homeController.getCurrentView().getViewId();
			if (subViewId != R.id.preview) {
				if (drawer.isOpened()) {
					switchDrawer(false, false);
				}
			}
		}
		return false;
	}

	public final boolean isDrawerOpen() {

		return drawer.isOpened();
	}

	public final boolean setDrawerOpen(boolean isOpen) {
		return switchDrawer(isOpen, false);
	}

	/**
	 * Returns whether the drawer changed state, and the animate flag only affects closing. A close
	 * request hides the background, closes the drawer and reports it closed, or returns false if
	 * the drawer was already shut. An open request marks the intro shown, shows the gesture guide
	 * on first use, and rewires every control and listener. It then opens the drawer if it is
	 * closed. With no drawer, it returns false.
	 */
	public final boolean switchDrawer(boolean needOpen, final boolean animate) {
		if (drawer == null) {
			return false;
		} else if (needOpen) {
			userPrefs.markUserIntroUpCallPanelShown();
			introLayout.setVisibility(View.GONE);
			if (userPrefs.isFirstUseGesture()) {
				popup = CommonUtils.showGuidePopWindow(this, gesturePicture, getString(R.string.draw_gesture_to_priv_space), true);
				userPrefs.markFirstUseGestureDone();
			}
		} else if (drawer.isOpened()) {
			drawerBackground.setVisibility(View.GONE);
			if (animate) {
				drawer.animateClose();
			} else {
				drawer.close();
			}
			drawer.dispatchClosed();
			return true;
		} else {
			return false;
		}

		if (drawer != null) {
			ImageView lockSwitch = (ImageView) drawer.findViewById(R.id.lock_switch);
			ImageView advanceSwitch = (ImageView) drawer.findViewById(R.id.advance_switch);
			ImageView wifiSwitch = (ImageView) drawer.findViewById(R.id.wifi_switch);
			ImageView gpsSwitch = (ImageView) drawer.findViewById(R.id.gps_switch);
			ImageView moreSettings = (ImageView) drawer.findViewById(R.id.more_settings);
			View wallpaperSwitch = drawer.findViewById(R.id.wallpaper_switch);
			View widgetSwitch = drawer.findViewById(R.id.widget_switch);
			View settingsSwitch = drawer.findViewById(R.id.settings_switch);
			View screenSwitch = drawer.findViewById(R.id.screen_switch);
			final View modeSwitch = drawer.findViewById(R.id.mode_switch);
			final GestureOverlayView launcherGestureView = (GestureOverlayView) drawer.findViewById(R.id.launcher_gesture_view);

			SeekBar seekBar = (SeekBar) drawer.findViewById(R.id.seekBar);

			// On platform versions above 20, the mobile-data toggle is hidden, though it still
			// gets a click listener and an icon below.
			if (LauncherApplication.sdkVersion > 20) {
				gpsSwitch.setVisibility(View.GONE);
			}

			lockSwitch.setOnClickListener(this);
			advanceSwitch.setOnClickListener(this);
			wifiSwitch.setOnClickListener(this);
			gpsSwitch.setOnClickListener(this);
			moreSettings.setOnClickListener(this);
			wallpaperSwitch.setOnClickListener(this);
			widgetSwitch.setOnClickListener(this);
			settingsSwitch.setOnClickListener(this);
			screenSwitch.setOnClickListener(this);
			modeSwitch.setOnClickListener(this);

			final View highHit = drawer.findViewById(R.id.high_hit);
			highHit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					setDrawerOpen(false);
					return true;
				}
			});

			// In private mode, the mode switch and the high_hit area are shown, and the screen
			// switch and gesture pad are hidden. In normal mode it is the reverse. The first time
			// the drawer opens in private mode, a guide popup points at the mode switch after 500
			// ms.
			if (LauncherSettings.isConfigured) {
				modeSwitch.setVisibility(View.VISIBLE);
				screenSwitch.setVisibility(View.GONE);
				launcherGestureView.setVisibility(View.GONE);
				highHit.setVisibility(View.VISIBLE);
				if (userPrefs.isFirstUseMaskNormalChange()) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							popup = CommonUtils.showGuidePopWindow(Launcher.this, modeSwitch, getString(R.string.click_back_normal), false);
							userPrefs.markFirstUseMaskNormalChangeDone();
						}
					}, 500);
				}
			} else {
				modeSwitch.setVisibility(View.GONE);
				screenSwitch.setVisibility(View.VISIBLE);
				launcherGestureView.setVisibility(View.VISIBLE);
				highHit.setVisibility(View.GONE);
			}

			launcherGestureView.setGestureColor(getResources().getColor(R.color.gesture_over));
			launcherGestureView.setGestureStrokeWidth(4f);
			launcherGestureView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {

				@Override
				public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
					// Gestures are debounced by one second. For example, if the last accepted
					// gesture was at 5000 ms, one at 5600 ms is dropped and one at 6200 ms is
					// accepted and becomes the new reference.
					if ((System.currentTimeMillis() - lastGestureTime) < 1000) {
						return;
					} else {
						lastGestureTime = System.currentTimeMillis();
					}

					DebugLog.e("privacy_launcher", "gesture onGesturePerformed ...");
					// Recognition runs before the overlay check, but its result is only used when
					// the callback comes from this drawer's pad.
					ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
					if (overlay != launcherGestureView) {
						DebugLog.e("privacy_launcher", "gesture return ...");
						return;
					}
					boolean success = false;
					for (Prediction prediction : predictions) {
						DebugLog.e("privacy_launcher", "prediction == " + prediction.name + " : score = " + prediction.score);
						// Success needs a prediction named privacy that scores above 3.0. For
						// example, privacy at 2.4 with another name at 5.0 fails, while privacy at
						// 3.6 succeeds and ends the loop.
						if ((prediction.score > 3.0) && prediction.name.equals("privacy")) {
							success = true;
							break;
						}
					}
					if (success) {
						Analytics.logEvent(Launcher.this, "2002");
						setDrawerOpen(false);

						Intent refreshIntent = new Intent("com.valvatec.action.homeview.refresh");
						refreshIntent.putExtra("anim", true);
						refreshIntent.putExtra("privacy", true);

						// The dialog check is deferred 150 ms on the main looper, so it runs after
						// the drawer close and the broadcast below have been issued.
						new Handler(getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								checkVipAndAppCount();
							}
						}, 150);

						// The flag must be true by the time HomeRefreshReceiver handles this
						// broadcast, because the receiver ANDs the privacy extra with the current
						// flag and would otherwise leave private mode off.
						LauncherSettings.isConfigured = true;
						sendBroadcast(refreshIntent);
						// The default-launcher prompt is checked after entering private mode,
						// unless the VIP or secondary dialog is showing.
						if ((vipDialog != null && vipDialog.isShowing())
								|| (secondaryDialog != null && secondaryDialog.isShowing()))
							return;
						checkDefaultLauncher();
					} else {
						Analytics.logEvent(Launcher.this, "2003");
						Toast.makeText(Launcher.this, R.string.gesture_error, Toast.LENGTH_SHORT).show();
					}
				}

			});
			launcherGestureView.addOnGesturingListener(new GestureOverlayView.OnGesturingListener() {
				@Override
				public void onGesturingStarted(GestureOverlayView overlay) {
					DebugLog.e("privacy_launcher", "gesture onGesturingStarted ...");
					// The drawing hint disappears when a stroke begins and is shown again each
					// time the drawer opens.
					View hintView = overlay.findViewById(R.id.add_image_hint);
					hintView.setVisibility(View.GONE);
				}

				@Override
				public void onGesturingEnded(GestureOverlayView overlay) {
					DebugLog.e("privacy_launcher", "gesture onGesturingEnded ...");
				}
			});
			// The toggle icons are refreshed from the live Wi-Fi and mobile data state on every
			// open, so changes made elsewhere are reflected.
			if (isWifiOn()) {
				wifiSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_switch_pressed));
			} else {
				wifiSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_switch));
			}
			if (isMobileDataOn()) {
				gpsSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_switch_pressed));
			} else {
				gpsSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_gps_switch));
			}

			// The bar starts at the current system brightness. Every progress change, whether from
			// the user or from code, goes straight to setScreenBrightness, which reads it as a
			// value out of 255.
			seekBar.setProgress(getScreenBrightness(this));
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Analytics.logEvent(Launcher.this, "2009");
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setScreenBrightness(Launcher.this, progress);
				}
			});
			drawer.findViewById(R.id.add_image_hint).setVisibility(View.VISIBLE);
		}

		// Reached only on an open request. If the drawer is already open, the controls are rewired
		// but the method returns false.
		if (!drawer.isOpened()) {
			Analytics.logEvent(this, "2001");
			drawerBackground.setVisibility(View.VISIBLE);
			drawer.open();
			drawer.dispatchOpened();
			return true;
		}

		return false;
	}

	/**
	 * Runs a global search with the typed text, then clears the buffer so the next key starts a
	 * new query. It always reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		startSearch(searchText.toString(), false, null, true);
		searchText.clear();
		return true;
	}

	/**
	 * Once loading is done, every back press plays the workspace intro animation. Back then closes
	 * the drawer if it is open, and otherwise goes to the controller.
	 */
	@Override
	public void onBackPressed() {
		if (LauncherSettings.isLoaded) {
			Workspace workspace = homeController.getWorkspace();
			workspace.playIntroAnimation();
		}

		// hide drawer
		if (drawer != null && drawer.isOpened()) {
			switchDrawer(false, false);
		} else {
			homeController.onBackPressed();
		}
	}

	/**
	 * Starts an activity, showing a toast if it cannot be started.
	 *
	 * @return Whether the activity was started
	 */
	public final boolean startActivitySafely(Intent intent) {
		try {
			// The new-task flag is ORed into whatever flags the intent already has. A missing
			// activity, a permission error and a null pointer all end in the same toast and a
			// false result.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * No new-task flag is added here, since an activity started in a new task cannot return a
	 * result to this one. Failures show the same toast as a failed start.
	 */
	public final void startActivityForResultSafely(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets fullscreen and no-limits layout together.
	 */
	public final void enterFullScreen() {
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// drop the no-limits layout again after a second
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		}, 1000);
	}

	public final void exitFullScreen() {
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Both widget actions are received, but only MASKWIDGET_UPDATE leads to work. The update is
	 * posted to the handler, which passes the whole intent to the workspace on the handler's
	 * thread.
	 */
	private final class WidgetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				handler.post(new Runnable() {
					public void run() {
						if ("com.valvatec.action.MASKWIDGET_UPDATE".equals(action)) {
							homeController.getWorkspace().updateCustomWidget(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Every private-mode switch goes through here, whether from the gesture pad, the mode switch
	 * or the screen-off listener.
	 */
	private final class HomeRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.valvatec.action.homeview.refresh".equals(intent.getAction())) {
				DebugLog.e("privacy_launcher", "ACTION_HOMEVIEW_REFRESH");
				boolean animate = intent.getBooleanExtra("anim", false);
				// This can only clear the flag, never set it. For example, privacy true with the
				// flag true stays true, privacy false stays false, and privacy true with the flag
				// false stays false.
				LauncherSettings.isConfigured = intent.getBooleanExtra("privacy", false) && LauncherSettings.isConfigured;
				homeController.setHomeVisible(animate);
			}
		}
	}

	/**
	 * A locale change refreshes the workspace, presumably so its text follows the new locale.
	 */
	private final class LocaleReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
				homeController.refreshWorkspace();
			}
		}
	}

	/**
	 * Applies preference changes to the running launcher and to LauncherSettings. It stays
	 * registered after onDestroy, so each branch has to cope with homeController being null.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("effect_type".equals(key)) {
				int value = dataStore.getEffectType();
				if (homeController != null) {
					Workspace workspace = homeController.getWorkspace();
					if (workspace != null) {
						// resetPageAlpha compares the effect being left (still in rotation) with the new one
						homeController.getWorkspace().resetPageAlpha(value);
						// A value of 6 additionally calls randomizeScrollType on the workspace.
						if (value == 6) {
							homeController.getWorkspace().randomizeScrollType();
						}
					}
				}
				// LauncherSettings.rotation is updated even when there is no controller or
				// workspace, so the new value is kept for later.
				LauncherSettings.rotation = value;
			} else if ("is_workspace_loop".equals(key)) {
				// Here the loop preference is stored as hasCustomLayout. Like the next branch, it
				// only forgets the loaded wallpaper on Ice Cream Sandwich or later when either
				// flag is false.
				LauncherSettings.hasCustomLayout = dataStore.isWorkspaceLoop();
				// If changing this requires us to refresh the current wall-paper, do that.
				if (LauncherApplication.isIceCreamSandwichOrLater() && (!LauncherSettings.hasCustomLayout || !LauncherSettings.showTitles)) {
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(Launcher.this.getApplicationContext());
					wallpaperManager.forgetLoadedWallpaper();
				}
			} else if ("is_silde_wallpaper".equals(key)) {
				// This branch stores the slide-wallpaper preference as showTitles, and it is the
				// only one that also pushes the value to the drag layer.
				LauncherSettings.showTitles = dataStore.isSlideWallpaper();
				// If changing this requires us to refresh the current wall-paper, do that.
				if (LauncherApplication.isIceCreamSandwichOrLater() && (!LauncherSettings.hasCustomLayout || !LauncherSettings.showTitles)) {
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(Launcher.this.getApplicationContext());
					wallpaperManager.forgetLoadedWallpaper();
				}
				// A closed launcher's listener stays registered; it has no home screen left.
				DragLayer mDragLayer = homeController == null ? null : homeController.getDragLayer();
				if (mDragLayer != null)
					mDragLayer.setSlideWallpaper(LauncherSettings.showTitles);
			}
		}
	};

}
