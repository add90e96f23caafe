/*
 * Builds the server requests used by the api.task clients. Each request method returns a
 * two-element array: the endpoint URL, made of getBaseUrl plus a path, and a form body of
 * name=value pairs joined by &. Callers hand that array to postForm. Values come from the
 * arguments, the device and build properties, and AppPreferences, such as the cloud device id and
 * the user token saved after registration or login. Every request method logs its URL, and some
 * also log the body.
 */
package com.valvatec.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.DeviceIdProvider;
import com.valvatec.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class ApiRequestBuilder {
    public Context context;
    private AppPreferences localStore;
    private boolean useHttps;

    public ApiRequestBuilder(final Context context) {
        this.useHttps = true;
        this.context = context;
        this.localStore = new AppPreferences(context);
    }

    /**
     * Creates a new builder on every call, so a setting changed on one instance does not carry
     * over to builders obtained later.
     */
    public static synchronized ApiRequestBuilder getInstance(final Context context) {
        return new ApiRequestBuilder(context);
    }

    public final void enableHttps() {
        this.useHttps = true;
    }

    /**
     * URL-encodes the value as UTF-8 and passes null through unchanged. StringBuffer appends a
     * null string as the text "null". If the encoding exception occurs, the raw value is returned.
     */
    private static String encode(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return value;
        }
    }

    /**
     * Paths such as user/login are appended with no separator, so whatever getServerUrl returns
     * for the chosen default must end in a slash.
     */
    private String getBaseUrl() {
        if (useHttps) {
            return localStore.getServerUrl("https://api.masksafer.com/rest/2.0/");
        }
        return localStore.getServerUrl("http://api.masksafer.com/rest/2.0/");
    }

    /**
     * Uses this.context for the device id but the context argument for the version name. If
     * encoding the manufacturer or the build display fails, that value is left out and its key
     * stays empty.
     */
    public final String[] getRegisterRequest(final Context context) {
        final String[] array = new String[2];
        array[0] = getBaseUrl() + "user/register";
        final StringBuffer sb = new StringBuffer("device_id=" + DeviceIdProvider.getDeviceId2(this.context));
        sb.append("&product=2&manufacturer=");
        try {
            sb.append(URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        sb.append("&model=");
        sb.append(Build.MODEL);
        sb.append("&build=");
        try {
            sb.append(URLEncoder.encode(Build.DISPLAY, "utf-8"));
        } catch (UnsupportedEncodingException ex2) {
            ex2.printStackTrace();
        }
        array[1] = sb.append("&android_os=").append(Build.VERSION.RELEASE).append("&country=").append(Locale.getDefault().getCountry()).append("&soft_version=").append(CommonUtils.getCurrentVersionName(context)).toString();
        Logger2.d(array[0] + ", " + array[1]);
        return array;
    }

    /**
     * recommend is added only when a recommend id is stored. For example, a stored id 42 gives
     * device_id=…&user_name=…&recommend=42&password=….
     */
    public final String[] getSignUpRequest(final String userName, final String password) {
        final String[] array = new String[2];
        array[0] = getBaseUrl() + "user/signup";
        final String cloudReturnDeviceId = this.localStore.getCloudReturnDeviceId();
        final StringBuffer sb = new StringBuffer();
        sb.append("device_id=");
        sb.append(cloudReturnDeviceId);
        sb.append("&user_name=");
        sb.append(encode(userName));
        final String userRecommendId = this.localStore.getUserRecommendId();
        if (!TextUtils.isEmpty(userRecommendId)) {
            sb.append("&recommend=");
            sb.append(userRecommendId);
        }
        array[1] = sb.append("&password=").append(encode(password)).toString();
        Logger2.d(array[0]);
        return array;
    }

    public final String[] getLoginRequest(final String userName, final String password) {
        final String[] array = new String[2];
        array[0] = getBaseUrl() + "user/login";
        array[1] = new StringBuffer().append("device_id=").append(this.localStore.getCloudReturnDeviceId()).append("&user_name=").append(encode(userName)).append("&password=").append(encode(password)).toString();
        Logger2.d(array[0]);
        return array;
    }

    public final String[] getForgetRequest(final String userName) {
        final String[] array = {getBaseUrl() + "user/forget", new StringBuffer().append("user_name=").append(encode(userName)).toString()};
        Logger2.d(array[0] + ", " + array[1]);
        return array;
    }

    public final String[] getUpdatePasswordRequest(final String oldPassword, final String newPassword) {
        final String[] array = new String[2];
        array[0] = getBaseUrl() + "user/update";
        // The token is the stored user token, appended without encoding, while both passwords go
        // through encode.
        array[1] = new StringBuffer().append("token=").append(this.localStore.getUserToken()).append("&old_password=").append(encode(oldPassword)).append("&password=").append(encode(newPassword)).toString();
        Logger2.d(array[0]);
        return array;
    }

    public final String[] getLogoutRequest() {
        final String[] array = new String[2];
        array[0] = getBaseUrl() + "user/logout";
        array[1] = new StringBuffer().append("token=").append(this.localStore.getUserToken()).toString();
        Logger2.d(array[0]);
        return array;
    }

    /**
     * Sends the locally derived device id as uid. The reply to this request carries the device_id
     * that DeviceRegistrar stores and that later requests send.
     */
    public final String[] getDeviceSignUpRequest() {
        final String[] array = {getBaseUrl() + "device/signup", new StringBuffer().append("uid=" + DeviceIdProvider.getDeviceId2(this.context)).append("&device_model=" + Build.MODEL).append("&os_version=" + Build.VERSION.RELEASE).append("&client_channel=" + CommonUtils.getChannelId(this.context)).append("&client_version=" + CommonUtils.getCurrentVersionName(this.context)).append("&device_type=1").toString()};
        Logger2.d("getDeviceSignUpReq " + array[0] + "," + array[1]);
        return array;
    }

    /**
     * Identifies the device by the id the server returned, so it relies on an earlier successful
     * device sign-up.
     */
    public final String[] getDeviceRefreshRequest() {
        final String[] array = {getBaseUrl() + "device/refresh", new StringBuffer().append("device_id=" + this.localStore.getCloudReturnDeviceId()).append("&client_channel=" + CommonUtils.getChannelId(this.context)).append("&client_version=" + CommonUtils.getCurrentVersionName(this.context)).toString()};
        Logger2.d("getDeviceRefreshReq " + array[0] + "," + array[1]);
        return array;
    }

    /**
     * URLEncoder.encode throws NullPointerException on a null argument, so every field, including
     * the token from getToken, must be non-null. Unlike most other requests, this token comes from
     * getToken rather than getUserToken.
     */
    public final String[] getFeedbackRequest(final String email, final String feedback, final String title) throws UnsupportedEncodingException {
        final String[] array = {getBaseUrl() + "feedback/create", new StringBuffer().append("token=" + URLEncoder.encode(this.localStore.getToken(), "UTF-8")).append("&email=" + URLEncoder.encode(email, "UTF-8")).append("&feedback=" + URLEncoder.encode(feedback, "UTF-8")).append("&title=" + URLEncoder.encode(title, "UTF-8")).toString()};
        Logger2.d("getUserFeedBackCreateReq " + array[0]);
        return array;
    }

    /**
     * The token and version are URL-encoded, while channel_id and market are appended as they are.
     * An UnsupportedEncodingException passes up to the caller.
     */
    public final String[] getClientUpgradeRequest(final String version, final int market) throws UnsupportedEncodingException {
        final String[] array = {getBaseUrl() + "client/upgrade", new StringBuffer().append("token=" + URLEncoder.encode(this.localStore.getToken(), "UTF-8")).append("&channel_id=" + CommonUtils.getChannelId(this.context)).append("&version=" + URLEncoder.encode(version, "UTF-8")).append("&market=" + market).toString()};
        Logger2.d("getClientUpdateReq " + array[0]);
        return array;
    }

    /**
     * start and limit are appended as decimal numbers with no range check.
     */
    public final String[] getAppRecommendRequest(final int start, final int limit) {
        final String[] array = {getBaseUrl() + "client/app", new StringBuffer().append("device_id=" + this.localStore.getCloudReturnDeviceId()).append("&start=" + start).append("&limit=" + limit).toString()};
        Logger2.d("getAppRecommondReq " + array[0] + "," + array[1]);
        return array;
    }

    public final String[] getUserInfoRequest() {
        final String[] array = {getBaseUrl() + "user/profile", new StringBuffer().append("token=" + this.localStore.getUserToken()).toString()};
        Logger2.d("getUserInfoReq " + array[0]);
        return array;
    }

    /**
     * The md5 is appended without encoding, next to the stored user token.
     */
    public final String[] getFileExistsRequest(final String fileMd5) {
        final String[] array = {getBaseUrl() + "file/search", new StringBuffer().append("token=" + this.localStore.getUserToken()).append("&file_md5=" + fileMd5).toString()};
        Logger2.d("getFileExistsReq " + array[0]);
        return array;
    }

    /**
     * Returns only the URL; FileUploader builds and sends the body itself through FormUploader.
     */
    public final String getFileUploadUrl() {
        return getBaseUrl() + "file/upload";
    }

    /**
     * Values are appended without encoding, and type and expiryTime are written as decimal
     * numbers.
     */
    public final String[] getPurchaseUploadRequest(final int type, final String subId, final String subToken, final long expiryTime) {
        final String[] array = {getBaseUrl() + "order/check", new StringBuffer().append("token=" + this.localStore.getUserToken()).append("&sub_id=" + subId).append("&sub_token=" + subToken).append("&expiry_time=" + expiryTime).append("&type=" + type).toString()};
        Logger2.d("getUserPurchaseUploadReq " + array[0]);
        return array;
    }

    /**
     * The password passes through encode exactly as the caller supplies it.
     */
    public final String[] getUserCheckRequest(final String password) {
        final String[] array = {getBaseUrl() + "user/check", new StringBuffer().append("token=" + this.localStore.getUserToken()).append("&password=" + encode(password)).toString()};
        Logger2.d("getUserCheckPas " + array[0]);
        return array;
    }
}
