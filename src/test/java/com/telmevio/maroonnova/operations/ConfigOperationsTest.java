/*
 * Checks the configuration downloads that follow sign-in. startApp stores the account name and
 * module flags in preferences, puts categories, groups and size charts into DOA, and fills the
 * reserved item id pool. The pool is a comma-separated string under reservedItemIds.
 * ConfigOperations.downloadReservedIds tops it up to 25 ids, keeping the existing ones first.
 */
package com.telmevio.maroonnova.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ConfigOperationsTest extends AppTest {
	/** Main's startup downloads: account, sports, categories, groups, size charts, reserved ids. */
	@Test
	public void startupFillsTheConfigAndReservesIdsWhenOfflineIsAllowed() {
		// Offline mode is allowed before startup because that is the case in which startup
		// reserves ids.
		Util.getSavePref(app).edit().putBoolean(Consts.offlineModeEnabledAllowed, true).commit();
		startApp();

		assertEquals("Demo Academy", Util.getSavePref(app).getString(Consts.auAccountName, null));
		assertTrue(Util.getAccountConfig(app).hasOrderModule());
		DOA db = db();
		assertEquals("Helmets", db.getCategory("cat-helmet").getName());
		assertEquals(2, db.getAllGroups(1, "sp-fb").size());
		assertNotNull(db.getSizeChart("sc-apparel"));
		assertEquals(25, reservedIds().size());
	}

	/** The pool is topped up to 25, new ids after the kept ones; a full pool asks for none. */
	@Test
	public void reservedIdsAreToppedUpToTwentyFive() {
		signInOnly();
		List<String> kept = new ArrayList<>();
		for (int i = 1; i <= 20; i++) {
			kept.add("itm-kept-" + i);
		}
		// Twenty ids are kept, so the top-up has to fetch 25 - 20 = 5 more.
		Util.getSavePref(app).edit().putString("reservedItemIds", Util.listToCommaString(kept)).commit();

		assertEquals(200, ConfigOperations.downloadReservedIds(app).getStatus());
		List<String> ids = reservedIds();
		assertEquals(25, ids.size());
		// The kept ids stay first and in their original order, and the new ids are appended after
		// them.
		assertEquals(kept, ids.subList(0, 20));

		// The pool is already at 25, so a second call still answers 200 but leaves the list
		// exactly as it was.
		assertEquals(200, ConfigOperations.downloadReservedIds(app).getStatus());
		assertEquals(ids, reservedIds());
	}

	private List<String> reservedIds() {
		// Reads the pool back in stored order.
		return Util.stringToCommaList(Util.getSavePref(app).getString("reservedItemIds", ""));
	}

	private void signInOnly() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "coach", "secret");
		waitFor(login::isFinishing);
	}
}
