/*
 * Reads and writes the file and share tables through the single database handle from
 * DatabaseManager. Inserts map a MediaItem's fields to file-table columns. The type queries filter
 * by type, account and status, and turn rows back into MediaItems or a set of paths. Deletes work
 * by row id, and queries catch exceptions, return what was collected and close the cursor in
 * finally.
 */
package com.valvatec.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatec.model.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 文件数据库交互层
 */
public final class FileDao {
    SQLiteDatabase database;
    private Context appContext;

    public FileDao(Context context) {
        super();
        // Every FileDao gets the same shared handle, so a transaction begun here covers inserts
        // made through any of them.
        this.database = DatabaseManager.getInstance(context).getDatabase();
        this.appContext = context.getApplicationContext();
    }

    /**
     * 插入一条文件项记录
     *
     * @param item
     * @return -1 表示插入失败，否则返回插入行Id
     */
    public final long insert(MediaItem item) {
        ContentValues values = new ContentValues();
        values.put("device_id", item.deviceId);
        // hideTime is stored as ltitle, which queryByType passes back into the MediaItem
        // constructor as ltitle.
        values.put("ltitle", item.hideTime);// 设备文件唯一标识
        values.put("title", item.name);
        values.put("type", item.type);// 类型
        values.put("status", item.status);// 状态
        values.put("size", item.size);// 大小
        values.put("date_taken", item.dateTaken);
        values.put("path", item.path);// 路径
        values.put("duration", item.duration);// 时长
        values.put("restore_path", item.originalPath);
        values.put("user_id", item.userId);// 所属云账户
        values.put("saved_type", item.savedType);
        values.put("cloud_url", item.cloudUrl);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so insertAll's loop
        // continues past a row that fails.
        long rowId = database.insert(DatabaseManager.FILE_TABLE, null, values);
        return rowId;
    }

    /**
     * 批量插入多条记录
     *
     * @param list
     * @return 始终返回 false
     */
    public final boolean insertAll(ArrayList<MediaItem> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }

        // All inserts run in one transaction. Since insert reports failure by -1 rather than by an
        // exception, the transaction is still marked successful and the rows that did go in are
        // committed. An exception skips setTransactionSuccessful, so endTransaction rolls back
        // every row.
        database.beginTransaction();
        try {
            for (MediaItem item : list) {
                insert(item);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
        return false;
    }

    /**
     * 按类型查询
     *
     * @param type
     * @param user_id 指定云账户
     * @return
     */
    public final List<MediaItem> queryByType(int type, String user_id) {

        String sql = null;
        String[] selectionArgs = null;
        // Types 1, 2 and 3 select that type for the given account and leave out rows with status
        // 1. For example, type 2 and user "u" give "type=2 and user_id=? and status <> 1" with the
        // arg "u". Any other type leaves sql and args null, so every row of every type and account
        // is returned. A null user_id becomes the text "null".
        switch (type) {
            case 1:
            case 2:
            case 3:
                sql = "type=" + type + " and " + "user_id=?"
                        + " and status <> 1";
                selectionArgs = new String[] { String.valueOf(user_id) };
                break;
            default:
                break;
        }
        Cursor cursor = null;
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        try {
            cursor = database.query(DatabaseManager.FILE_TABLE, null, sql, selectionArgs,
                    null, null, "date_taken desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int deviceId = cursor.getInt(cursor
                            .getColumnIndex("device_id"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long ltitle = cursor.getLong(cursor
                            .getColumnIndex("ltitle"));
                    String title = cursor.getString(cursor
                            .getColumnIndex("title"));
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    long dateTaken = cursor.getLong(cursor
                            .getColumnIndex("date_taken"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    String restorePath = cursor.getString(cursor.getColumnIndex("restore_path"));
                    // type and userId come from the arguments, not the row, so with a type outside
                    // 1–3 every item carries that passed type.
                    MediaItem mediaItem = new MediaItem(id, deviceId, type,
                            status, title, ltitle, path, duration, size,
                            dateTaken, restorePath);

                    mediaItem.userId = user_id; // 这里取出来的都是同一账户下的，可以指定下
                    mediaItem.savedType = cursor.getInt(cursor
                            .getColumnIndex("saved_type")); // 取出云存储类型
                    mediaItem.cloudUrl = cursor.getString(cursor
                            .getColumnIndex("cloud_url")); // 取出云存储的链接
                    mediaItems.add(mediaItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaItems;
    }

    /**
     * 按类型返回文件路径
     *
     * @param type
     * @param user_id 指定云账户
     * @return
     */
    public final HashSet<String> queryPathsByType(int type, String user_id) {
        String sql = null;
        String[] selectionArgs = null;
        // The set removes repeated paths, and the date_taken order from the query is lost because
        // HashSet keeps no order.
        HashSet<String> paths = new HashSet<String>();
        switch (type) {
            case 1:
            case 2:
            case 3:
                sql = "type=" + type + " and " + "user_id=?"
                        + " and status <> 1";
                selectionArgs = new String[] { String.valueOf(user_id) };
                break;
            default:
                break;
        }
        Cursor cursor = null;
        try {
            // Uses the same selection as queryByType but reads only the path column.
            cursor = database.query(DatabaseManager.FILE_TABLE, new String[] { "path" }, sql, selectionArgs,
                    null, null, "date_taken desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    paths.add(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return paths;
    }

    /**
     * 删除一条本地记录
     *
     * @param item
     * @return
     */
    public final int delete(MediaItem item) {
        int rowId = item.id;
        // Deletes from the file table by _id and returns the number of rows removed, which is 0
        // when none matched.
        int res = database.delete(DatabaseManager.FILE_TABLE, "_id="
                + rowId, null);

        return res;
    }

    /**
     * 根据rowid删除一条分享记录
     *
     * @param id
     */
    public final int deleteById(int id) {
        // Targets the share table rather than the file table, so ids from queryShareFiles belong
        // here.
        int res = database.delete(DatabaseManager.SHARE_TABLE, "_id=" + id, null);

        return res;
    }

    /**
     * 查询分享记录
     *
     * @return
     */
    public final List<MediaItem> queryShareFiles() {
        Cursor cursor = null;
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        try {
            // create_time is a TEXT column, so rows sort by string comparison; they come out
            // newest first only when the stored times sort that way as text.
            cursor = database.query(DatabaseManager.SHARE_TABLE, null, null, null,
                    null, null, "create_time desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                    // Only id and path are filled; the other MediaItem fields keep what the
                    // no-argument constructor gives them.
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.id = id;
                    mediaItem.path = localPath;
                    mediaItems.add(mediaItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaItems;
    }
}
