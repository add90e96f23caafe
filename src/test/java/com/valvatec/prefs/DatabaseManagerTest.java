package com.valvatec.prefs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagerTest {

    @Test
    public void vaultDatabaseHoldsFileAndShareTables() {
        SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "a.jpg");
        values.put("user_id", "u1");
        db.insert(DatabaseManager.FILE_TABLE, null, values);
        Cursor c = db.query(DatabaseManager.FILE_TABLE, new String[] {"title"}, "user_id=?", new String[] {"u1"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = db.query(DatabaseManager.SHARE_TABLE, null, null, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
