/*
 * Opens the app's SQLite database "data.db" once per process and hands the same writable handle to
 * every caller. When the file is first created, it builds the file table and the share table.
 */
package com.valvatec.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库初始化管理
 */
public final class DatabaseManager {
    public static String FILE_TABLE = "file"; // 文件表名字
    public static String SHARE_TABLE = "file_share"; // 分享记录表名字
    private static DatabaseManager instance = null;
    private String DB_NAME = "data.db"; // 数据库名字
    private int DB_VERSION = 1; // 数据库版本
    private DatabaseOpenHelper openHelper;
    /**
     * 文件表
     */
    private String CREATE_FILE_TABLE_SQL = "create table " + FILE_TABLE + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "device_id INTEGER,"
            + "type INTEGER,"
            + "status INTEGER,"
            + "title TEXT,"
            + "path TEXT,"
            + "restore_path TEXT,"
            + "ltitle INTEGER," // 唯一标识
            + "date_taken INTEGER," + "size INTEGER," + "user_id TEXT," // 所属账户
            + "saved_type TEXT,"
            + "cloud_url TEXT,"
            + "duration INTEGER" // 文件时长
            + ")";
    /**
     * 分享记录表
     */
    private String CREATE_SHARE_TABLE_SQL = "create table " + SHARE_TABLE + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "url TEXT," + "name TEXT,"
            + "create_time TEXT,"
            + "url_number TEXT,"
            + "local_path TEXT)";
    private SQLiteDatabase database;

    /**
     * If the first open attempt throws, the constructor waits one second and tries once more. An
     * exception from that second try leaves the constructor, so getInstance keeps instance null
     * and the next call starts over.
     */
    private DatabaseManager(Context context) {
        openHelper = new DatabaseOpenHelper(context);
        try {
            database = openHelper.getWritableDatabase();
        } catch (Exception e) {
            // 打开失败时等待一秒后重试一次
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            database = openHelper.getWritableDatabase();
            e.printStackTrace();
        }
    }

    /**
     * Lazy singleton under the class lock. The context from the first successful call is the one
     * the helper keeps, and later contexts are ignored.
     */
    public synchronized static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    private final class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            // onCreate runs only when the database file does not yet exist, so changes to these
            // CREATE strings do not reach databases already on disk.
            database.execSQL(CREATE_FILE_TABLE_SQL);
            database.execSQL(CREATE_SHARE_TABLE_SQL);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                    int newVersion) {

        }
    }
}
