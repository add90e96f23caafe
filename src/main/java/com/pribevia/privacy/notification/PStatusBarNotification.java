package com.pribevia.privacy.notification;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper around a Notification and the key it belongs to.
 */
public class PStatusBarNotification implements Parcelable {

	/**
	 * Construct a new PStatusBarNotification object.
	 *
	 * @param key
	 *            the key of the notification
	 * @param notification
	 *            the Notification object
	 */
	private PStatusBarNotification(String key, Notification notification) {
		// Both arguments are required. The notification must also have a contentView, or reading
		// the layout id below throws.
		if (key == null) throw new NullPointerException();
		if (notification == null) throw new NullPointerException();

		this.key = key;
		this.notification = notification;
		layoutId = notification.contentView.getLayoutId();
	}

	/**
	 * Construct a new PStatusBarNotification object wrapping a clone of the notification.
	 */
	@Override
	public Object clone() {
		// Key string is shared with the copy; only the Notification is cloned.
		return new PStatusBarNotification(
				key,
				notification.clone());
	}

	/**
	 * The key of this notification.
	 */
	public final String key;

	/**
	 * The wrapped {@link android.app.Notification} object.
	 */
	public final Notification notification;
	public int layoutId;

	public PStatusBarNotification(Parcel in) {
		key = in.readString();

		// Read order must mirror writeToParcel: key first, then the Notification.
		notification = new Notification(in);
		// layoutId is not parceled; it is recomputed from the contentView, which must therefore be
		// present.
		layoutId = notification.contentView.getLayoutId();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int parcelableFlags) {
		out.writeString(key);

		notification.writeToParcel(out, parcelableFlags);
	}

	public static final Parcelable.Creator<PStatusBarNotification> CREATOR
        = new Parcelable.Creator<PStatusBarNotification>() {
        public PStatusBarNotification createFromParcel(Parcel parcel) {
            return new PStatusBarNotification(parcel);
        }

        public PStatusBarNotification[] newArray(int size) {
            return new PStatusBarNotification[size];
        }
    };
}
