/*
 * Checks that the settings screen's reset button empties the local database of sports, users and
 * items.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.ui.activitys.PrefActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrefActivityTest extends AppTest {
	@Test
	public void resetEmptiesTheLocalDatabase() {
		startApp();
		DOA db = db();
		// Waits until the started app has loaded users, so that an empty table afterwards can only
		// come from the reset.
		waitFor(() -> !db.getAllUsers(0, 0, null).isEmpty());
		assertFalse(db.getAllSports().isEmpty());

		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		pref.findViewById(R.id.reset_db_button).performClick();

		// These checks run right after the click without waiting, so the reset must finish its
		// deletes before the click returns.
		assertTrue(db.getAllSports().isEmpty());
		assertTrue(db.getAllUsers(0, 0, null).isEmpty());
		assertTrue(db.getAllItems(new String[]{"sp-fb"}, null, null).isEmpty());
	}
}
