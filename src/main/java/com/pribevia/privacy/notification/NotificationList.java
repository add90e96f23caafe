/*
 * Holds the current notification entries in an ArrayList exposed directly. Each entry pairs a row
 * view, its PStatusBarNotification and a NotificationRow.
 */
package com.pribevia.privacy.notification;

import android.view.View;

import com.pribevia.privacy.notification.view.NotificationRow;

import java.util.ArrayList;
import java.util.Comparator;

public final class NotificationList {

	public static final class Entry {
		public View view;
		public PStatusBarNotification notification;
		public NotificationRow row;
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();


	public final int size() {
		return entries.size();
	}

	public final Entry get(int index) {
		return entries.get(index);
	}


	/**
	 * Returns the live list, so callers that clear or remove through it change this object.
	 */
	public final ArrayList<Entry> getEntries() {
		return entries;
	}

	/**
	 * Orders entries by notification when, earlier first.
	 */
	private final Comparator<Entry> comparator = new Comparator<Entry>() {
		@Override 
		public int compare(Entry entry1, Entry entry2) {
			final PStatusBarNotification n1 = entry1.notification;
			final PStatusBarNotification n2 = entry2.notification;
			return (int) (n1.notification.when - n2.notification.when);
		}
	};

}
