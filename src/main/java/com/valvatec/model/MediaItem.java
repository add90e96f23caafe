package com.valvatec.model;

import android.text.TextUtils;

public final class MediaItem {
	public int kind = -1;
	public String name;
	public String tag;
	public String path;

	public int code;
	public String url;
	public int flags;
	public int size;
	public long time;

	public int count;

	public long start;
	public long end;

	public String label;
	public long expires;

	public String title;

	public MediaItem() {
		super();
	}

	public MediaItem(int kind, String label, int flags) {
		this();

		this.kind = kind;
		this.label = label;
		this.flags = flags;
	}

	public MediaItem(int code, int kind, int flags, int size, String url, long time, String name, long start, long end, long expires, String tag) {
		this();

		this.code = code;
		this.kind = kind;
		this.flags = flags;
		this.size = size;
		this.url = url;
		this.time = time;
		this.name = name;
		this.start = start;
		this.end = end;
		this.expires = expires;
		this.tag = tag;
	}

	public MediaItem(String name) {
		this();

		this.name = name;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;

		// A kind of -1 means unset and leaves the seed at 1; otherwise the result is 31 + kind.
		if (kind != -1) result = prime * result + kind;

		// Empty or null strings add nothing, so a null name and an empty name hash the same.
		if (!TextUtils.isEmpty(name)) result += 3 * name.hashCode();
		if (!TextUtils.isEmpty(tag)) result += 3 * tag.hashCode();
		if (!TextUtils.isEmpty(path)) result += 3 * path.hashCode();
		return result;
	}

	/**
	 * Unset fields on this side act as wildcards: a kind of -1, an empty name or an empty tag skip
	 * that check, and path is never compared.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		MediaItem other = (MediaItem) obj;

		if (kind != -1 && kind != other.kind) return false;

		if (!TextUtils.isEmpty(name) && !name.equals(other.name)) return false;
		if (!TextUtils.isEmpty(tag) && !tag.equals(other.tag)) return false;
		return true;
	}

}
