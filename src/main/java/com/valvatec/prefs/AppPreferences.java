/*
 * Keeps app state in the private SharedPreferences file "myconfig", with getters and setters over
 * fixed keys, each setter writing through the shared editor and committing at once. A comma-joined
 * list of unfinished network transaction names is kept under one key. Its add and remove methods
 * also start a repeating alarm that sends an intent to MyService when the list gains its first
 * name, and cancel it when the last name is removed. The constructor must receive a non-null
 * context, since every other method uses the fields it sets.
 */
package com.valvatec.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valvatec.component.MyService;
import com.valvatec.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类用于存放 App 在运行过程中需要访问的本地化参数。区别于用户设置项存放类
 * 主要用于对一些静默参数，状态位，信息值等等的保存与读取
 * 不建议在该类中对外提供 Shared Preferences 对象本身
 * 该类由于是有状态的，使用时需要自行处理生命周期
 */
public final class AppPreferences {
    /**
     * Used to build the alarm intents. It stays null when the constructor gets a null context, and
     * then every method here throws NullPointerException.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * One editor is reused by all setters. Each put is followed by commit(), which writes
     * synchronously on the calling thread and returns only after the write.
     */
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        if (context != null) {
            this.context = context;
            this.preferences = context.getSharedPreferences("myconfig", Context.MODE_PRIVATE);
            this.editor = preferences.edit();
        }
    }

    /**
     * Reads the current list and writes it back while holding this object's lock. The lock is per
     * instance, so two AppPreferences objects can interleave their read and write of the same key.
     * When the list is empty, the name is stored alone and a repeating RTC_WAKEUP alarm is set to
     * start MyService with the check action. It fires every 1800000 ms (30 × 60 × 1000, half an
     * hour), first half an hour from now.
     */
    public synchronized void addUnfinishedTransaction(String transcation) {
        Logger2.d("addOneUnfinishNetTransction transactionName: " + transcation);
        List<String> transactions = getUnfinishedTransactions();
        if (transactions == null || transactions.isEmpty()) {
            editor.putString("unfinish_net_transction", transcation);
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(context, MyService.class);
            intent.setAction("action_check_unfinish_net_transction");
            // Request code 0, together with this same component and action, lets
            // removeUnfinishedTransaction rebuild an equal PendingIntent and cancel this alarm.
            PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerAtTime = System.currentTimeMillis()
                    + 1800000L;
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime,
                    1800000L, pintent);
        } else {
            // Duplicate names are ignored, though the list is still rewritten. For example, stored
            // "a,b" plus "c" gives "a,b,c", while "a,b" plus "a" leaves "a,b".
            if (!transactions.contains(transcation)) {
                transactions.add(transcation);
            }
            // The list is non-empty here, so the builder ends with a comma that the substring
            // below strips. Names must not contain commas, or they are read back as several
            // entries.
            StringBuffer sb = new StringBuffer();
            for (String temp : transactions) {
                sb.append(temp + ",");
            }
            editor.putString("unfinish_net_transction",
                    sb.substring(0, sb.length() - 1));
            editor.commit();
        }
    }

    /**
     * Removes a name from the stored list under this object's lock; an absent name leaves storage
     * and the alarm untouched. For example, "a,b" minus "a" stores "b", and "b" minus "b" stores
     * "" and cancels the half-hour alarm.
     */
    public synchronized void removeUnfinishedTransaction(String s) {
        Logger2.d("deleteOneUnfinishNetTransction transactionName: " + s);
        List<String> transactions = getUnfinishedTransactions();
        if (transactions == null) {
            return;
        } else {
            if (transactions.contains(s)) {
                // List.remove(Object) drops only the first equal entry.
                transactions.remove(s);
            } else {
                return;
            }
            StringBuffer sb = new StringBuffer();
            for (String temp : transactions) {
                sb.append(temp + ",");
            }
            // An empty builder means the removed name was the last one. The PendingIntent built
            // below equals the one from addUnfinishedTransaction (same component, action and
            // request code), so cancel stops that repeating alarm.
            if (sb.length() == 0) {
                editor.putString("unfinish_net_transction", "");
                Intent intent = new Intent();
                intent.setClass(context, MyService.class);
                intent.setAction("action_check_unfinish_net_transction");
                PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(pintent);
            } else {
                editor.putString("unfinish_net_transction",
                        sb.substring(0, sb.length() - 1));
            }
            editor.commit();
        }
    }

    /**
     * Splits the stored value on commas into a new mutable list on each call. Changes to it are
     * saved only when written back, which is how the add and remove methods use it. A missing or
     * empty value gives an empty list, never null. split drops trailing empty strings, so "a,b,"
     * gives two entries.
     */
    public synchronized List<String> getUnfinishedTransactions() {
        String transactions = preferences.getString("unfinish_net_transction", "");
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(transactions)) {
            String[] ss = transactions.split(",");
            for (int i = 0; i < ss.length; i++) {
                list.add(ss[i]);
            }
        }
        return list;
    }

    /**
     * 服务器动态分配的 app id
     *
     * @return
     */
    public int getAppId() {
        // -1 is returned until setAppId stores a value.
        return preferences.getInt("app_id", -1);
    }

    /**
     * 设置动态分配的 app id
     *
     * @param appId
     */
    public void setAppId(int appId) {
        editor.putInt("app_id", appId);
        editor.commit();
    }

    /**
     * 记录检查软件升级的时间
     *
     * @param time
     */
    public void setSoftwareUpgradeDaytime(long time) {
        editor.putLong("software_upgrade_daytime", time);
        editor.commit();
    }

    public long getSoftwareUpgradeDaytime() {
        // 0 when no upgrade-check time has been stored yet.
        return preferences.getLong("software_upgrade_daytime", 0);
    }

    /**
     * 上次检查 VIP 状态的时间
     *
     * @return
     */
    public long getCheckVipStatusDaytime() {
        // 0 when no VIP-check time has been stored yet.
        return preferences.getLong("check_vip_status_daytime", 0);
    }

    /**
     * 更新上次检查 VIP 状态的时间
     *
     * @param time
     */
    public void setCheckVipStatusDaytime(long time) {
        editor.putLong("check_vip_status_daytime", time);
        editor.commit();
    }

    /**
     * 第一次进入时的首次执行标志位
     *
     * @return
     */
    public boolean isFirstInApp() {
        // true until markFirstInAppDone stores false.
        boolean firstInApp = preferences.getBoolean("first_in_app", true);
        return firstInApp;
    }

    /**
     * 标记第一次进入的执行流程已完成
     */
    public void markFirstInAppDone() {
        editor.putBoolean("first_in_app", false);
        editor.commit();
    }

    /**
     * 是否自动同步图片
     *
     * @return
     */
    public boolean isPhotoAutoSync() {
        // Auto-sync counts as on until false is stored under this key; the video and other-file
        // flags below behave the same way.
        final boolean res = preferences.getBoolean("photo_auto_sync", true);
        return res;
    }

    /**
     * 是否自动同步视频
     *
     * @return
     */
    public boolean isVideoAutoSync() {
        final boolean res = preferences.getBoolean("video_auto_sync", true);
        return res;
    }

    /**
     * 是否自动同步其他文件
     *
     * @return
     */
    public boolean isOtherAutoSync() {
        final boolean res = preferences.getBoolean("other_auto_sync", true);
        return res;
    }

    /**
     * 设置设备 Id
     *
     * @param deviceId
     */
    public void setCloudReturnDeviceId(String deviceId) {
        editor.putString("cloud_return_device_id", deviceId);
        editor.commit();
    }

    /**
     * 获取设备 Id
     *
     * @return
     */
    public String getCloudReturnDeviceId() {
        // Empty string when no device id has been stored.
        String umid = preferences.getString("cloud_return_device_id", "");
        return umid;
    }

    /**
     * 获取用户登录成功后的 token
     *
     * @return
     */
    public String getToken() {
        // Reads the same key as getUserToken, so both return the same value.
        String token = getUserToken();
        return token;
    }

    /**
     * 设置用户登录成功后的 token
     *
     * @param token
     */
    public void setUserToken(String token) {
        editor.putString("user_token", token);
        editor.commit();
    }

    /**
     * 用户登录成功后返回的 token
     *
     * @return
     */
    public String getUserToken() {
        String token = preferences.getString("user_token", "");
        return token;
    }

    /**
     * 设置用户等级 (普通用户，VIP用户)
     */
    public void setUserLevel(String level) {
        editor.putString("user_level", level);
        editor.commit();
    }

    /**
     * 获取用户等级
     *
     * @return
     */
    public String getUserLevel() {
        return preferences.getString("user_level", "1");
    }

    /**
     * 设置用户VIP到期日期
     *
     * @param date
     */
    public void setUserDeadline(String date) {
        editor.putString("user_deadline", date);
        editor.commit();
    }

    /**
     * 获取用户VIP到期日期
     *
     * @return
     */
    public String getUserDeadline() {
        return preferences.getString("user_deadline", "");
    }

    public void setUserExtraLife(int extraDay) {
        editor.putInt("user_extra_life", extraDay);
        editor.commit();
    }

    public void setUserUseDay(int dayUsed) {
        editor.putInt("user_use_day", dayUsed);
        editor.commit();
    }

    public String getUserRecommendId() {
        return preferences.getString("user_recommend_id", "");
    }

    /**
     * 设置用户名
     *
     * @param name
     */
    public void setUserName(String name) {
        editor.putString("user_name", name);
        editor.commit();
    }

    /**
     * 获取用户名
     *
     * @return
     */
    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    /**
     * 设置用户登录密码
     *
     * @param pas
     */
    public void setUserPassword(String pas) {
        editor.putString("user_pas", pas);
        editor.commit();
    }

    /**
     * 获取用户登录密码
     *
     * @return
     */
    public String getUserPassword() {
        return preferences.getString("user_pas", "");
    }

    /**
     * 设置用户昵称
     *
     * @param name
     */
    public void setNickName(String name) {
        editor.putString("nick_name", name);
        editor.commit();
    }

    /**
     * 设置用户 id
     *
     * @param id
     */
    public void setUserId(String id) {
        editor.putString("user_id", id);
        editor.commit();
    }

    /**
     * 获取用户id
     *
     * @return
     */
    public String getUserId() {
        String id = preferences.getString("user_id", "");
        return id;
    }

    /**
     * 设置用户状态
     *
     * @param status
     */
    public void setUserStatus(String status) {
        editor.putString("user_status", status);
        editor.commit();
    }

    /**
     * 保存 app 的版本号
     *
     * @param version
     */
    public void setSelfAppVersion(String version) {
        editor.putString("self_app_verion", version);
        editor.commit();
    }

    /**
     * 设置app的md5
     *
     * @param md5
     */
    public void setSelfAppMd5(String md5) {
        editor.putString("self_app_md5", md5);
        editor.commit();
    }

    /**
     * 设置app的描述
     *
     * @param text
     */
    public void setSelfAppDesc(String text) {
        editor.putString("self_app_desc", text);
        editor.commit();
    }

    public String getSelfAppDesc() {
        return preferences.getString("self_app_desc", "");
    }

    /**
     * 设置app下载url
     *
     * @param url
     */
    public void setSelfAppUrl(String url) {
        editor.putString("self_app_url", url);
        editor.commit();
    }

    public String getSelfAppUrl() {
        return preferences.getString("self_app_url", "");
    }

    public void setSelfAppUpdateType(String type) {
        editor.putString("self_app_update_type", type);
        editor.commit();
    }

    public void setSelfAppUpdateSize(long size) {
        editor.putLong("self_app_update_size", size);
        editor.commit();
    }

    public long getSelfAppUpdateSize() {
        // 0 when no update size has been stored.
        return preferences.getLong("self_app_update_size", 0);
    }

    /**
     * 获取保存的设备信息
     */
    public String getMyAppDeviceInfos() {
        return preferences.getString("my_app_device_infos", "");
    }

    public void setMyAppDeviceInfos(String deviceInfos) {
        editor.putString("my_app_device_infos", deviceInfos);
        editor.commit();
    }

    /**
     * 是否绑定了 drop box 账号
     *
     * @return
     */
    public boolean isDropboxBinded() {
        return preferences.getBoolean("dropbox_binded", false);
    }

    /**
     * 保存升级后返回的参数信息
     *
     * @param checkoutType
     */
    public void setUploadCheckoutType(String checkoutType) {
        editor.putString("upload_checkout_type", checkoutType);
        editor.commit();
    }

    /**
     * 获取参数信息
     *
     * @return
     */
    public String getUploadCheckoutType() {
        return preferences.getString("upload_checkout_type", "");
    }

    /**
     * 保存升级后返回的参数信息
     *
     * @param desc
     */
    public void setUploadCheckoutSku(String desc) {
        editor.putString("upload_checkout_sku", desc);
        editor.commit();
    }

    /**
     * 获取升级后返回的参数信息
     *
     * @return
     */
    public String getUploadCheckoutSku() {
        return preferences.getString("upload_checkout_sku", "");
    }

    /**
     * 保存升级后返回的参数信息
     *
     * @param endTime
     */
    public void setUploadCheckoutEndtime(String endTime) {
        editor.putString("upload_checkout_endtime", endTime);
        editor.commit();
    }

    /**
     * 获取升级后返回的参数信息
     *
     * @return
     */
    public String getUploadCheckoutEndtime() {
        return preferences.getString("upload_checkout_endtime", "");
    }

    /**
     * 保存升级后返回的参数信息
     *
     * @param book
     */
    public void setUploadCheckoutToken(String book) {
        editor.putString("upload_checkout_token", book);
        editor.commit();
    }

    /**
     * 获取升级后返回的参数信息
     *
     * @return
     */
    public String getUploadCheckoutToken() {
        return preferences.getString("upload_checkout_token", "");
    }

    /**
     * 是否已经弹出过用户轻拨提示
     *
     * @return
     */
    public boolean isUserIntroUpCallPanelInNormal() {
        // false until markUserIntroUpCallPanelShown stores true.
        return preferences.getBoolean("user_intro_up_call_panel_in_normal", false);
    }

    /**
     * 标记用户轻拨提示窗口已弹出过
     */
    public void markUserIntroUpCallPanelShown() {
        editor.putBoolean("user_intro_up_call_panel_in_normal", true);
        editor.commit();
    }

    /**
     * 是否已经下载完 SO 库
     *
     * @return
     */
    public boolean isSoDownloadFinished() {
        final boolean done = preferences.getBoolean("is_so_download_finished", false);
        return done;
    }

    /**
     * 当前是否首次启用手势密码
     *
     * @return
     */
    public boolean isFirstUseGesture() {
        // true until markFirstUseGestureDone stores false.
        final boolean first = preferences.getBoolean("is_first_use_gesture", true);
        return first;
    }

    /**
     * 标记手势已经被首次启用过了
     */
    public void markFirstUseGestureDone() {
        editor.putBoolean("is_first_use_gesture", false);
        editor.commit();
    }

    /**
     * 当前是否首次启用掩护模式切换
     *
     * @return
     */
    public boolean isFirstUseMaskNormalChange() {
        // true until markFirstUseMaskNormalChangeDone stores false.
        final boolean first = preferences.getBoolean("is_first_use_mask_normal_change", true);
        return first;
    }

    /**
     * 标记掩护模式切换已经被首次启用过了
     */
    public void markFirstUseMaskNormalChangeDone() {
        editor.putBoolean("is_first_use_mask_normal_change", false);
        editor.commit();
    }

    /**
     * 是否可用支付
     *
     * @return
     */
    public boolean isSupportPay() {
        final boolean supprotPay = preferences.getBoolean("is_support_pay", false);
        return supprotPay;
    }

    /**
     * REST server base URL (ending in "/rest/2.0/") that ApiRequestBuilder and UpgradeChecker use
     * instead of the one they name; the caller's own URL when none is set.
     */
    public String getServerUrl(String defaultUrl) {
        // A stored value, even an empty string, is returned as it is. defaultUrl is used only when
        // the key has never been written.
        return preferences.getString("server_url", defaultUrl);
    }

    public void setServerUrl(String url) {
        editor.putString("server_url", url);
        editor.commit();
    }
}
