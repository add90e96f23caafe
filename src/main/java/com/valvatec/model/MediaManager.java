package com.valvatec.model;

import android.content.Context;

import com.valvatec.prefs.AppPreferences;

/**
 * 用户信息（从 AppPreferences 读取）
 *
 */
public final class MediaManager {
	public String userId;
	public String userKey;
	public String channel;
	public String region;

	public static MediaManager create(Context context) {
		return new MediaManager(context);
	}

	/**
	 * Takes a one-time copy of the stored user values; userKey always starts equal to userId.
	 */
	private MediaManager(Context context) {
		super();

		AppPreferences helper = new AppPreferences(context);
		this.userId = helper.getUserName();
		this.userKey = userId;
		this.channel = helper.getUserDeadline();
		this.region = helper.getUserLevel();
	}

	/**
	 * Leaves every field null.
	 */
	public MediaManager() {
	}

}
