/*
 * Drives EditItemActivity end to end under Robolectric. It covers creating through the wizard,
 * after a server refusal, offline with a reserved id, and from a crowd source search. It also
 * covers loading manufacturer names and meta_config hints, and saving on back, across a rotation,
 * on archive, on discard and on refresh. Each test checks the result on the backend through
 * backend.item and in the local DOA through find. The helpers open the activity the way the item
 * list does, find rows in MainMenu's RecyclerView, pick spinner entries by _cloudId, and read
 * adapter entries as strings.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.fragments.CreateItemWizardFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemBasicFragment;
import com.telmevio.maroonnova.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Create (wizard, crowd source, offline), reference data, edit, archive, discard, refresh. */
public class EditItemActivityTest extends AppTest {

	@Test
	public void createsAnItemThroughTheWizard() {
		MainMenu menu = startApp();
		// Switches MainMenu to the item list, whose add action opens the editor in create mode.
		menu.findViewById(R.id.bottom_left_layout).performClick();
		shadowOf(menu).clickMenuItem(R.id.action_add_new);
		EditItemActivity edit = follow(menu, EditItemActivity.class);
		((EditText) edit.findViewById(R.id.item_name)).setText("Practice Cone");
		((EditText) edit.findViewById(R.id.item_model)).setText("Disc");
		// Category and size chart are chosen by _cloudId, because the wizard's spinners hold JSON
		// objects.
		select(edit.findViewById(R.id.category_spinner), "cat-equipment");
		select(edit.findViewById(R.id.size_chart_spinner), "sc-apparel");
		// action_create sends the wizard's fields, and the wait polls DOA until the new item is
		// stored.
		shadowOf(edit).clickMenuItem(R.id.action_create);
		waitFor(() -> find(it -> it.getDisplayName().equals("Practice Cone")) != null);

		Item saved = find(it -> it.getDisplayName().equals("Practice Cone"));
		JsonObject onServer = backend.item(saved.getCloudId());
		assertEquals("Disc", onServer.get("dispModel").getAsString());
		assertEquals("sp-fb", onServer.get("sportId").getAsString());
		assertEquals("cat-equipment", onServer.get("category").getAsString());
		assertEquals(2, onServer.get("type").getAsInt());
		assertEquals("sc-apparel", onServer.get("sizeChartId").getAsString());
		// The first size of the chosen chart, s, is stored with the new item.
		assertEquals("s", onServer.getAsJsonArray("sizes").get(0).getAsJsonObject().get("id").getAsString());
		// After a successful create, the editor moves from the wizard to the basic page.
		waitFor(() -> page(edit) instanceof EditItemBasicFragment);
	}

	// a create the server refused (barcode in use), retried, still opens the new item
	@Test
	public void createRetriedAfterARefusalOpensTheItem() {
		startApp();
		runBackgroundTasksAtOnce();
		EditItemActivity edit = open(null, 11);
		((EditText) edit.findViewById(R.id.item_model)).setText("Nova");
		EditText barcode = edit.findViewById(R.id.item_barcode);
		// HU-0008 is a barcode already in use, so the first create is refused.
		barcode.setText("HU-0008");
		shadowOf(edit).clickMenuItem(R.id.action_create);
		waitFor(() -> true);
		assertNull(find(it -> it.getDisplayModel().equals("Nova")));
		// After the refusal nothing is stored locally, and the wizard stays open for another try.
		assertTrue(page(edit) instanceof CreateItemWizardFragment);

		// A free barcode lets the retry succeed on the same wizard.
		barcode.setText("HU-0100");
		shadowOf(edit).clickMenuItem(R.id.action_create);
		waitFor(() -> true);
		Item saved = find(it -> it.getDisplayModel().equals("Nova"));
		assertEquals("HU-0100", backend.item(saved.getCloudId()).get("barcode").getAsString());
		// The retried create switches the editor to the basic page, just as a first-time success
		// does.
		assertTrue(page(edit) instanceof EditItemBasicFragment);
	}

