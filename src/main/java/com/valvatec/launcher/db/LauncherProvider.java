/*
 * Exposes the launcher table through a content provider backed by LauncherDatabase. Each operation
 * parses its URI with UriParams: one path segment names the table, and a second segment is a row
 * id that replaces the selection. Writes run inside transactions and then notify observers of the
 * URI. query, update and delete reject any table other than launcher.
 */
package com.valvatec.launcher.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class LauncherProvider extends ContentProvider {

	private LauncherDatabase dbHelper;

	public LauncherProvider() {
		
	}

	@Override
	public boolean onCreate() {

		// The helper opens the database lazily, so LauncherDatabase.onCreate and its seeding run
		// on the first getReadableDatabase or getWritableDatabase call.
		dbHelper = new LauncherDatabase(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		UriParams uriParams = new UriParams(url, selection, selectionArgs);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = null;
        if (!"launcher".equals(uriParams.table)) {
            throw new IllegalArgumentException("Unknown URI " + url);
        }
        result = db.query(uriParams.table, projectionIn, uriParams.selection, uriParams.selectionArgs,
                null, null, sortOrder);

        if (result != null) {
            // Registers the cursor for this URI, so the notifyChange calls in the write methods
            // let observers reload.
            result.setNotificationUri(getContext().getContentResolver(), url);
        }
        return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		// The one-argument UriParams accepts only a single-segment table URI.
		UriParams uriParams = new UriParams(url);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = 0;

        db.beginTransaction();
        try {
            rowId = db.insert(uriParams.table, "_id", values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // db.insert returns -1 on failure. Only a positive row id is returned, as the URI with
        // that id appended; anything else throws SQLException.
        if (rowId > 0) {
            Uri uri = ContentUris.withAppendedId(url, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + url);
	}

	@Override
	public int delete(Uri url, String where, String[] selectionArgs) {
		UriParams uriParams = new UriParams(url, where, selectionArgs);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            if ("launcher".equals(uriParams.table)) {
                count = db.delete(uriParams.table, uriParams.selection,
                        uriParams.selectionArgs);
            } else {
                throw new IllegalArgumentException("Unknown URI " + url);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] selectionArgs) {
		UriParams uriParams = new UriParams(url, where, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;

        db.beginTransaction();
        try {
            if ("launcher".equals(uriParams.table)) {
                count = db.update(uriParams.table, values, uriParams.selection,
                        uriParams.selectionArgs);
            } else {
                throw new IllegalArgumentException("Unknown URI " + url);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(url, null);
        return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int rowsAffected = 0;
        UriParams uriParams = new UriParams(uri);
        if ("launcher".equals(uriParams.table)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues value : values) {
                    long rowId = db.insert(uriParams.table, null, value);
                    // On the first failed insert this returns 0 without marking the transaction
                    // successful, so the finally block rolls back every row of the batch.
                    if (rowId < 0) {
                        return rowsAffected;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            rowsAffected = values.length;
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            // Other tables fall back to the default bulkInsert, which calls insert once per row.
            rowsAffected = super.bulkInsert(uri, values);
        }

        return rowsAffected;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        // Wraps the default applyBatch, which calls this provider's insert, update and delete for
        // each operation, in one outer transaction. Their own transactions nest inside it, so an
        // exception from any operation rolls back the whole batch.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }	
	
	static final class UriParams {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;

        UriParams(Uri uri, String selection, String[] selectionArgs) {
            // A two-segment URI addresses one row: the selection becomes _id equal to the parsed
            // id, and a caller-supplied WHERE clause is rejected. Example: launcher/42 gives the
            // selection _id=42 with no arguments.
            if (uri.getPathSegments().size() == 1) {
                table = uri.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else if (uri.getPathSegments().size() == 2) {
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                table = uri.getPathSegments().get(0);
                this.selection = "_id=" + ContentUris.parseId(uri);
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        /**
         * This only works for inserts, not any other operations.
         */
        UriParams(Uri uri) {
            if (uri.getPathSegments().size() != 1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            table = uri.getPathSegments().get(0);
            selection = null;
            selectionArgs = null;
        }
    }

}
