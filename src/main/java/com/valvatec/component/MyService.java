/*
 * Runs one background action per start request, chosen by the intent's action string, each on a
 * new thread. Network-bound actions add their own action string to the preferences'
 * unfinished-transaction list when they fail and remove it when they succeed. When connectivity
 * returns, checkUnfinishNetTransaction restarts the service once per listed string, which gives
 * retries across network loss. The upgrade check re-arms itself five days ahead and stores that
 * time, so boot can restore or run it. The network-change branch resets
 * BootReceiver.canHandleNetChange, closing the throttle opened by the receiver.
 */
package com.valvatec.component;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pribevia.privacy.R;
import com.valvatec.files.FileVault;
import com.valvatec.files.MediaThumbnails;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.model.UpgradeInfo;
import com.valvatec.network.UpgradeChecker;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.util.VipCheckScheduler;

import java.util.List;

public class MyService extends Service {

    /**
     * Created in onCreate and read by the worker threads started in onStart, so onCreate must have
     * run first, which the service lifecycle guarantees.
     */
    private AppPreferences prefs;

    private MediaThumbnails thumbnailManager;

    private FileVault fileManager;

    private Context context;

    /**
     * True while handleAppReplaced runs. Either replacement action arriving in that time skips its
     * work instead of repeating it.
     */
    private boolean packageReplacing = false;

    public static boolean initialized = false;


    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so the service is only used through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.d("MyService onCreate");
        // The service itself serves as the context for every helper it builds.
        context = this;
        prefs = new AppPreferences(context);
        thumbnailManager = new MediaThumbnails(getApplicationContext());
        fileManager = new FileVault(context);
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger2.d("MyService onStart intent=" + intent);

        // A restart with a null intent, or a request without an action, does nothing.
        if (intent == null || intent.getAction() == null) {
            return ;
        }

        final String action = intent.getAction();

        Logger2.d("MyService action:" + action);

