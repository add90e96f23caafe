/*
 * Stand-in for the Flurry analytics SDK class under its second mangled name (see FlurryAgent);
 * it hands each call on to FlurryAgent or logs it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class a_2 {

    private a_2() {
    }

    /** Error report. */
    public static void a(String errorId, String message, Throwable error) {
        Log.d("FlurryAgent", "error " + errorId + " " + message, error);
    }

    public static void a(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void b(Context context) {
        FlurryAgent.onEndSession(context);
    }
}
