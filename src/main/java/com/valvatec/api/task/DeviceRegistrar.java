/*
 * Registers this device with the server and refreshes that registration. Both methods call the
 * inherited startRequests, switch the shared builder to HTTPS before posting, and then check
 * errno. registerDevice saves the returned device_id in AppPreferences. The refresh request and
 * several other requests later send it back as the cloud device id, so a refresh depends on an
 * earlier successful registration. Exceptions are printed and reported as false.
 */
package com.valvatec.api.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.network.ApiRequestBuilder;
import com.valvatec.network.BaseApi;
import com.valvatec.util.Analytics;
import com.valvatec.util.JsonUtil;
import com.valvatec.util.Logger2;

import org.json.JSONObject;

public final class DeviceRegistrar extends BaseApi {

    private Context appContext;
    private Handler handler = null;
    private AppPreferences store;
    /**
     * Created once in the constructor and reused by both methods, so the enableHttps calls act on
     * this single builder.
     */
    private ApiRequestBuilder apiRequests;

    public DeviceRegistrar(Context context) {
        super(context);
        this.appContext = context;
        this.store = new AppPreferences(this.appContext);
        this.apiRequests = ApiRequestBuilder.getInstance(context);
    }

    /**
     * Returns true only when errno is zero or negative and the reply carries a non-empty
     * device_id, which is then stored. An empty reply, a positive errno, an empty id or an
     * exception returns false and leaves the stored id untouched.
     */
    public final boolean registerDevice() {
        boolean success = false;
        try {
            startRequests();
            apiRequests.enableHttps();
            String response = postForm(this.apiRequests.getDeviceSignUpRequest());
            Logger2.d("getDeviceRegist response:" + response);
            Analytics.logEvent(context, "1003");
            if (TextUtils.isEmpty(response)) {
                Analytics.logEvent(context, "1004");
            } else {
                int errCode = parseErrno(response);
                Logger2.d("getDeviceRegist errCode:" + errCode);
                if (errCode <= 0) {
                    JsonUtil.optJsonValue(response, "request_id");
                    String deviceId = (String) JsonUtil.optJsonValue(response, "device_id");
                    if (TextUtils.isEmpty(deviceId))
                        success = false;
                    else {
                        store.setCloudReturnDeviceId(deviceId);
                        success = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true only when errno is not positive and the reply's response field equals 1. optInt
     * gives 0 for a missing field, so a reply without response counts as a failure.
     */
    public final boolean refreshDevice() {
        boolean success = false;
        try {
            this.startRequests();
            this.apiRequests.enableHttps();
            String response = this.postForm(this.apiRequests.getDeviceRefreshRequest());
            Logger2.d("getDeviceRefresh response:" + response);
            Analytics.logEvent(this.context, "1003");
            if (TextUtils.isEmpty(response)) {
                Analytics.logEvent(this.context, "1004");
            } else {
                int errCode = this.parseErrno(response);
                Logger2.d("getDeviceRefresh errCode:" + errCode);
                if (errCode <= 0) {
                    final JSONObject json = new JSONObject(response);
                    json.optString("request_id");
                    if (json.optInt("response") == 1) {
                        success = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }
}
