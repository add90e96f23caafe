/*
 * Sends app events to the Flurry agent, adding a shared set of device and app parameters to each
 * one. initAnalytics must run first: it calls the agent's setup methods with the logger flag, the
 * version name and the stored user id, then the call with the context and API key. Each logging
 * method builds its common parameters fresh, so every event reads the locale, channel, version and
 * device id at the time it is logged.
 */
package com.valvatec.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.valvatec.prefs.AppPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Analytics {

	public static void initAnalytics(Context context) {
		FlurryAgent.a(Logger2.enabled);
		FlurryAgent.b(Logger2.enabled);
	    FlurryAgent.c();
	    FlurryAgent.a();
	    FlurryAgent.a(CommonUtils.getVersionName(context));
	    FlurryAgent.b(new AppPreferences(context).getUserId());
	    FlurryAgent.b();
	    
	    FlurryAgent.a(context, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * Returns a new map on each call, so callers may add keys to it freely. The deviceId entry
	 * runs the whole DeviceIdProvider lookup, which can read system settings and external storage
	 * on every event.
	 */
	private static Map<String,String> buildCommonParams(Context context) {
		Map<String,String> params = new HashMap<String,String>();
		
		params.put("conutry", Locale.getDefault().getCountry());
		params.put("channel", CommonUtils.getChannelId(context));
		params.put("deviceId", DeviceIdProvider.getDeviceId2(context));
		params.put("version", CommonUtils.getVersionName(context));
		params.put("language", Locale.getDefault().getCountry());
		
		return params;
	}
 	
	public static void logEvent(Context context, String eventId) {
		Map<String,String> params = buildCommonParams(context);
		FlurryAgent.logEvent(eventId,params);
	}
	
	public static void logEventWithStatus(Context context, String eventId,
			boolean isSuc) {
		Map<String,String> params = buildCommonParams(context);
		// Success is reported as status "0" and failure as "1".
		if (isSuc) {
			params.put("status", "0");
		} else {
			params.put("status", "1");
		}
		FlurryAgent.logEvent(eventId,params);
	}
	
	public static void logTimedEvent(Context context, String eventId,
			boolean isTimed) {
		Map<String,String> params = buildCommonParams(context);
		// When isTimed is true, the event stays open until endEventWithParams is called with the
		// same eventId.
		FlurryAgent.logEvent(eventId,params,isTimed);
	}
	
	public static void logEventWithParams(Context context, String eventId,
			Map<String,String> params) {
		// The caller's map is changed in place, and putAll lets the common values replace caller
		// keys with the same name, such as "version". A null map gets no common parameters and is
		// passed on as null.
		if(params != null)
			params.putAll(buildCommonParams(context));
		FlurryAgent.logEvent(eventId,params);
	}
	
	public static void endEventWithParams(Context context, String eventId,
			Map<String,String> params) {
		if(params != null)
			params.putAll(buildCommonParams(context));
		FlurryAgent.endTimedEvent(eventId,params);
	}

	/**
	 * After a login the stored user id has changed: hand the new one to Flurry.
	 */
	public static void onLogin(Context context) {
		FlurryAgent.b(new AppPreferences(context).getUserId());
	}

	/**
	 * Logs the event with the value (a switch's state or a count) as its parameter.
	 */
	public static void reportValue(Context context, String eventId, Object value) {
		// String.valueOf turns null into "null" and a boolean into "true" or "false", so switch
		// states arrive as text.
		Map<String,String> params = new HashMap<String,String>();
		params.put("value", String.valueOf(value));
		logEventWithParams(context, eventId, params);
	}
}
