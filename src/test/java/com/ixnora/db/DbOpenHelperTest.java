/*
 * Writes a version 9 database file by hand at the path DbOpenHelper opens, holding a stored task,
 * and then opens it through the helper. The helper has to run its upgrade steps. The stored task
 * must survive, and the work_flow_active column must exist, or the query would fail.
 */
package com.ixnora.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** DbOpenHelper bringing an older database up to the current version. */
@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {

	@Test
	public void updateFromVersionNineKeepsTheStoredTasks() {
		Context context = RuntimeEnvironment.getApplication();
		File path = context.getDatabasePath(DbOpenHelper.DATABASE_NAME);
		// A fresh Robolectric app may have no databases folder yet.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// the two tables that the steps from 9 to 11 alter, with a stored task
		old.execSQL("CREATE TABLE mobile_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, mobile_task_id INTEGER NOT NULL, code TEXT UNIQUE, name TEXT NOT NULL)");
		old.execSQL("CREATE TABLE storage_loading (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		old.execSQL("INSERT INTO mobile_task (mobile_task_id, code, name) VALUES (101, 'WO-101', 'Thinning')");
		// Version 9 makes the helper upgrade the existing file instead of creating new tables.
		old.setVersion(9);
		old.close();

		DbOpenHelper helper = new DbOpenHelper(context);
		// getReadableDatabase triggers the upgrade. Selecting work_flow_active fails if no upgrade
		// step added that column.
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT code, work_flow_active FROM mobile_task", null);
		try {
			assertTrue(cursor.moveToFirst());
			assertEquals("WO-101", cursor.getString(0));
			assertEquals(1, cursor.getCount());
		} finally {
			// Both are closed even when an assert fails, so the file is not left open for later
			// tests.
			cursor.close();
			helper.close();
		}
	}
}
