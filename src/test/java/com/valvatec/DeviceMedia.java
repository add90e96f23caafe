package com.valvatec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the platform's media provider ("media", MediaStore), which Robolectric lacks: it lists the
 * device's images and videos as MediaStore does (newest first, only files still on the device), and a file it
 * is asked to scan (MediaStore.scanFile, as Android does for a camera's output Uri) is listed and gets a
 * content Uri. It also writes the device's files the vault tests start from.
 */
public class DeviceMedia extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "_size", "_display_name", "mime_type", "datetaken", "duration");
    /**
     * Static so the rows outlive provider instances; install clears them, so each test starts with
     * none.
     */
    private static final List<Object[]> rows = new ArrayList<>();

    /** The provider answers for "media", listing nothing yet (a new phone). */
    public static void install() {
        // Registers the provider under the authority "media", which MediaStore's Uris name.
        Robolectric.buildContentProvider(DeviceMedia.class).create("media");
        rows.clear();
    }

    /** Lists a file on the device as the media scanner does (newest last); returns the file. */
    public static File add(File file, String mimeType, long duration) {
        // Ids start at 1 and equal the row's position plus one, which fileOf relies on. datetaken
        // is 1000 * id, so each file added is newer: the third file gets id 3 and datetaken 3000.
        rows.add(new Object[] {rows.size() + 1, file.getAbsolutePath(), file.length(), file.getName(), mimeType,
                1000L * (rows.size() + 1), duration});
        return file;
    }

    /** A column of the file's row. */
    public static Object get(File file, String column) {
        for (Object[] row : rows) {
            // A file listed more than once answers with its first row.
            if (row[1].equals(file.getAbsolutePath())) return row[COLUMNS.indexOf(column)];
        }
        throw new AssertionError(file + " not listed");
    }

    /** The file behind a content Uri this provider handed out. */
    public static File fileOf(Uri uri) {
        return new File((String) rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1)[1]);
    }

    /** Writes the content to the file, making its folders. */
    public static File write(File file, byte[] content) throws Exception {
        // mkdirs reports folders that already exist as false, which is ignored; a file with no
        // parent folder throws here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** A 300 x 240 PNG of one colour. */
    public static byte[] png(int colour) {
        // PNG is lossless, so the quality of 100 given to compress has no effect.
        Bitmap bitmap = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A null projection means every column, as in ContentProvider.query.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS.toArray(new String[0]));
        // Only Uris whose path holds /images/media or /video/media list rows; any other Uri gets
        // an empty cursor.
        String kind = uri.getPath().contains("/images/media") ? "image/" : uri.getPath().contains("/video/media") ? "video/" : null;
        if (kind == null) return cursor;
        for (int i = rows.size() - 1; i >= 0; i--) { // newest first
            Object[] row = rows.get(i);
            // Deleted files are skipped, and so is a null MIME type, which
            // guessContentTypeFromName gives for an unknown extension.
            if (!new File((String) row[1]).exists() || row[4] == null || !((String) row[4]).startsWith(kind)) continue;
            List<Object> values = new ArrayList<>();
            // A projection column outside COLUMNS gives index -1 and throws.
            for (String column : cursor.getColumnNames()) values.add(row[COLUMNS.indexOf(column)]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            // A scanned file gets a duration of 0. Its Uri id equals rows.size() once it is added,
            // matching the id given by add.
            add(new File(arg), URLConnection.guessContentTypeFromName(arg), 0);
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + rows.size()));
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
