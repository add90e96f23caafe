/*
 * Parcelable description of one status bar icon: owning package, icon resource id, level, count,
 * description and visibility.
 */
package com.pribevia.privacy.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusBarIcon implements Parcelable {

    public StatusBarIcon(String iconPackage, int iconId, int iconLevel,
                         int number, CharSequence contentDescription) {
        this.packageName = iconPackage;
        this.iconResId = iconId;
        this.iconLevel = iconLevel;
        this.iconCount = number;
        this.contentDescription = contentDescription;
    }

    /**
     * Copies every field, including visible, which the constructor leaves at its default of true.
     */
    public final StatusBarIcon copy() {
        StatusBarIcon that = new StatusBarIcon(this.packageName, this.iconResId, this.iconLevel,
                this.iconCount, this.contentDescription);
        that.visible = this.visible;
        return that;
    }

    /**
     * Returns a copy without Object.clone, so the class need not implement Cloneable.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor: package, resource id, level, visible as
     * 0/1, count. contentDescription is not written, so an icon read back has it null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeInt(this.iconResId);
        dest.writeInt(this.iconLevel);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeInt(this.iconCount);
    }

    public static final Parcelable.Creator<StatusBarIcon> CREATOR
        = new Parcelable.Creator<StatusBarIcon>() {
        public StatusBarIcon createFromParcel(Parcel parcel) {
            return new StatusBarIcon(parcel);
        }

        public StatusBarIcon[] newArray(int size) {
            return new StatusBarIcon[size];
        }
    };

    public StatusBarIcon(Parcel in) {
        this.packageName = in.readString();
        this.iconResId = in.readInt();
        this.iconLevel = in.readInt();
        // Any nonzero int reads as visible.
        this.visible = in.readInt() != 0;
        this.iconCount = in.readInt();
    }

    public String packageName;
    public CharSequence contentDescription;
    public int iconResId;
    public int iconLevel;
    public int iconCount;
    public boolean visible = true;

}