	// offline: a reserved id, the save queued, then replayed in order (create, then edit)
	@Test
	public void offlineCreateTakesAReservedIdAndIsReplayedInOrder() throws Exception {
		MainMenu menu = startApp();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Enabling offline mode asks for confirmation, and the positive button confirms it.
		settings.findViewById(R.id.offline_mode_enable_button).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming triggers the reserved-id download, which lands as a comma-separated string.
		waitFor(() -> prefs().getString("reservedItemIds", null) != null);
		List<String> reservedIds = List.of(prefs().getString("reservedItemIds", "").split(","));
		// Forces the app offline, so the create cannot reach the backend and is queued instead.
		NetworkRequest.enterOfflineMode(menu, true);

		EditItemActivity edit = open(null, 0);
		((EditText) edit.findViewById(R.id.item_name)).setText("Cone");
		shadowOf(edit).clickMenuItem(R.id.action_create);
		waitFor(() -> find(it -> it.getDisplayName().equals("Cone")) != null);
		String id = find(it -> it.getDisplayName().equals("Cone")).getCloudId();
		// The new item takes the first reserved id, and the backend has not seen it yet.
		assertEquals(reservedIds.get(0), id);
		assertNull(backend.item(id));

		EditItemActivity again = open(id, 0);
		((EditText) again.findViewById(R.id.item_name)).setText("Tall Cone");
		// Pressing back with a renamed item queues a second request behind the create.
		again.onBackPressed();
		waitFor(again::isFinishing);
		// Two kept requests, the create and then the rename, must replay in that order.
		assertEquals(2, prefs().getInt("pendingHttpRequestsIndex", 0));

		OfflineSyncActivity sync = Robolectric.buildActivity(OfflineSyncActivity.class).setup().get();
		// The sync button replays the queue, and the wait ends once offline mode is turned off.
		sync.findViewById(R.id.sync_button).performClick();
		waitFor(() -> !NetworkRequest.isOfflineMode(app));
		assertEquals("Tall Cone", backend.item(id).get("dispName").getAsString());
		// Replaying empties the queue and sets the index back to 0.
		assertEquals(0, prefs().getInt("pendingHttpRequestsIndex", 0));
	}

	@Test
	public void downloadsManufacturerNamesOnceAWeek() {
		startApp();
		runBackgroundTasksAtOnce();
		EditItemActivity edit = open(null, 0);
		// The first open fetches the names and stamps the sync time, and the manufacturer field
		// offers them.
		assertTrue(prefs().getLong("manufactureDataLastSync", 0) > 0);
		assertTrue(entries(((AutoCompleteTextView) edit.findViewById(R.id.item_manufacturer)).getAdapter()).contains("Apex Gear"));

		String kept = "{\"data\":[\"Kept\"]}";
		// The stored names are replaced. A second open within the week must not download again, so
		// the replaced value survives and feeds the field.
		prefs().edit().putString("manufactureData", kept).apply();
		EditItemActivity second = open(null, 0);
		assertEquals(kept, prefs().getString("manufactureData", null));
		assertEquals(List.of("Kept"), entries(((AutoCompleteTextView) second.findViewById(R.id.item_manufacturer)).getAdapter()));
	}

	// a failed download is not recorded, so the next start tries again
	@Test
	public void failedShoulderPadDownloadIsNotRecorded() {
		startApp();
		runBackgroundTasksAtOnce();
		// Stopping the backend makes the shoulder pad download fail, so no sync time is recorded
		// and the next open will try again.
		backend.stop();
		open(null, 12);
		assertEquals(0, prefs().getLong("shoulderPadDataLastSync", 0));
	}

	@Test
	public void crowdSourceResultFillsTheNewItem() {
		startApp();
		EditItemActivity edit = open(null, 0);
		((EditText) edit.findViewById(R.id.item_model)).setText("pro lace");
		// The search opens CrowdSearchActivity for the typed model, which has exactly one match.
		edit.findViewById(R.id.search_model_button).performClick();
		CrowdSearchActivity search = follow(edit, CrowdSearchActivity.class);
		ListView results = search.findViewById(R.id.result_listview);
		waitFor(() -> results.getAdapter() != null && results.getCount() == 1);
		// Picking the result finishes the search, and returnResult delivers its result to the
		// editor.
		shadowOf(results).performItemClick(0);
		assertTrue(search.isFinishing());
		returnResult(edit, search);
		waitFor(() -> ((EditText) edit.findViewById(R.id.item_name)).getText().toString().equals("Game Football"));

		shadowOf(edit).clickMenuItem(R.id.action_create);
		// The result is based on the existing itm-football item, so the new copy is told apart by
		// its different id.
		Predicate<Item> created = it -> it.getDisplayName().equals("Game Football") && !it.getCloudId().equals("itm-football");
		waitFor(() -> find(created) != null);
		JsonObject onServer = backend.item(find(created).getCloudId());
		// The copy is flagged as crowd sourced and carries the result's UPC, cost, model and
		// manufacturer.
		assertTrue(onServer.get("isCrdSrc").getAsBoolean());
		assertEquals("0400000000011", onServer.get("upc").getAsString());
		assertEquals(4999, onServer.get("cost").getAsInt());
		assertEquals("Pro Lace", onServer.get("dispModel").getAsString());
		assertEquals("Northfield Athletic", onServer.get("manufacturer").getAsString());
	}

