/*
 * Holds the content URIs of the launcher table: CONTENT_URI and WRITE_URI differ only in the
 * notify parameter, and getContentUri appends a row id.
 */
package com.valvatec.launcher.db;

import android.net.Uri;

public final class LauncherContract {
    public static final class Favorites {

        public static final Uri CONTENT_URI = Uri.parse("content://com.valvatec.laucher/launcher?notify=true");
        public static final Uri WRITE_URI = Uri.parse("content://com.valvatec.laucher/launcher?notify=false");

        public static Uri getContentUri(long id) {
            return Uri.parse("content://com.valvatec.laucher/launcher/" + id + "?notify=false");
        }

    }
}
