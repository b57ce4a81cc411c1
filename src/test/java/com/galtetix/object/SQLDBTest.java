/*
 * Checks SQLDB on both its tables: insert returns the new row's id, Update by that id changes only
 * the columns given, and select reads them back from the database file Spower.db.
 */
package com.galtetix.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SQLDBTest {

	/**
	 * Takes names and values alternately; an odd count throws ArrayIndexOutOfBoundsException at
	 * the last name.
	 */
	private static HashMap<String, String> row(String... pairs) {
		HashMap<String, String> row = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put(pairs[i], pairs[i + 1]);
		return row;
	}

	@Test
	public void bothTablesTakeRowsThatUpdateAndSelectSee() {
		SQLDB db = new SQLDB(RuntimeEnvironment.getApplication());
		assertTrue(db.insert(row("mediaType", "images", "mediaId", "4", "url", "http://127.0.0.1/a.png"), "Content") > 0);
		long id = db.insert(row("source", "GetEventList", "data", "{}", "lastupdate", "1"), "UpdateData");
		// Only data is given, so source must keep GetEventList, as the select shows.
		db.Update((int) id, row("data", "{\"Version\":\"5\"}"), "UpdateData");

		Cursor cursor = db.select(new String[] {"source", "data"}, "Id = ?", new String[] {"" + id}, "UpdateData");
		assertTrue(cursor.moveToFirst());
		assertEquals("GetEventList", cursor.getString(0));
		assertEquals("{\"Version\":\"5\"}", cursor.getString(1));
		cursor.close();
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("Spower.db").exists());
	}
}