	// hints from meta_config, then back saves the edit
	@Test
	public void editsWithHintsAndSavesOnBack() {
		MainMenu menu = startApp();
		Menu drawer = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		for (int i = 0; i < drawer.size(); i++)
			if (drawer.getItem(i).getTitle().toString().equals("Helmets")) menu.onNavigationItemSelected(drawer.getItem(i));
		waitFor(() -> row(menu, "Helmet #7") != null);
		row(menu, "Helmet #7").performClick();
		EditItemActivity edit = follow(menu, EditItemActivity.class);
		AutoCompleteTextView color = edit.findViewById(R.id.item_color);
		AutoCompleteTextView room = edit.findViewById(R.id.location_room_input);
		// The color and room hints come from meta_config, and both adapters must be filled before
		// typing.
		waitFor(() -> color.getAdapter() != null && room.getAdapter() != null
				&& entries(color.getAdapter()).containsAll(List.of("Maroon", "White"))
				&& entries(room.getAdapter()).contains("Cage A"));

		color.setText("Gold");
		room.setText("Cage B");
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		JsonObject onServer = backend.item("itm-helmet-07");
		assertEquals("Gold", onServer.get("color").getAsString());
		// The room is saved as meta.loc1, and the untouched model keeps its value of Vanguard.
		assertEquals("Cage B", onServer.getAsJsonObject("meta").get("loc1").getAsString());
		assertEquals("Vanguard", onServer.get("dispModel").getAsString());
		// The local copy is updated as well as the backend.
		assertEquals("Gold", db().getItemById("itm-helmet-07").getColor());
	}

	// an unsaved edit outlives a rotation, and back still saves it
	@Test
	public void keepsAnUnsavedEditAcrossARotation() {
		startApp();
		Intent intent = new Intent(app, EditItemActivity.class)
				.putExtra(EditItemActivity.BUNDLE_CURRENT_SPORT, "sp-fb")
				.putExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID, "itm-basketball");
		ActivityController<EditItemActivity> edit = Robolectric.buildActivity(EditItemActivity.class, intent).setup();
		// Waits for the item's fetch to come back before the name is typed.
		settle();
		((EditText) edit.get().findViewById(R.id.item_name)).setText("Flat Ball");
		// recreate stands for a rotation. The typed name must survive it, and after another settle
		// it must still be shown.
		edit.recreate();
		settle();
		assertEquals("Flat Ball", ((EditText) edit.get().findViewById(R.id.item_name)).getText().toString());

