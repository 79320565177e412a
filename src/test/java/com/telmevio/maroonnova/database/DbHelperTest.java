/*
 * Checks that opening the database for the first time creates the user and order tables.
 */
package com.telmevio.maroonnova.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	@Test
	public void createsEveryTableOnFirstOpen() {
		// Asking for a writable database is what runs table creation on first open.
		SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// sqlite_master lists one row per table, so counting the rows named after the two tables
		// gives 2 when both exist.
		Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?)",
				new String[]{DbContract.UserEntry.TABLE_NAME, DbContract.OrderEntry.TABLE_NAME});
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
	}
}
