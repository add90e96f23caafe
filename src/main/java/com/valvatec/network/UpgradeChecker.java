/*
 * Client for the app id registration and the upgrade-descriptor download, built on BaseApi's
 * request sender and preferences.
 */
package com.valvatec.network;

import android.content.Context;
import android.text.TextUtils;

import com.valvatec.model.UpgradeInfo;
import com.valvatec.util.CommonUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeChecker extends BaseApi {

    public UpgradeChecker(Context c) {
        super(c);
    }

    /**
     * return : 1 success or already done -1 network error -2 server error
     */
    public final int fetchAppId() {
        if (prefs.getAppId() > 0) return 1;
        
        // Success requires res_code 200 and an app_id above 0. For example,
        // {"res_code":200,"app_id":17} stores 17 and returns 1, while res_code 500 returns -2.
        String response = postForm(apiClient.getRegisterRequest(context));
        if (TextUtils.isEmpty(response)) return -1;

        try {
            JSONObject json = new JSONObject(response);
            int errno = json.optInt("res_code");
            if (errno != 200) return -2;
            int appid = json.optInt("app_id");
            if (appid <= 0) return -2;
            prefs.setAppId(appid);
            return 1;
        } catch(JSONException e) {
            e.printStackTrace();
            return -2;
        }
    }

    public final UpgradeInfo fetchUpgradeInfo() {
        File destFile = new File(context.getFilesDir(), "appupdate");
        // Downloads the descriptor into "appupdate" under the app's files directory, using the
        // server URL stored in preferences or a default. It is then read by
        // CommonUtils.readUpgradeInfo. A failed download returns null, which MyService treats as
        // no upgrade.
        boolean result = new HttpUtil(context).downloadFile(prefs.getServerUrl("https://api.vault-app.example/rest/2.0/") + "s/root_upgrade", destFile);
        return !result ? null : CommonUtils.readUpgradeInfo(context);
    }
}
