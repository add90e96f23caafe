/*
 * Asks the server whether a newer client build exists, and fetches a page of recommended apps.
 * Both methods build a request through ApiRequestBuilder, post it with the inherited postForm, log
 * analytics events and read the JSON reply through parseErrno and JsonUtil. checkAppUpdate copies
 * the reply into AppPreferences, so the update details outlast the call. loadRecommendApps fills a
 * list the caller supplies and publishes the reported total through a static field on
 * RecommendAppdActivity. Neither method throws: failures come back as -1 or false.
 */
package com.valvatec.api.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.network.ApiRequestBuilder;
import com.valvatec.network.BaseApi;
import com.valvatec.setting.RecommendAppdActivity;
import com.valvatec.util.AppInfo;
import com.valvatec.util.Analytics;
import com.valvatec.util.JsonUtil;
import com.valvatec.util.Logger2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdateChecker extends BaseApi {
    private Context appContext;
    private Handler handler;
    private AppPreferences store;
    
    public AppUpdateChecker(Context context) {
        super(context);
        this.handler = null;
        this.appContext = context;
        this.store = new AppPreferences(this.appContext);
    }
    
    /**
     * Returns 1 when an update was stored and 0 when the server reports errno 1005. An empty
     * reply, any other errno or any exception returns -1. market is passed into the request
     * unchanged.
     */
    public final int checkAppUpdate(String version, int market) {
        int result;
        try {
            String response = postForm(ApiRequestBuilder.getInstance(this.context).getClientUpgradeRequest(version, market));
            Logger2.d("getAppUpdate response:" + response);
            // Event 1003 is logged for every reply, empty or not; event 1004 is added only when
            // the reply is empty.
            Analytics.logEvent(this.context, "1003");
            if (TextUtils.isEmpty(response)) {
                Analytics.logEvent(this.context, "1004");
                result = -1;
            }
            else {
                int errCode = this.parseErrno(response);
                Logger2.d("getAppUpdate errCode:" + errCode);
                switch (errCode) {
                    case 0: {
                        JsonUtil.optJsonValue(response, "request_id");
                        String newVersion = (String)JsonUtil.optJsonValue(response, "version");
                        String url = (String)JsonUtil.optJsonValue(response, "url");
                        String description = (String)JsonUtil.optJsonValue(response, "description");
                        String md5 = (String)JsonUtil.optJsonValue(response, "md5");
                        String type = (String)JsonUtil.optJsonValue(response, "type");
                        // size arrives as a string, and a missing or non-numeric value makes
                        // parseLong throw. The catch below turns that into -1. Because this line
                        // runs before any setter, no partial update record is written in that
                        // case.
                        long size = Long.parseLong((String)JsonUtil.optJsonValue(response, "size"));
                        Logger2.d("has update data");
                        this.store.setSelfAppVersion(newVersion);
                        this.store.setSelfAppUrl(url);
                        this.store.setSelfAppUpdateSize(size);
                        this.store.setSelfAppUpdateType(type);
                        this.store.setSelfAppDesc(description);
                        this.store.setSelfAppMd5(md5);
                        result = 1;
                        break;
                    }
                    // Errno 1005 clears every stored update field and resets size to 0, so details
                    // from an earlier check do not remain.
                    case 1005: {
                        Logger2.d("is latest already");
                        this.store.setSelfAppVersion("");
                        this.store.setSelfAppUrl("");
                        this.store.setSelfAppUpdateSize(0L);
                        this.store.setSelfAppUpdateType("");
                        this.store.setSelfAppDesc("");
                        this.store.setSelfAppMd5("");
                        result = 0;
                        break;
                    }
                    default:
                        result = -1;
                        break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }
    
    /**
     * Adds one AppInfo per entry of the reply's list array and returns true once every entry was
     * parsed. It returns false for an empty reply, a positive errno, a missing or empty list, or
     * any exception. A zero or negative errno goes on to parsing.
     */
    public final boolean loadRecommendApps(final int start, final int limit, final List<AppInfo> list) {
        boolean success = false;
        try {
            final String postForm = this.postForm(ApiRequestBuilder.getInstance(this.context).getAppRecommendRequest(start, limit));
            Analytics.logEvent(this.context, "1003");
            Logger2.d("getRecomdAppListInfos response:" + postForm);
            if (TextUtils.isEmpty(postForm)) {
                Analytics.logEvent(this.context, "1004");
            }
            else {
                final int parseErrno = this.parseErrno(postForm);
                Logger2.d("getRecomdAppListInfos errCode:" + parseErrno);
                if (parseErrno > 0) {
                    return false;
                }
                // total is read before the list is checked, so it is published even when the list
                // turns out empty. A non-numeric total throws into the catch, and the method
                // returns false.
                RecommendAppdActivity.loadedCount = Integer.valueOf((String) JsonUtil.optJsonValue(postForm, "total"));
                JsonUtil.optJsonValue(postForm, "request_id");
                final JSONArray jsonArray = (JSONArray)JsonUtil.optJsonValue(postForm, "list");
                if (jsonArray == null || jsonArray.length() == 0) {
                    return false;
                }
                int index = 0;
                while (true) {
                    // success is set at the top of each pass, so it is true when the loop leaves
                    // through the break. An exception partway through returns false through the
                    // catch, but the entries already added stay in list.
                    success = true;
                    if (index >= jsonArray.length()) {
                        break;
                    }
                    final AppInfo appInfo = new AppInfo();
                    final JSONObject jsonObject = jsonArray.getJSONObject(index);
                    appInfo.downloadUrl = jsonObject.optString("url");
                    appInfo.version = jsonObject.optString("version");
                    appInfo.pkgName = jsonObject.optString("pkg_name");
                    appInfo.md5 = jsonObject.optString("md5");
                    appInfo.name = jsonObject.optString("name");
                    appInfo.description = jsonObject.optString("description");
                    appInfo.iconUrl = jsonObject.optString("ico_url");
                    // Each entry's size must parse as a long. For example, a size of "abc" stops
                    // the loop at that entry, and the earlier entries stay in the list.
                    appInfo.size = Long.parseLong(jsonObject.optString("size"));
                    list.add(appInfo);
                    ++index;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return success;
    }
}
