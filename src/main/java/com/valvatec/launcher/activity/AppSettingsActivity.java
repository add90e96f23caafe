/*
 * Builds a settings screen where each row, when tapped, opens a dialog, opens another screen or
 * toggles a stored preference, all dispatched through the single onClick switch on the view id.
 * Toggle rows read the check box's current state, write the opposite value to DbStats and to a
 * static LauncherSettings field, and then flip the box. The update check runs on a background
 * thread and posts a result code to updateHandler, which shows the dialog or toast on the main
 * thread. Turning the status bar option off requires a password check through
 * CheckAccountActivity, whose result arrives in onActivityResult.
 */
package com.valvatec.launcher.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.pribevia.privacy.notification.NotifycationService;
import com.valvatec.BaseActivity;
import com.valvatec.api.task.AppUpdateChecker;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.setting.FeedBackActivity;
import com.valvatec.setting.RecommendAppdActivity;
import com.valvatec.user.LoginActivity;
import com.valvatec.user.UserInfoActivity;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.ListDialog;
import com.valvatec.util.Logger2;
import com.valvatec.view.CommonDialog;

public class AppSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public and static, so it is shared across instances; this class only ever sets it to true,
     * right after launching the accessibility settings screen.
     */
    public static boolean accessibilityOpened = false;
    private RelativeLayout accountLayout;
    private TextView accountNameText;
    AppPreferences appInfo;
    private RelativeLayout appRecommendLayout;
    private TextView appVersionText;
    private CheckBox enableStatusBarCheck;
    private RelativeLayout enableStatusBarLayout;
    private RelativeLayout statusBarShelterLayout;
    private RelativeLayout feedbackLayout;
    private ListDialog effectDialog;
    private CheckBox loopScrollCheck;
    private RelativeLayout loopScrollLayout;
    private RelativeLayout launcherLayout;

    private TextView privGestureText;
    private RelativeLayout privGestureLayout;
    /**
     * Labels from scroll_effect_list, indexed by the effect type stored in DbStats; onCreate,
     * onResume and the effect dialog all look labels up by that index, so a stored value outside
     * the array bounds would throw there.
     */
    String[] scrollEffects;
    TextView scrollDownText;
    private RelativeLayout softUpdateLayout;
    private CheckBox wallpaperScrollCheck;
    private RelativeLayout wallpaperScrollLayout;
    /**
     * Becomes true only after CheckAccountActivity returns RESULT_OK for request code 1, and lasts
     * for this activity instance, so a later disable in the same session skips the password
     * screen.
     */
    private boolean checkAccountPassed = false;
    /**
     * Created while the activity is constructed, so it runs on the main thread; the update thread
     * posts 1 when a newer version exists, 2 when there is none and 3 when the check failed.
     */
    private Handler updateHandler = new Handler() {
        @Override  // android.os.Handler
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The check can finish after the user has left, so no dialog is built for an
                    // activity that is already finishing.
                    if (isFinishing()) {
                        break;
                    }
                    CommonDialog commonDialog = new CommonDialog(AppSettingsActivity.this);
                    // Body text is the stored update description, a CRLF line break and the size
                    // from getSelfAppUpdateSize formatted through the app_size string.
                    commonDialog.setTexts(AppSettingsActivity.this.getString(R.string.check_soft_update), AppSettingsActivity.this.appInfo.getSelfAppDesc() + "\r\n" + AppSettingsActivity.this.getString(R.string.app_size, new Object[]{Long.valueOf(AppSettingsActivity.this.appInfo.getSelfAppUpdateSize())}), AppSettingsActivity.this.getString(R.string.app_recom_update), AppSettingsActivity.this.getString(R.string.cancel));
                    commonDialog.setLeftClickListener(new View.OnClickListener() {
                        @Override  // android.view.View.OnClickListener
                        public final void onClick(View arg0) {
                            String url = AppSettingsActivity.this.appInfo.getSelfAppUrl();
                            // When the store app is installed and the update URL is a Play Store
                            // link, the store listing for this package opens through a market URI;
                            // otherwise the URL opens as a plain VIEW intent.
                            if (CommonUtils.isPackageInstalled(AppSettingsActivity.this, "com.android.vending") && url.contains("play.google")) {
                                Logger2.d("");
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + AppSettingsActivity.this.getPackageName()));
                                AppSettingsActivity.this.startActivity(intent);
                                return;
                            }
                            Logger2.d("");
                            Intent download = new Intent();
                            download.setAction("android.intent.action.VIEW");
                            // Catches a failure to parse the URL or to start an activity for it,
                            // for example when nothing can handle it; the error is only printed.
                            try {
                                download.setData(Uri.parse(url));
                                AppSettingsActivity.this.startActivity(download);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    commonDialog.setNegativeListener(new View.OnClickListener() {
                        @Override  // android.view.View.OnClickListener
                        public final void onClick(View arg0) {
                        }
                    });
                    commonDialog.showDialog(true);
                    break;
                case 2:
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(AppSettingsActivity.this, R.string.no_new_version, 0).show();
                    break;
                case 3:
                    Toast.makeText(AppSettingsActivity.this, R.string.get_new_version_failed, 0).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override  // android.app.Activity
    protected void onStart() {
        // The Flurry session is opened in onStart and closed in onStop, so it covers exactly the
        // time the screen is visible.
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override  // android.app.Activity
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override  // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        // 1 is Window.FEATURE_NO_TITLE; window features must be requested before setContentView.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting_activity_layout);
        initTitleView(getString(R.string.app_settings));
        titleView.setBackgroundColorRes(R.color.title_file_bg);
        this.appInfo = new AppPreferences(this);
        this.scrollEffects = getResources().getStringArray(R.array.scroll_effect_list);
        this.loopScrollLayout = (RelativeLayout) findViewById(R.id.loop_scroll_layout);
        this.wallpaperScrollLayout = (RelativeLayout) findViewById(R.id.wallpaper_scroll_layout);
        this.accountLayout = (RelativeLayout) findViewById(R.id.account_layout);
        this.softUpdateLayout = (RelativeLayout) findViewById(R.id.soft_update_layout);
        this.appRecommendLayout = (RelativeLayout) findViewById(R.id.app_recommend_layout);
        this.launcherLayout = (RelativeLayout) findViewById(R.id.lanucher_layout);
        this.privGestureLayout = (RelativeLayout) findViewById(R.id.priv_guesture_layout);

        this.enableStatusBarLayout = (RelativeLayout) findViewById(R.id.enable_status_bar_layout);
        this.statusBarShelterLayout = (RelativeLayout) findViewById(R.id.status_bar_shelter_setting);
        this.privGestureText = (TextView) findViewById(R.id.tv_priv_guesture);
        this.feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
        this.accountNameText = (TextView) findViewById(R.id.account_name);
        this.appVersionText = (TextView) findViewById(R.id.soft_app_version);
        this.scrollDownText = (TextView) findViewById(R.id.scroll_down);
        this.wallpaperScrollCheck = (CheckBox) findViewById(R.id.wallpaper_scroll_check);
        this.loopScrollCheck = (CheckBox) findViewById(R.id.loop_scroll_check);
        this.enableStatusBarCheck = (CheckBox) findViewById(R.id.enable_status_bar_check);
        findViewById(R.id.upgrade_vip_item).setOnClickListener(this);
        // 8 is View.GONE; the hidden item still gets this listener, but onClick has no case for
        // its id, so a click would reach the empty default branch.
        findViewById(R.id.upgrade_vip_layout).setVisibility(8);
        this.accountLayout.setOnClickListener(this);
        this.softUpdateLayout.setOnClickListener(this);
        this.appRecommendLayout.setOnClickListener(this);
        this.launcherLayout.setOnClickListener(this);
        this.privGestureLayout.setOnClickListener(this);
        this.feedbackLayout.setOnClickListener(this);
        this.loopScrollLayout.setOnClickListener(this);
        this.wallpaperScrollLayout.setOnClickListener(this);
        this.enableStatusBarLayout.setOnClickListener(this);
        this.statusBarShelterLayout.setOnClickListener(this);
        findViewById(R.id.rate_mask_layout).setOnClickListener(this);
        int value = new DbStats(this).getEffectType();
        // The stored effect index selects which label from scroll_effect_list is shown.
        this.scrollDownText.setText(this.scrollEffects[value]);
        String versionName = CommonUtils.getVersionName(this);
        if (!TextUtils.isEmpty(versionName)) {
            this.appVersionText.setText(getString(R.string.soft_update_version, new Object[]{versionName}));
        }
        // The boxes themselves ignore taps, so each tap reaches the row's listener, which writes
        // the new value to storage before flipping the box; this keeps the box and the stored
        // value in step.
        this.loopScrollCheck.setClickable(false);
        this.wallpaperScrollCheck.setClickable(false);
        this.enableStatusBarCheck.setClickable(false);
        // Each read builds a fresh DbStats from the context; no instance is kept between calls.
        this.loopScrollCheck.setChecked(new DbStats(this).isWorkspaceLoop());
        this.wallpaperScrollCheck.setChecked(new DbStats(this).isSlideWallpaper());

        new DbStats(this);
        // The status bar box always starts unchecked, whatever value is stored.
        this.enableStatusBarCheck.setChecked(false);

        hideNotificationViews();

    }

    /**
     * Hides both the enable row and the status_bar_setting group; the shelter row still has a
     * listener, but onClick has no case for its id.
     */
    private void hideNotificationViews() {
        this.enableStatusBarLayout.setVisibility(View.GONE);
        findViewById(R.id.status_bar_setting).setVisibility(View.GONE);
    }

    @Override  // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so that returning from LoginActivity or UserInfoActivity shows
        // the current account name, or not_login when the stored name is empty.
        if (TextUtils.isEmpty(this.appInfo.getUserName())) {
            this.accountNameText.setText(R.string.not_login);
        } else {
            this.accountNameText.setText(this.appInfo.getUserName());
        }
        if (this.scrollDownText != null) {
            // The effect label is refreshed as well, in case the stored index changed while this
            // screen was in the background.
            int value = new DbStats(this).getEffectType();
            this.scrollDownText.setText(this.scrollEffects[value]);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View arg0) {
        Logger2.d("onClick " + arg0.getId());
        switch (arg0.getId()) {
            case R.id.lanucher_layout:
                // Builds a new list dialog on each tap; the chosen position is stored as the
                // effect type, mirrored into LauncherSettings.rotation and shown as the label, so
                // positions must follow the order of scroll_effect_list.
                ImageTextAdapter imageTextAdapter = new ImageTextAdapter(this, getResources().getStringArray(R.array.scroll_effect_list));
                ListDialog dialog = new ListDialog(this);
                dialog.setTitleText(getString(R.string.select_dialog));
                dialog.setAdapter(imageTextAdapter);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override  // android.widget.AdapterView.OnItemClickListener
                    public final void onItemClick(AdapterView<?> arg02, View arg1, int arg2, long arg3) {
                        new DbStats(getApplicationContext()).setEffectType(arg2);
                        LauncherSettings.rotation = arg2;
                        if (AppSettingsActivity.this.scrollDownText != null) {
                            AppSettingsActivity.this.scrollDownText.setText(AppSettingsActivity.this.scrollEffects[arg2]);
                        }
                        // Positions 0 to 6 each log their own event id; any higher position logs
                        // nothing.
                        switch (arg2) {
                            case 0:
                                Analytics.logEvent(AppSettingsActivity.this, "3001");
                                break;
                            case 1:
                                Analytics.logEvent(AppSettingsActivity.this, "3002");
                                break;
                            case 2:
                                Analytics.logEvent(AppSettingsActivity.this, "3003");
                                break;
                            case 3:
                                Analytics.logEvent(AppSettingsActivity.this, "3004");
                                break;
                            case 4:
                                Analytics.logEvent(AppSettingsActivity.this, "3005");
                                break;
                            case 5:
                                Analytics.logEvent(AppSettingsActivity.this, "3006");
                                break;
                            case 6:
                                Analytics.logEvent(AppSettingsActivity.this, "3007");
                                break;
                        }
                    }
                });
                // Kept in a field so that onPause can dismiss it.
                this.effectDialog = dialog;
                if (!isFinishing()) {
                    this.effectDialog.show();
                    return;
                }
                return;
            case R.id.loop_scroll_layout:
                // Example: if the box is checked, false is written to
                // LauncherSettings.hasCustomLayout and to the workspace loop setting, and the box
                // is then unchecked; an unchecked box goes the other way.
                boolean isChecked = this.loopScrollCheck.isChecked();
                if (isChecked) {
                    LauncherSettings.hasCustomLayout = false;
                    new DbStats(this).setWorkspaceLoop(false);

                } else {
                    LauncherSettings.hasCustomLayout = true;
                    new DbStats(this).setWorkspaceLoop(true);
                }
                this.loopScrollCheck.setChecked(!isChecked);
                return;
            case R.id.wallpaper_scroll_layout:
                // Same toggle pattern as loop scrolling, this time for the slide wallpaper setting
                // and LauncherSettings.showTitles.
                boolean isChecked2 = this.wallpaperScrollCheck.isChecked();
                if (isChecked2) {
                    LauncherSettings.showTitles = false;
                    new DbStats(this).setSlideWallpaper(false);

                } else {
                    LauncherSettings.showTitles = true;
                    new DbStats(this).setSlideWallpaper(true);
                }
                this.wallpaperScrollCheck.setChecked(!isChecked2);
                return;
            case R.id.priv_guesture_layout:
                // Logs one of two events depending on LauncherSettings.isConfigured, then always
                // asks for the password with from=1, which on success opens AddGestureActivity.
                if (!LauncherSettings.isConfigured) {
                    Analytics.logEvent(this, "3010");
                } else {
                    Analytics.logEvent(this, "3011");
                }
                startActivity(new Intent(this, CheckAccountActivity.class).putExtra("from", 1));
                return;
            case R.id.enable_status_bar_layout:
                // When the box is checked, disabling needs a password check unless one has already
                // passed; request code 1 brings the result back to onActivityResult.
                if (this.enableStatusBarCheck.isChecked()) {
                    if (this.checkAccountPassed) {
                        disableStatusBar();
                        return;
                    } else {
                        startActivityForResult(new Intent(this, CheckAccountActivity.class).putExtra("from", 2), 1);
                        return;
                    }
                } else {
                    // When enabling, the flag is stored first; if NotifycationService.connected is
                    // true the box is checked at once, otherwise accessibility settings open with
                    // request code 0.
                    new DbStats(this).setFakeStatusbarEnabled(true);
                    if (NotifycationService.connected) {
                        this.enableStatusBarCheck.setChecked(true);
                        getApplicationContext();
                        return;
                    }
                    try {
                        startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
                        accessibilityOpened = true;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            case R.id.feedback_layout:
                Analytics.logEvent(this, "3021");
                startActivity(new Intent(this, FeedBackActivity.class));
                return;
            case R.id.app_recommend_layout:
                Analytics.logEvent(this, "3013");
                // Recommendations open only when the token held by helper is non-empty; otherwise
                // the tap only logs the event.
                if (!TextUtils.isEmpty(helper.getToken())) {
                    startActivity(new Intent(this, RecommendAppdActivity.class));
                    return;
                }
                return;
            case R.id.soft_update_layout:
                // The network check runs off the main thread; the second argument is 1 when the
                // store app is installed and 0 otherwise, and the sign of the result selects
                // message 1, 2 or 3.
                new Thread() {
                    @Override  // java.lang.Thread, java.lang.Runnable
                    public final void run() {
                        int checkResult = new AppUpdateChecker(AppSettingsActivity.this).checkAppUpdate(CommonUtils.getVersionName(AppSettingsActivity.this), CommonUtils.isPackageInstalled(AppSettingsActivity.this, "com.android.vending") ? 1 : 0);
                        if (checkResult > 0) {
                            if (AppSettingsActivity.this.updateHandler != null) {
                                AppSettingsActivity.this.updateHandler.sendMessage(AppSettingsActivity.this.updateHandler.obtainMessage(1));
                            }
                        } else if (checkResult == 0) {
                            if (AppSettingsActivity.this.updateHandler != null) {
                                AppSettingsActivity.this.updateHandler.sendMessage(AppSettingsActivity.this.updateHandler.obtainMessage(2));
                            }
                        } else if (AppSettingsActivity.this.updateHandler != null) {
                            AppSettingsActivity.this.updateHandler.sendMessage(AppSettingsActivity.this.updateHandler.obtainMessage(3));
                        }
                    }
                }.start();
                return;
            case R.id.account_layout:
                // An empty stored user name sends the user to log in; any other name opens the
                // account details.
                if (TextUtils.isEmpty(this.appInfo.getUserName())) {
                    startActivity(new Intent(this, LoginActivity.class));
                    return;
                } else {
                    startActivity(new Intent(this, UserInfoActivity.class));
                    return;
                }
            case R.id.rate_mask_layout:
                CommonUtils.openAppInMarket(this);
                return;
            default:
                return;
        }
    }


    /**
     * Clears the stored fake status bar flag and unchecks the box; it is reached only after the
     * password check has passed.
     */
    private void disableStatusBar() {
        new DbStats(this).setFakeStatusbarEnabled(false);
        this.enableStatusBarCheck.setChecked(false);
        getApplicationContext();
    }

    @Override  // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the return from accessibility settings, and it always leaves the box
        // unchecked; request code 1 with RESULT_OK (-1) comes from CheckAccountActivity in mode 2.
        if (requestCode == 0) {
            new DbStats(this);
            this.enableStatusBarCheck.setChecked(false);
        } else if (requestCode == 1 && resultCode == -1) {
            this.checkAccountPassed = true;
            disableStatusBar();
        }
    }

    @Override  // android.app.Activity
    protected void onPause() {
        super.onPause();
        // Dismisses the effect dialog when the screen is paused without finishing, for example
        // when another activity covers it.
        if (!isFinishing() && this.effectDialog != null && this.effectDialog.isShowing()) {
            this.effectDialog.dismiss();
        }
    }

    @Override  // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        // Same dismissal as in onPause, guarded by the same checks.
        if (!isFinishing() && this.effectDialog != null && this.effectDialog.isShowing()) {
            this.effectDialog.dismiss();
        }
    }
}
