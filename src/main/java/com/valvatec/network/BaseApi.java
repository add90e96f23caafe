/*
 * Base for HTTP API clients. The constructor builds a request sender, a request builder and
 * preferences from one context, which subclasses reuse. Subclasses send through postForm and read
 * the JSON reply with the static helpers.
 */
package com.valvatec.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.JsonUtil;
import com.valvatec.util.Logger2;

import org.json.JSONObject;

public class BaseApi {

    protected HttpUtil requester = null;

    protected ApiRequestBuilder apiClient;

    protected Context context;

    protected Handler handler;

    protected AppPreferences prefs = null;

    public BaseApi(Context c) {
        requester = new HttpUtil(c);
        context = c;
        handler = null;
        apiClient = new ApiRequestBuilder(c);
        prefs = new AppPreferences(c);
    }

    public final void cancelRequests() {
        requester.cancel();
    }

    protected final void startRequests() {
        requester.enableHttps();
    }

    protected final String postForm(String[] params) {
        String response = null;
        // Only a two-element array is sent, with element 0 and element 1 passed as the two
        // arguments of requester.postForm. Any other length, an empty reply or an exception
        // returns null.
        if (params != null && params.length == 2) {
            try {
                String result = requester.postForm(params[0], params[1]);
                if (!TextUtils.isEmpty(result)) {
                    Logger2.d("postToServerForm: " + result);
                    response = result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns true only when the text parses as JSON and errno is 0. optInt gives 0 for a missing
     * key, so an object without errno also counts as success. Unparsable text returns false.
     */
    protected static boolean isSuccessResponse(String result) {
        boolean retVal = false;
        try {
            JSONObject json = new JSONObject(result);
            int errno = json.optInt("errno");
            retVal = (errno == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    protected static int parseErrno(String result) {
        // Stays -1 when parsing or the Integer cast fails.
        int errno = -1;
        try {
            errno = (Integer) JsonUtil.optJsonValue(result, "errno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errno;
    }

}
