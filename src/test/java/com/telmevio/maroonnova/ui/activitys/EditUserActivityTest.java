/*
 * Robolectric tests for EditUserActivity, reached from MainMenu's roster: creating and editing
 * people, taking a photo, the inventory page's exchange, lost, release and return actions, the
 * size chart page, and saves that are refused. Each test checks the outcome on the fake server
 * (`backend.user`, `backend.item`) and in the local DOA, so a change must reach both. Inventory
 * lists are compared as sorted "itemId:sizeId" strings, so entry order does not matter. Most steps
 * wait on toasts, dialogs or rows that appear after background work reports back.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditUserActivityTest extends AppTest {

	/** Roster action_add_new -> a new person saved; a roster row -> that person edited. */
	@Test
	public void createsAPersonFromTheRosterAndEditsAnother() {
		MainMenu menu = startApp();
		// This tap opens the roster, whose rows the next wait looks for.
		menu.findViewById(R.id.bottom_right_layout).performClick();
		waitFor(() -> rosterRow(menu, "Alex Rivera") != null);

		// The menu action is clicked through the shadow, so the options menu never has to be
		// shown.
		shadowOf(menu).clickMenuItem(R.id.action_add_new);
		EditUserActivity edit = follow(menu, EditUserActivity.class);
		text(edit, R.id.user_first_name, "Riley");
		text(edit, R.id.user_last_name, "Nguyen");
		text(edit, R.id.user_number, "7");
		((Spinner) edit.findViewById(R.id.class_spinner)).setSelection(3);
		text(edit, R.id.position_field, "TE");
		// Back ends the screen, and the new person is saved as it leaves.
		edit.onBackPressed();
		waitFor(edit::isFinishing);

		// The created person is found by first name among all stored users; if there were several
		// Rileys, the last one would win.
		User created = null;
		for (User u : db().getAllUsers(0, 0, null)) {
			if ("Riley".equals(u.getFirstName())) created = u;
		}
		assertNotNull("saved to DOA", created);
		JsonObject riley = backend.user(created.getCloudId());
		assertEquals("Nguyen", riley.get("lastName").getAsString());
		assertEquals("7", riley.get("jerseyNum").getAsString());
		// Class spinner position 3 is saved as "so", and the new person gets only the current
		// sport.
		assertEquals("so", riley.get("classYear").getAsString());
		assertEquals(1, riley.get("type").getAsInt());
		assertEquals("TE", riley.getAsJsonObject("meta").get("pos").getAsString());
		assertEquals("[\"sp-fb\"]", riley.get("sports").toString());
		// Handing the result back to the menu lets the roster show the new row.
		returnResult(menu, edit);
		waitFor(() -> rosterRow(menu, "Riley Nguyen") != null);

		edit = openPerson(menu, "Alex Rivera");
		// Only the locker number changes; the checks below show that the other meta fields and the
		// three held items survive the save.
		text(edit, R.id.locker_number, "202");
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		JsonObject alex = backend.user("usr-alex");
		assertEquals("202", alex.getAsJsonObject("meta").get("lockerNum").getAsString());
		assertEquals("QB", alex.getAsJsonObject("meta").get("pos").getAsString());
		assertEquals("12-34-56", alex.getAsJsonObject("meta").get("lockerCombo").getAsString());
		assertEquals(3, alex.getAsJsonArray("invPrimary").size());
		User stored = db().getUserById("usr-alex");
		assertEquals("202", stored.getLockerNumber());
		assertEquals(3, stored.getPrimaryInventoryList().size());
	}

	/** The chooser's camera takes the person's photo, which is cropped, uploaded and saved. */
	@Test
	public void takesAPersonsPhotoWithTheCamera() throws IOException {
		MainMenu menu = startApp();
		menu.findViewById(R.id.bottom_right_layout).performClick();
		EditUserActivity edit = openPerson(menu, "Alex Rivera");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		edit.findViewById(R.id.imageview).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(edit).getNextStartedActivity().getAction());
		// The chooser carries the camera intent as its first extra intent, and that intent's
		// output URI is where the photo must be written.
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it is asked to and hands back no picked image
		try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the screen can only take the image from the camera output
		// written above.
		shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		CropImageActivity crop = follow(edit, CropImageActivity.class);
		// The cropper's button is found by its "Save" text.
		findText(crop.getWindow().getDecorView(), "Save").performClick();
		returnResult(edit, crop);
		// Here the bucket folder sits under the app's files directory.
		File bucket = new File(app.getFilesDir(), "s3/maroon-nova-images/silo-demo");
		waitFor(() -> bucket.list() != null && bucket.list().length == 1);
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		// The saved name must equal the name of the single uploaded file.
		assertEquals(bucket.list()[0], backend.user("usr-alex").get("imageName").getAsString());
	}

	/** From the inventory page, exchange, mark lost, release and return. */
	@Test
	public void exchangesLosesReleasesAndReturnsFromAPersonsInventory() {
		MainMenu menu = startApp();
		menu.findViewById(R.id.bottom_right_layout).performClick();
		EditUserActivity edit = openPerson(menu, "Sam Patel");
		edit.findViewById(R.id.page_user_inventory).performClick();

		// The exchange comes first because it turns the M row into the L row that the lost step
		// needs.
		rowAction(edit, "Home Jersey", "M", R.id.action_exchange);
		AlertDialog exchange = (AlertDialog) ShadowDialog.getLatestDialog();
		select(exchange.findViewById(R.id.new_size_spinner), "l");
		exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Item exchanged.".equals(ShadowToast.getTextOfLatestToast()));

		rowAction(edit, "Home Jersey", "L", R.id.action_lost);
		confirm();
		waitFor(() -> "Item marked lost.".equals(ShadowToast.getTextOfLatestToast()));

		rowAction(edit, "Game Football", "", R.id.action_release);
		waitFor(() -> "Item released.".equals(ShadowToast.getTextOfLatestToast()));
		// The held list started as jersey m alone, as the refused exchange test shows; with the
		// jersey lost, release leaves the football, which has no size, as the only entry.
		assertEquals("[itm-football:]", inventory(backend.user("usr-sam").getAsJsonArray("invPrimary")));

		rowAction(edit, "Game Football", "", R.id.action_return);
		confirm();
		waitFor(() -> "Item returned.".equals(ShadowToast.getTextOfLatestToast()));

		JsonObject sam = backend.user("usr-sam");
		assertEquals("[]", inventory(sam.getAsJsonArray("invPrimary")));
		assertEquals("[]", inventory(sam.getAsJsonArray("invStaged")));
		assertEquals("[itm-jersey:l, itm-jersey:s]", inventory(sam.getAsJsonArray("invLost")));
		// Size m goes from 8, its value in the refused exchange test, to 9, as the exchanged M
		// comes back into stock.
		assertEquals(9, sizeQty(backend.item("itm-jersey"), "m"));
		assertEquals(5, sizeQty(backend.item("itm-jersey"), "l"));
		assertEquals(21, backend.item("itm-football").get("qty").getAsInt());

		// The same state is checked again in the local store.
		DOA db = db();
		User stored = db.getUserById("usr-sam");
		assertEquals("[]", inventory(stored.getPrimaryInventoryList()));
		assertEquals("[]", inventory(stored.getStagedList()));
		assertEquals("[itm-jersey:l, itm-jersey:s]", inventory(stored.getLostList()));
		assertEquals(9, sizeQty(db.getItemById("itm-jersey").getSizeArray(), "m"));
		assertEquals(5, sizeQty(db.getItemById("itm-jersey").getSizeArray(), "l"));
		assertEquals(21, db.getItemById("itm-football").getMainQty());
	}

	/** A size chosen on the Sizes page is saved with the person and shown again. */
	@Test
	public void keepsASizeChosenOnTheSizesPage() {
		MainMenu menu = startApp();
		// A refresh from Home stores the charts again, each once.
		shadowOf(menu).clickMenuItem(R.id.action_refresh);
		// The started service is run here, so the charts are stored before they are counted; a
		// count of one "uni" chart means the refresh added no duplicate.
		runStartedServices();
		assertEquals(1, db().getAllSizeCharts("uni").size());
		menu.findViewById(R.id.bottom_right_layout).performClick();
		EditUserActivity edit = openPerson(menu, "Alex Rivera");
		edit.findViewById(R.id.page_user_size_chart).performClick();
		waitFor(() -> edit.findViewById(R.id.content_container) != null);
		// Each chart's spinner is tagged with the chart's id, and its entries are JSONObjects
		// keyed by "id".
		select(edit.findViewById(R.id.content_container).findViewWithTag("sc-apparel"), "xl");
		edit.onBackPressed();
		waitFor(edit::isFinishing);

		// Only the apparel choice changed; the helmet chart keeps "hl".
		assertEquals("[sc-apparel:xl, sc-helmet:hl]", charts(backend.user("usr-alex").get("sizeChart").toString()));
		assertEquals("[sc-apparel:xl, sc-helmet:hl]", charts(db().getUserById("usr-alex").getSizeChart().toString()));

		// The person is opened again from the roster, and the spinner must come back with xl
		// selected.
		returnResult(menu, edit);
		EditUserActivity again = openPerson(menu, "Alex Rivera");
		again.findViewById(R.id.page_user_size_chart).performClick();
		waitFor(() -> again.findViewById(R.id.content_container) != null);
		Spinner apparel = again.findViewById(R.id.content_container).findViewWithTag("sc-apparel");
		assertEquals("xl", ((JSONObject) apparel.getSelectedItem()).optString("id"));
	}

	/** An exchange the server refuses (no stock of the new size) changes nothing and says so. */
	@Test
	public void aRefusedExchangeLeavesTheInventoryAsItWas() {
		MainMenu menu = startApp();
		menu.findViewById(R.id.bottom_right_layout).performClick();
		EditUserActivity edit = openPerson(menu, "Sam Patel");
		edit.findViewById(R.id.page_user_inventory).performClick();

		rowAction(edit, "Home Jersey", "M", R.id.action_exchange);
		AlertDialog exchange = (AlertDialog) ShadowDialog.getLatestDialog();
		select(exchange.findViewById(R.id.new_size_spinner), "xxs");
		exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Unable to exchange item.".equals(ShadowToast.getTextOfLatestToast()));

		// Nothing changed: the held list is still jersey m alone, the stock is still 8, and the M
		// row is still listed.
		assertEquals("[itm-jersey:m]", inventory(backend.user("usr-sam").getAsJsonArray("invPrimary")));
		assertEquals(8, sizeQty(backend.item("itm-jersey"), "m"));
		assertEquals("[itm-jersey:m]", inventory(db().getUserById("usr-sam").getPrimaryInventoryList()));
		assertNotNull(inventoryRow(edit, "Home Jersey", "M"));
	}

	/** A save the server refuses, or one tried offline, keeps the stored person and says why. */
	@Test
	public void refusedSavesLeaveThePersonAsStored() {
		MainMenu menu = startApp();
		menu.findViewById(R.id.bottom_right_layout).performClick();
		EditUserActivity edit = openPerson(menu, "Alex Rivera");
		// P0002 is a barcode that is already in use, so the explicit save is refused with a
		// message dialog.
		text(edit, R.id.barcode, "P0002");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor(() -> dialogSays("That barcode is already in use."));
		assertEquals("P0001", backend.user("usr-alex").get("barcode").getAsString());
		assertEquals("P0001", db().getUserById("usr-alex").getBarcode());
		// The dialog is dismissed so that the next dialogSays reads the newer dialog.
		confirm();

		// Offline, the back press still tries to save; once the message is confirmed, the screen
		// finishes without the change.
		NetworkRequest.enterOfflineMode(edit, true);
		edit.onBackPressed();
		waitFor(() -> dialogSays("Unable to save people while in offline mode."));
		confirm();
		waitFor(edit::isFinishing);
		assertEquals("P0001", backend.user("usr-alex").get("barcode").getAsString());
		assertEquals("P0001", db().getUserById("usr-alex").getBarcode());
	}

	// ------------------------------------------------------------------ helpers

	/** Whether the message dialog on screen (Util.showBasicMessageDialog) shows that text. */
	private static boolean dialogSays(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns false when there is no dialog, when it is hidden, or when it has no R.id.text
		// view.
		TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
		return shown != null && message.contentEquals(shown.getText());
	}

	/**
	 * The view is cast to TextView, so both EditText fields and plain labels can be set.
	 */
	private static void text(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** Waits for the roster row and taps it. */
	private EditUserActivity openPerson(MainMenu menu, String name) {
		waitFor(() -> rosterRow(menu, name) != null);
		rosterRow(menu, name).performClick();
		return follow(menu, EditUserActivity.class);
	}

	/** The roster row showing that name, or null. */
	private static View rosterRow(MainMenu menu, String name) {
		RecyclerView list = menu.findViewById(R.id.list);
		// Only the rows that are laid out are searched, and a missing list gives null.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.title);
			if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
		}
		return null;
	}

	/** The inventory row with that name and size, or null. */
	private static View inventoryRow(EditUserActivity edit, String name, String size) {
		RecyclerView list = edit.findViewById(R.id.listview);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Both name and size must match as whole texts; an empty size string matches rows that
			// show no size.
			if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())
					&& size.contentEquals(((TextView) row.findViewById(R.id.size)).getText())) return row;
		}
		return null;
	}

	/** Taps the inventory row and picks the popup action. */
	private void rowAction(EditUserActivity edit, String name, String size, int action) {
		waitFor(() -> inventoryRow(edit, name, size) != null);
		inventoryRow(edit, name, size).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull("offered", popup.getMenu().findItem(action));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
		// Idling the main looper lets the action's follow-up work, such as a dialog, appear before
		// the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog on screen. */
	private static void confirm() {
		// button1 is the platform's id for a dialog's positive button; nothing waits here, so the
		// dialog must already be showing.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
	}

	/** Selects the entry whose "id" is id, then lets the spinner report it. */
	private static void select(Spinner spinner, String id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Entries are JSONObjects compared by "id"; the idle lets the spinner's selection
			// listener run before returning, and an id that is not found fails the test.
			if (id.equals(((JSONObject) spinner.getItemAtPosition(i)).optString("id"))) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + id);
	}

	private static String inventory(JsonArray entries) {
		List<String> out = new ArrayList<>();
		for (JsonElement e : entries) {
			JsonObject o = e.getAsJsonObject();
			// Entries without "sizeId" get an empty size, so "itm-football:" stands for an unsized
			// item; sorting makes the order irrelevant.
			out.add(o.get("itemId").getAsString() + ":" + (o.has("sizeId") ? o.get("sizeId").getAsString() : ""));
		}
		Collections.sort(out);
		return out.toString();
	}

	private static String inventory(List<UserInventory> entries) {
		List<String> out = new ArrayList<>();
		// getSizeId("") supplies the empty default, which matches the JSON form above.
		for (UserInventory e : entries) out.add(e.getItemId() + ":" + e.getSizeId(""));
		Collections.sort(out);
		return out.toString();
	}

	private static int sizeQty(JSONArray sizes, String sizeId) {
		for (int i = 0; i < sizes.length(); i++) {
			// Returns -1 when no size has that id.
			if (sizes.optJSONObject(i).optString("id").equals(sizeId)) return sizes.optJSONObject(i).optInt("qty");
		}
		return -1;
	}

	/** "[chart:size, ...]" sorted, from a JSON array of {sz, cht}. */
	private static String charts(String json) {
		List<String> out = new ArrayList<>();
		JsonArray entries = com.google.gson.JsonParser.parseString(json).getAsJsonArray();
		for (JsonElement e : entries) {
			JsonObject o = e.getAsJsonObject();
			// Each entry is written chart first, for example "sc-apparel:xl".
			out.add(o.get("cht").getAsString() + ":" + o.get("sz").getAsString());
		}
		Collections.sort(out);
		return out.toString();
	}
}
