/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service that cannot be had here).
 * It keeps only the members the app calls, under the SDK's mangled names, and logs what it is
 * handed through android.util.Log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /** Log switch. */
    public static void a(boolean enabled) {
        Log.d(TAG, "log enabled " + enabled);
    }

    /** Event log switch. */
    public static void b(boolean enabled) {
        Log.d(TAG, "event log enabled " + enabled);
    }

    /** Configuration toggles whose arguments the SDK inlines. */
    public static void a() {
    }

    public static void b() {
    }

    public static void c() {
    }

    /** Version name. */
    public static void a(String versionName) {
        Log.d(TAG, "version " + versionName);
    }

    /** User id. */
    public static void b(String userId) {
        Log.d(TAG, "user " + userId);
    }

    /** Start with an API key. */
    public static void a(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "start session " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getName());
    }

    /** Error report. */
    public static void onError(String errorId, String message, Throwable error) {
        Log.d(TAG, "error " + errorId + " " + message, error);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        Log.d(TAG, "event " + eventId + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId, Map<String, String> params) {
        Log.d(TAG, "end event " + eventId + " " + params);
    }
}
