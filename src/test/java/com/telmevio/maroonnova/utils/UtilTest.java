/*
 * Unit checks for Util's parsing, currency, comma-list and sort helpers, for NetworkRequest's
 * offline id pool, and for logout. The app's test setup supplies the context and the database.
 * Each test builds its inputs in place, and user() and item() make bare models with only the
 * fields the comparators read.
 */
package com.telmevio.maroonnova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.NetworkRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilTest extends AppTest {
	@Test
	public void parseIntReadsTextAndHintsAndFallsBackOnBadInput() {
		EditText input = new EditText(app);
		input.setHint(" 3 ");
		// Spaces around the number are accepted: " 3 " gives 3.
		assertEquals(3, Util.parseInt(input.getHint(), 0));
		input.setText("12");
		assertEquals(12, Util.parseInt(input.getText(), 0));
		// Empty text, non-numeric text and null all give the fallback.
		assertEquals(-1, Util.parseInt("", -1));
		assertEquals(0, Util.parseInt("two", 0));
		assertEquals(7, Util.parseInt(null, 7));
	}

	@Test
	public void currencyRoundTripsAndEmptyIsMinusOne() {
		for (int cents : new int[]{0, 5, 1234, 39900}) {
			// Cents are written as dollars with two decimals, so 1234 gives "12.34" and reads back
			// as 1234.
			assertEquals(cents, Util.unformatCurrency(Util.formatCurrency(cents)));
		}
		assertEquals("12.34", Util.formatCurrency(1234));
		// The dollar sign and the thousands comma are dropped, and a single decimal digit counts
		// as tenths: "$1,234.5" gives 123450 cents.
		assertEquals(123450, Util.unformatCurrency("$1,234.5"));
		assertEquals(-1, Util.unformatCurrency(""));
		assertEquals(-1, Util.unformatCurrency("abc"));
	}

	/** The reserved id pool is a comma list the offline item create takes from the front. */
	@Test
	public void commaListsDropEmptyEntriesAndCanBeChanged() {
		List<String> ids = Util.stringToCommaList("a, ,b,,c,");
		assertEquals(Arrays.asList("a", "b", "c"), ids);
		// Removing an element shows the returned list can be changed and is not a fixed-size view.
		ids.remove(0);
		assertNull(Util.stringToCommaList(null));

		Util.getSavePref(app).edit().putString("reservedItemIds", "itm-1,itm-2,").commit();
		// Each call takes the front id and keeps the rest; the trailing comma yields no empty id,
		// and an empty pool gives null.
		assertEquals("itm-1", NetworkRequest.getOfflineItemCloudId(app));
		assertEquals("itm-2", NetworkRequest.getOfflineItemCloudId(app));
		assertNull(NetworkRequest.getOfflineItemCloudId(app));
	}

	@Test
	public void rosterSortsByLastNameThenFirstIgnoringCase() {
		List<User> users = new ArrayList<>(Arrays.asList(
				user("sam", "Patel"), user("Alex", "rivera"), user("Casey", "Patel"), user("Jamie", "Ortiz")));
		Util.UserComparator comparator = new Util.UserComparator();
		// Type 3 orders by last name and then first name, ignoring case: Ortiz, then Patel with
		// Casey before sam, then rivera.
		comparator.setType(3);
		Collections.sort(users, comparator);
		assertEquals(Arrays.asList("Jamie", "Casey", "sam", "Alex"), firstNames(users));
	}

	/** The helmet and pad lists sort with type 1, then type 2: by location, then barcode by value. */
	@Test
	public void uniqueItemsSortByLocationThenBarcodeNumber() {
		List<Item> items = new ArrayList<>(Arrays.asList(
				item("10", 1), item("9", 2), item("100", 1), item("9", 1)));
		Util.UniqueItemComparator comparator = new Util.UniqueItemComparator();
		comparator.setType(1);
		// Collections.sort is stable, so the second pass keeps the first pass's order among items
		// it ranks equal.
		Collections.sort(items, comparator);
		comparator = new Util.UniqueItemComparator();
		comparator.setType(2);
		Collections.sort(items, comparator);
		List<String> order = new ArrayList<>();
		for (Item item : items) {
			order.add(item.getLocation() + ":" + item.getFirstBarcode());
		}
		// 9 before 10 before 100 shows barcodes compared as numbers; compared as text, "10" would
		// sort before "9".
		assertEquals(Arrays.asList("1:9", "1:10", "1:100", "2:9"), order);
	}

	@Test
	public void logoutForgetsTheSessionAndClearsTheDatabase() throws Exception {
		SharedPreferences.Editor editor = Util.getSavePref(app).edit();
		// Every session key is set so that isLoggedIn is true before logout.
		for (String key : new String[]{Consts.auAccountId, Consts.auEncodedId, Consts.auSiloId, Consts.auAuth, Consts.auToken}) {
			editor.putString(key, "v");
		}
		// One queued request with its index, plus the offline-mode flag, show what logout removes
		// and what it keeps.
		editor.putString(Consts.pendingHttpRequest + 1, "{}").putInt(Consts.pendingHttpRequestsIndex, 1)
				.putBoolean(Consts.offlineModeEnabledAllowed, true).commit();
		assertTrue(Util.isLoggedIn(app));
		DOA db = db();
		db.createUpdateSport(new Sport(new JSONObject("{\"_cloudId\":\"sp-fb\",\"displayName\":\"Football\"}")));

		Util.logout(app, db);

		assertFalse(Util.isLoggedIn(app));
		assertTrue(db.getAllSports().isEmpty());
		SharedPreferences prefs = Util.getSavePref(app);
		assertFalse(prefs.contains(Consts.pendingHttpRequest + 1));
		// The offline-mode permission survives logout, while the queued request is removed.
		assertTrue(prefs.getBoolean(Consts.offlineModeEnabledAllowed, false));
	}

	private static User user(String first, String last) {
		User user = new User();
		user.setFirstName(first);
		user.setLastName(last);
		return user;
	}

	private static List<String> firstNames(List<User> users) {
		List<String> names = new ArrayList<>();
		for (User user : users) {
			names.add(user.getFirstName());
		}
		return names;
	}

	private static Item item(String barcode, int location) {
		Item item = new Item();
		item.setBarcodes(new String[]{barcode});
		item.setLocation(location);
		return item;
	}
}
