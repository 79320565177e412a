/*
 * Round-trips items from the backend through the app's JSON form and through plain Gson, and
 * checks that sub-items and sub data survive. subItems renders each sub-item as barcode:issuedTo
 * so lists compare in order, and toJSON(true), the save form, is checked to leave out sub-items
 * but keep sub data.
 */
package com.telmevio.maroonnova.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.telmevio.maroonnova.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An item's sub-items and sub data as the stand-in sends them, through the JSON and Gson forms. */
public class ItemJsonTest extends AppTest {
	@Test
	public void jsonFormKeepsSubItemsAndSubData() throws Exception {
		// The backend's JSON for the item is parsed into an Item, then written out with
		// toJSON(false) and parsed again, so the checks cover both directions.
		Item serial = new Item(new JSONObject(backend.item("itm-practice-helmet").toString()));
		Item copy = new Item(serial.toJSON(false));
		// Nothing after the colon means getIssuedTo gave an empty string, so that unit is not
		// issued.
		assertEquals(Arrays.asList("HLM-101:usr-alex", "HLM-102:", "HLM-103:", "HLM-104:rcy"), subItems(copy));
		assertEquals(Arrays.asList("HLM-101", "HLM-102", "HLM-103", "HLM-104"), Arrays.asList(copy.getBarcodes()));

		Item unique = new Item(new JSONObject(backend.item("itm-helmet-07").toString()));
		copy = new Item(unique.toJSON(false));
		// SubDataV2 must compare equal after the round trip, and the older getSubData view still
		// reads its size id.
		assertEquals(unique.getSubDataV2(), copy.getSubDataV2());
		assertEquals("hl", copy.getSubData().getSizeId());
		assertEquals(2, copy.getSubDataV2().getConfig().size());

		// the save form leaves sub-items to the server but sends the sub data
		JSONObject save = serial.toJSON(true);
		assertFalse(save.has(Item.propSubItems));
		assertTrue(unique.toJSON(true).getJSONObject(Item.propSubData).has("config"));
	}

	/** Retrofit reads items with a plain Gson, filling SubItemV2 and SubDataV2. */
	@Test
	public void gsonFormKeepsSubItemsAndSubData() throws Exception {
		Gson gson = new Gson();
		Item serial = gson.fromJson(backend.item("itm-practice-helmet"), Item.class);
		assertEquals(Arrays.asList("HLM-101:usr-alex", "HLM-102:", "HLM-103:", "HLM-104:rcy"), subItems(serial));
		Item copy = new Item(serial.toJSON(false));
		assertEquals(subItems(serial), subItems(copy));
		// Sort indexes come through too: the second sub-item has sort index 2.
		assertEquals(2, copy.getSubItemList().get(1).getSortIndex());

		Item unique = gson.fromJson(backend.item("itm-helmet-07"), Item.class);
		SubDataV2 subData = unique.getSubDataV2();
		assertEquals("2-Bar", subData.getConfig().get(0).getValue());
		copy = new Item(unique.toJSON(false));
		assertEquals(subData, copy.getSubDataV2());
		assertEquals("hl", copy.getSubData().getSizeId());
		// The manufacture date is kept as the same millisecond long after Gson and the JSON form.
		assertEquals(1709251200000L, copy.getSubData().getManufactureDate());
	}

	private static List<String> subItems(Item item) {
		// Each sub-item becomes "barcode:issuedTo" in list order, so a whole list can be compared
		// with one assertEquals.
		List<String> out = new ArrayList<>();
		for (SubItem subItem : item.getSubItemList()) {
			out.add(subItem.getBarcode() + ":" + subItem.getIssuedTo());
		}
		return out;
	}
}