        // Each start request gets its own thread and onStart returns at once. Several actions can
        // therefore run at the same time and in any order.
        Thread thread = new Thread() {
            @Override
            public final void run() {
                if (ACTION_HANDLE_BOOT_COMPLETED.equals(action)) {
                    // Boot arms the VIP check with checkNow true, so it also runs right away.
                    setSyncEnabled(true);
                    // The upgrade check's alarm comes back at its stored time; one that is missing or past runs now.
                    long upgradeTime = prefs.getSoftwareUpgradeDaytime();
                    if (upgradeTime > System.currentTimeMillis()) {
                        scheduleSoftwareUpgrade(upgradeTime);
                    } else {
                        checkSoftwareUpgrade();
                    }
                } else if (ACTION_HANDLE_NETWORK_STATUS_CHANGE.equals(action)) {
                    ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeInfo = connMan.getActiveNetworkInfo();
                    // Counts as connected only when an active network exists and reports itself
                    // connected. Only then are queued transactions replayed.
                    boolean activeConnected = activeInfo != null && activeInfo.isConnected();

                    Logger2.d("handleNetConnChange Connecting changed: connected=" + activeConnected);

                    if (activeConnected) {
                        checkUnfinishNetTransaction();
                    }

                    // Reset whether or not a connection was found, so the next connectivity
                    // broadcast is handled again.
                    BootReceiver.canHandleNetChange = true;

                } else if (ACTION_CHECK_SOFTWARE_UPGRADE.equals(action)) {
                    checkSoftwareUpgrade();
                } else if (ACTION_INIT_APP.equals(action)) {
                    initApp();
                } else if (ACTION_REPLACE_APP.equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    // Acts only when the extra names this app; a missing or foreign package name
                    // is ignored.
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName())) {
                        if (!packageReplacing) {
                            handleAppReplaced();
                        }
                    }
                } else if (ACTION_HANDLE_SELF_PACKAGE_REPLACED.equals(action)) {
                    if (!packageReplacing) {
                        handleAppReplaced();
                    }
                } else if (ACTION_CHECK_UNFINISH_NET_TRANSCTION.equals(action)) {
                    checkUnfinishNetTransaction();
                } else if (ACTION_GET_APPID_FROM_SERVER.equals(action)) {
                    // Skipped once an app id above 0 is stored. fetchAppId returns 1 on success,
                    // which removes the queued entry. The values -1 (network) and -2 (server) keep
                    // the entry for a retry on the next reconnect.
                    if (prefs.getAppId() <= 0) {
                        if (new UpgradeChecker(context).fetchAppId() == 1) {
                            prefs.removeUnfinishedTransaction(ACTION_GET_APPID_FROM_SERVER);
                        }else {
                            prefs.addUnfinishedTransaction(ACTION_GET_APPID_FROM_SERVER);
                        }
                    }
                } else if (ACTION_INIT_THUMBNAILS.equals(action)) {
                    initThumbnails();
                } else if (ACTION_AUTO_CLOUD_SYNC.equals(action)) {
                } else if (ACTION_REGISTER_DEVICE_INFOS.equals(action)) {
                    registerDeviceInfos();
                } else if (ACTION_REFRESH_DEVICE_INFOS.equals(action)) {
                    refreshDeviceInfos();
                } else if (ACTION_USER_PURCHASE_UPLOAD.equals(action)) {
                    uploadPurchase();
                } else if (ACTION_CHECK_USER_VIP_STATUS.equals(action)) {
                    checkVipStatus();
                } else if (ACTION_INIT_AFTER_LOGIN.equals(action)) {
                    // The session is reloaded before the scan, and Analytics.onLogin runs only
                    // after both finish.
                    fileManager.reloadSession();
                    fileManager.scanAllTypes();
                    Analytics.onLogin(MyService.this);
                } else if (ACTION_DOWNLOAD_DROPBOX_SO_FILE.equals(action)) {
                } else if (ACTION_REPORT_BUTTON_STATUS.equals(action)) {
                    reportButtonStatus();
                }
            }
        };
        thread.start();
    }

    /**
     * Does nothing without a stored user token. A successful sync removes the queued entry and
     * re-arms the VIP check without an immediate run. A failed sync queues the entry for a retry
     * on reconnect.
     */
    protected final void checkVipStatus() {
        String token = prefs.getUserToken();
        if (!TextUtils.isEmpty(token)) {
            UserAccountClient loader = new UserAccountClient(context);
            boolean result = loader.syncUserInfo();

            if (result) {
                prefs.removeUnfinishedTransaction(ACTION_CHECK_USER_VIP_STATUS);
                VipCheckScheduler.scheduleVipCheck(context, false);
            } else {
                prefs.addUnfinishedTransaction(ACTION_CHECK_USER_VIP_STATUS);
            }
        }
    }

    /**
     * Reads the pending checkout from preferences. It returns without queueing a retry if type,
     * sku or token is empty, or if type is not a positive integer. For example, "2" gives 2, while
     * "0" or "abc" returns. An end time that cannot be parsed is sent as 0. On success the stored
     * fields are blanked and a VIP status check is started to pick up the result. On failure the
     * action is queued.
     */
    protected final void uploadPurchase() {
        String type = prefs.getUploadCheckoutType();
        String sku = prefs.getUploadCheckoutSku();
        String token = prefs.getUploadCheckoutToken();
        String endtimeString = prefs.getUploadCheckoutEndtime();
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(sku) || TextUtils.isEmpty(token)) {
            return ;
        }
        int checkoutType = 0;
        try {
            checkoutType = Integer.parseInt(type);
            if (checkoutType <= 0) return ;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return;
        }
        long checkoutEndtime = 0L;
        try {
            checkoutEndtime = Long.parseLong(endtimeString);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        UserAccountClient loader = new UserAccountClient(context);
        boolean result = loader.uploadPurchase(checkoutType, sku, token, checkoutEndtime);

        if (result) {
            prefs.removeUnfinishedTransaction(ACTION_USER_PURCHASE_UPLOAD);
            prefs.setUploadCheckoutType("");
            prefs.setUploadCheckoutEndtime("");
            prefs.setUploadCheckoutSku("");
            prefs.setUploadCheckoutToken("");
            startService(new Intent(context, MyService.class).setAction(MyService.ACTION_CHECK_USER_VIP_STATUS));
        } else {
            prefs.addUnfinishedTransaction(ACTION_USER_PURCHASE_UPLOAD);
        }
    }

    /**
     * Same pattern as registerDeviceInfos, but calls refreshDevice. The result decides whether its
     * action string leaves or joins the unfinished list.
     */
    protected final void refreshDeviceInfos() {
        DeviceRegistrar registration = new DeviceRegistrar(this);
        boolean result = registration.refreshDevice();
        if (result) {
            prefs.removeUnfinishedTransaction(ACTION_REFRESH_DEVICE_INFOS);
        } else {
            prefs.addUnfinishedTransaction(ACTION_REFRESH_DEVICE_INFOS);
        }
    }

    /**
     * A successful registration removes the action from the unfinished list; a failed one adds it,
     * so the next reconnect retries it.
     */
    protected final void registerDeviceInfos() {
        DeviceRegistrar loader = new DeviceRegistrar(this);
        boolean result = loader.registerDevice();
        if (result) {
            prefs.removeUnfinishedTransaction(ACTION_REGISTER_DEVICE_INFOS);
        } else {
            prefs.addUnfinishedTransaction(ACTION_REGISTER_DEVICE_INFOS);
        }
    }

    protected final void initThumbnails() {
        // Uses a new local instance built from the service context; the thumbnailManager field is
        // not used here.
        MediaThumbnails thumbnailManager = new MediaThumbnails(context);
        thumbnailManager.syncThumbnails();
    }

    /**
     * 查看app未完成的网络事务
     */
    private void checkUnfinishNetTransaction() {
        // A null or empty list returns at once.
        List<String> transactions = prefs.getUnfinishedTransactions();
        if (null == transactions || transactions.size() == 0) {
            return ;
        }

        // Each listed string becomes its own start request and so its own thread. Entries stay in
        // the list until that action's handler removes them on success.
        for (String action : transactions) {
            Logger2.d("checkUnfinishNetTransaction :" + action);
            startService(new Intent(this, MyService.class).setAction(action));
        }
    }

    protected final void handleAppReplaced() {
        // The flag spans the device refresh and the VIP-check rescheduling. Replacement requests
        // that arrive during that time are skipped.
        packageReplacing = true;

        //update device info
        refreshDeviceInfos();

        setSyncEnabled(true);

        packageReplacing = false;
    }


    /**
     * Order: register the device, arm the VIP check without running it now, load all media items,
     * then check for an upgrade, which also arms the five-day upgrade alarm.
     */
    protected final void initApp() {
        registerDeviceInfos();

        setSyncEnabled(false);

        //update media data manger
        AllDataManager.getInstance(getApplicationContext()).getAllItems();

        checkSoftwareUpgrade();
    }

    /**
     * A notification appears only when the server reports needUpgrade. Tapping it opens
     * downloadLink with ACTION_VIEW and dismisses it. Id 1 means a newer upgrade notice replaces
     * an older one.
     */
    protected final void checkSoftwareUpgrade() {
        UpgradeInfo info = new UpgradeChecker(context).fetchUpgradeInfo();
        if (info != null && info.needUpgrade) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.app_logo, context.getString(R.string.app_name),
                    System.currentTimeMillis());
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(info.downloadLink));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context,
                    context.getString(R.string.upgrade_has_new, context.getString(R.string.app_name), info.lastVersion),
                    context.getString(R.string.upgrade_desc, info.desc),
                    PendingIntent.getActivity(context, 1, viewIntent, PendingIntent.FLAG_ONE_SHOT));
            notificationManager.notify(1, notification);
        }

        // schedule next check
        Context c = context;
        AppPreferences prefs = new AppPreferences(c);
        // The next check is always set five days ahead, whatever the result. For example, now = T
        // gives T + 432,000,000 ms. The time is stored so that boot can re-arm or run the check.
        long expireTime = System.currentTimeMillis() + 5 * DateUtils.DAY_IN_MILLIS;
        prefs.setSoftwareUpgradeDaytime(expireTime);
        scheduleSoftwareUpgrade(expireTime);
    }

    private void scheduleSoftwareUpgrade(long expireTime) {
        Context c = context;
        AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent preIntent = new Intent(c, MyService.class);
        preIntent.setAction(ACTION_CHECK_SOFTWARE_UPGRADE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so a
        // new alarm replaces the pending upgrade alarm.
        PendingIntent pintent = PendingIntent.getService(c, 0 , preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.set(AlarmManager.RTC_WAKEUP, expireTime, pintent);
    }

    private void setSyncEnabled(boolean checkNow) {
        // checkNow is passed straight to VipCheckScheduler.scheduleVipCheck. Boot and package
        // replacement pass true; initApp passes false.
        VipCheckScheduler.scheduleVipCheck(context, checkNow);
    }
    
    /**
     * These strings are both intent actions and the entries kept in the unfinished-transaction
     * list. Renaming one leaves already-stored entries matching no branch.
     */
    public static final String ACTION_CHECK_SOFTWARE_UPGRADE = "action_check_software_upgrade";
    public static final String ACTION_INIT_APP = "action_init_app";
    public static final String ACTION_REPLACE_APP = "action_replace_app";
    public static final String ACTION_HANDLE_BOOT_COMPLETED = "action_handle_boot_completed";

    public static final String ACTION_HANDLE_NETWORK_STATUS_CHANGE = "action_handle_network_status_change";
    public static final String ACTION_CHECK_UNFINISH_NET_TRANSCTION = "action_check_unfinish_net_transction";
    public static final String ACTION_HANDLE_SELF_PACKAGE_REPLACED = "action_handle_self_package_replaced";

    public static final String ACTION_GET_APPID_FROM_SERVER = "action_get_appid_from_server";
    public static final String ACTION_INIT_THUMBNAILS = "action_init_thumbnails";
    public static final String ACTION_AUTO_CLOUD_SYNC = "action_auto_cloud_sync";

    public static final String ACTION_REGISTER_DEVICE_INFOS = "action_register_device_infos";
    public static final String ACTION_REFRESH_DEVICE_INFOS = "action_refresh_device_infos";

    public static final String ACTION_USER_PURCHASE_UPLOAD = "action_user_purchase_upload";
    public static final String ACTION_CHECK_USER_VIP_STATUS = "action_check_user_vip_status";
    public static final String ACTION_INIT_AFTER_LOGIN = "action_init_after_login";
    public static final String ACTION_DOWNLOAD_DROPBOX_SO_FILE = "action_download_dropbox_so_file";
    public static final String ACTION_REPORT_BUTTON_STATUS = "action_report_button_status";

    public final void reportButtonStatus() {
        // Reads preferences afresh, then logs whether getLauncherPackageName returns this app's
        // package. It then reports the payment, Dropbox and auto-sync flags and two DbStats
        // figures under fixed event keys.
        AppPreferences prefs = new AppPreferences(context);
        String mLauncherPackage = CommonUtils.getLauncherPackageName(getApplicationContext());
        if (!getPackageName().equals(mLauncherPackage))
            Analytics.logEventWithStatus(this,"10000", false);
        else
            Analytics.logEventWithStatus(this,"10000", true);
        Analytics.logEventWithStatus(this, "11001", prefs.isSupportPay());
        Analytics.reportValue(this, "3016", prefs.isDropboxBinded());
        Analytics.reportValue(this, "3018", prefs.isPhotoAutoSync());
        Analytics.reportValue(this, "3019", prefs.isVideoAutoSync());
        Analytics.reportValue(this, "3020", prefs.isOtherAutoSync());
        Analytics.reportValue(this, "3008", new DbStats(this).getItemStat());
        Analytics.reportValue(this, "3009", new DbStats(this).getFolderStat());
    }
}