		edit.get().onBackPressed();
		waitFor(edit.get()::isFinishing);
		assertEquals("Flat Ball", backend.item("itm-basketball").get("dispName").getAsString());
	}

	// archive, and discard
	@Test
	public void archivesAndDiscards() {
		startApp();
		runBackgroundTasksAtOnce();
		EditItemActivity edit = open("itm-football", 0);
		// Archiving finishes the editor and stores status 3 both on the backend and locally.
		shadowOf(edit).clickMenuItem(R.id.action_archive);
		waitFor(edit::isFinishing);
		assertEquals(3, backend.item("itm-football").get("status").getAsInt());
		assertEquals(3, db().getItemById("itm-football").getStatus());

		EditItemActivity discard = open("itm-basketball", 0);
		((EditText) discard.findViewById(R.id.item_name)).setText("Flat Ball");
		// Undo closes the editor at once and drops the typed name, so both copies keep the old
		// name.
		shadowOf(discard).clickMenuItem(R.id.action_undo);
		assertTrue(discard.isFinishing());
		waitFor(() -> true);
		assertEquals("Game Basketball", backend.item("itm-basketball").get("dispName").getAsString());
		assertEquals("Game Basketball", db().getItemById("itm-basketball").getDisplayName());
	}

	@Test
	public void showsChangesMadeOnTheServer() throws Exception {
		MainMenu menu = startApp();
		menu.findViewById(R.id.bottom_left_layout).performClick();
		waitFor(() -> row(menu, "Game Football") != null);
		// The server rename happens after the list is shown, so the row still has the old title.
		renameOnServer("itm-football", "Match Football");
		row(menu, "Game Football").performClick();
		EditItemActivity edit = follow(menu, EditItemActivity.class);
		EditText name = edit.findViewById(R.id.item_name);
		// Opening the editor fetches the item and shows the server's new name.
		waitFor(() -> name.getText().toString().equals("Match Football"));
		assertEquals("Match Football", db().getItemById("itm-football").getDisplayName());
		View pageBar = edit.findViewById(R.id.bottom_nav);
		// The page bar stays hidden for an existing item, both on opening and after a refresh.
		assertEquals(View.GONE, pageBar.getVisibility());

		renameOnServer("itm-football", "Spare Football");
		// Refresh fetches the item again and shows and stores the second server rename.
		shadowOf(edit).clickMenuItem(R.id.action_refresh);
		waitFor(() -> name.getText().toString().equals("Spare Football"));
		assertEquals("Spare Football", db().getItemById("itm-football").getDisplayName());
		assertEquals(View.GONE, pageBar.getVisibility());
	}

	/** EditItemActivity as the item list starts it (MainMenu.launchEditItemActivity); a new item when id is null. */
	private EditItemActivity open(String itemId, int subType) {
		// When itemId is null the new-item flag is sent instead of a cloud id.
		Intent intent = new Intent(app, EditItemActivity.class);
		intent.putExtra(EditItemActivity.BUNDLE_CURRENT_SPORT, "sp-fb");
		intent.putExtra(EditItemActivity.BUNDLE_ITEM_SUB_TYPE, subType);
		if (itemId == null) intent.putExtra(EditItemActivity.BUNDLE_NEW_ITEM, true);
		else intent.putExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID, itemId);
		return Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
	}

	/** The row of the item list showing title, or null. */
	private static View row(MainMenu menu, String title) {
		RecyclerView list = menu.findViewById(R.id.list);
		// The list is laid out at 1000 by 20000 pixels so the RecyclerView binds rows for the
		// items. Only rows bound within that height can be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 20000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// Only rows whose title text matches the given title exactly are returned.
			if (((TextView) child.findViewById(R.id.title)).getText().toString().equals(title)) return child;
		}
		return null;
	}

	/** Gives the item's fetch from the stand-in time to come back. */
	private void settle() {
		// Polls through waitFor until 1.5 seconds of wall-clock time have passed.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Another device renames the item: a partial save straight to the stand-in. */
	private void renameOnServer(String itemId, String name) throws Exception {
		// A save with only the id and the names changes just those fields. The name field is the
		// lowercase form of dispName.
		JSONObject item = new JSONObject().put("_cloudId", itemId).put("dispName", name).put("name", name.toLowerCase());
		JSONObject req = new JSONObject().put("items", new JSONArray().put(item));
		// The save goes straight to the host, so DOA and the open screen learn about it only by
		// fetching.
		assertEquals(200, NetworkRequest.makeRequest(app, Consts.hostAddress(app) + "/api/item", 1, "save", req).getStatus());
	}

	private static Fragment page(EditItemActivity edit) {
		return edit.getFragmentManager().findFragmentById(R.id.frame_layout);
	}

	/** Picks the entry whose _cloudId is id in one of the wizard's JSON spinners. */
	private static void select(Spinner spinner, String id) {
		// If several entries match, the last one wins, and the assertion below confirms one was
		// actually selected.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((JSONObject) spinner.getItemAtPosition(i)).optString("_cloudId").equals(id)) spinner.setSelection(i);
		assertEquals(id, ((JSONObject) spinner.getSelectedItem()).optString("_cloudId"));
	}

	private SharedPreferences prefs() {
		return Util.getSavePref(app);
	}

	private static List<String> entries(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		// String.valueOf turns each entry into its string form, and a null entry becomes the text
		// null.
		for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
		return out;
	}

	private Item find(Predicate<Item> match) {
		// Scans the items from getAllItems and returns the first match, or null if there is none.
		for (Item it : db().getAllItems(null, null, null))
			if (match.test(it)) return it;
		return null;
	}
}
