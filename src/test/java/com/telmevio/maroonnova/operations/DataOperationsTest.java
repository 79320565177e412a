/*
 * Opens EditItemActivity for new items of sub types 0, 11 and 12 and waits for their sync
 * timestamps in preferences. The manufacturer names are stored as JSON under manufactureData,
 * stamped by manufactureDataLastSync. The helmet and shoulder pad downloads are stamped by
 * helmetDataLastSync and shoulderPadDataLastSync and land in DOA as SpecialItemConfig rows. A
 * stamp above 0 marks a finished download.
 */
package com.telmevio.maroonnova.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SpecialItemConfig;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** EditItemActivity's start fetches the manufacturer files (/data/...) at most once a week. */
public class DataOperationsTest extends AppTest {
	@Test
	public void editItemStartDownloadsManufacturerData() throws Exception {
		MainMenu menu = startApp();
		editItem(menu, 0);
		waitFor(() -> Util.getSavePref(app).getLong("manufactureDataLastSync", 0) > 0);
		// getJSONArray throws if the stored JSON has no data array, so a malformed file fails the
		// test here.
		String names = new JSONObject(Util.getSavePref(app).getString("manufactureData", "{}")).getJSONArray("data").toString();
		// The names string doubles as the assertion message, so a failure shows what was actually
		// stored.
		assertTrue(names, names.contains("Apex Gear") && names.contains("Kestrel Pro"));

		editItem(menu, 11);
		waitFor(() -> Util.getSavePref(app).getLong("helmetDataLastSync", 0) > 0);
		editItem(menu, 12);
		waitFor(() -> Util.getSavePref(app).getLong("shoulderPadDataLastSync", 0) > 0);
		DOA db = db();
		// helmet and shldrpad are the keys the two downloads are read back under.
		assertEquals(List.of("Apex Gear", "Ironclad Sports"), names(db.getSpecialItemConfig("helmet")));
		assertEquals(List.of("Ironclad Sports", "Kestrel Pro"), names(db.getSpecialItemConfig("shldrpad")));
	}

	/** A new item of the given sub type, as MainMenu's item list opens the editor. */
	private void editItem(MainMenu menu, int subType) {
		// Builds the intent the way the item list opens the editor for a new item in sport sp-fb.
		Intent intent = new Intent(menu, EditItemActivity.class)
				.putExtra(EditItemActivity.BUNDLE_NEW_ITEM, true)
				.putExtra(EditItemActivity.BUNDLE_CURRENT_SPORT, "sp-fb")
				.putExtra(EditItemActivity.BUNDLE_ITEM_SUB_TYPE, subType);
		Robolectric.buildActivity(EditItemActivity.class, intent).setup();
	}

	private static List<String> names(List<SpecialItemConfig> configs) {
		List<String> names = new ArrayList<>();
		for (SpecialItemConfig config : configs) {
			names.add(config.getName());
		}
		return names;
	}
}
