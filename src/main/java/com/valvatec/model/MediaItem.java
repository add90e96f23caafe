package com.valvatec.model;

import android.text.TextUtils;

public final class MediaItem {
	public int deviceId = -1;
	public String path;
	public String originalPath;

	public int id;
	public String name;
	public int type;
	public int status;
	public long hideTime;

	public int count;

	public long duration;
	public long size;

	public String thumbPath;
	public long dateTaken;

	public String userId;
	public int savedType;
	public String cloudUrl;

	public MediaItem() {
		super();
	}

	public MediaItem(int deviceId, String thumbPath, int type) {
		this();

		this.deviceId = deviceId;
		this.thumbPath = thumbPath;
		this.type = type;
	}

	public MediaItem(int id, int deviceId, int type, int status, String name, long hideTime, String path, long duration, long size, long dateTaken, String originalPath) {
		this();

		this.id = id;
		this.deviceId = deviceId;
		this.type = type;
		this.status = status;
		this.name = name;
		this.hideTime = hideTime;
		this.path = path;
		this.duration = duration;
		this.size = size;
		this.dateTaken = dateTaken;
		this.originalPath = originalPath;
	}

	public MediaItem(String path) {
		this();

		this.path = path;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;

		// A deviceId of -1 means unset and leaves the seed at 1; otherwise the result is 31 + deviceId.
		if (deviceId != -1) result = prime * result + deviceId;

		// Empty or null strings add nothing, so a null path and an empty path hash the same.
		if (!TextUtils.isEmpty(path)) result += 3 * path.hashCode();
		if (!TextUtils.isEmpty(originalPath)) result += 3 * originalPath.hashCode();
		return result;
	}

	/**
	 * Unset fields on this side act as wildcards: a deviceId of -1, an empty path or an empty
	 * originalPath skip that check.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		MediaItem other = (MediaItem) obj;

		if (deviceId != -1 && deviceId != other.deviceId) return false;

		if (!TextUtils.isEmpty(path) && !path.equals(other.path)) return false;
		if (!TextUtils.isEmpty(originalPath) && !originalPath.equals(other.originalPath)) return false;
		return true;
	}

}
