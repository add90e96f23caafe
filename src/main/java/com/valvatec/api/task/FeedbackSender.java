/*
 * Sends a user's feedback message to the server and reports whether it was accepted. The request
 * is built by ApiRequestBuilder and posted through the inherited postForm. The reply is judged
 * first by errno and then by its response field.
 */
package com.valvatec.api.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.network.ApiRequestBuilder;
import com.valvatec.network.BaseApi;
import com.valvatec.util.Analytics;
import com.valvatec.util.Logger2;

import org.json.JSONObject;

public final class FeedbackSender extends BaseApi {
    private Context appContext;
    private Handler handler;
    private AppPreferences store;

    public FeedbackSender(final Context context) {
        super(context);
        this.handler = null;
        this.appContext = context;
        this.store = new AppPreferences(this.appContext);
    }

    /**
     * Returns true only when errno is zero or below and response equals 1. An empty reply, a
     * positive errno, any other response value or any exception yields false. That includes an
     * exception thrown while the request is being built.
     */
    public final boolean submitFeedback(final String email, final String feedback, final String title) {
        boolean success = false;
        try {
            final String postForm = this.postForm(ApiRequestBuilder.getInstance(this.context).getFeedbackRequest(email, feedback, title));
            Logger2.d("getFeedBackCreate response:" + postForm);
            Analytics.logEvent(this.context, "1003");
            if (TextUtils.isEmpty(postForm)) {
                Analytics.logEvent(this.context, "1004");
            } else {
                final int parseErrno = this.parseErrno(postForm);
                Logger2.d("getFeedBackCreate errCode:" + parseErrno);
                // optInt returns 0 when response is absent, so such a reply ends in false.
                if (parseErrno <= 0) {
                    final JSONObject json = new JSONObject(postForm);
                    json.optString("request_id");
                    final int optInt = json.optInt("response");
                    success = false;
                    if (optInt == 1) {
                        return true;
                    }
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
