/*
 * Robolectric tests that open EditItemActivity the way a user would: they pick a module in
 * MainMenu's drawer, tap the item's row in its list, work one of the screen's controls, and check
 * that the change reaches both the fake server (`backend`) and the local store (`db()`). openItem
 * builds the screen and keeps its controller in `screen`. away() later drives that controller
 * through the lifecycle, so openItem must run before any away() call. Results from the chooser,
 * the cropper and the scanner are handed back inside away(), between restart and resume. Most
 * steps end in waitFor because saves and fetches finish on background tasks and report back
 * through the main looper.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.SubDataV2;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.utils.ThreadUtil;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * EditItemActivity's photo, barcode, stock, size, serial, config and record jobs, each
 * from the item's row in the item list.
 */
public class EditItemDetailsTest extends AppTest {
	/**
	 * A fresh folder for each test, removed afterwards; it holds the picked photo and the folder
	 * that uploads are written to.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Controller of the screen built by the latest openItem call; away() pauses and resumes only
	 * through it, so it reaches that one screen and no other.
	 */
	private ActivityController<EditItemActivity> screen;

	@Test
	public void changesTheItemPhoto() throws IOException {
		// Trace: with the temp folder at T, bucket is T/s3/maroon-nova-images/silo-demo, and the
		// property gets bucket's grandparent, T/s3. Uploads are therefore expected two folder
		// levels below the configured directory.
		File bucket = new File(tmp.newFolder("s3"), "maroon-nova-images/silo-demo");
		System.setProperty("maroonnova.s3.dir", bucket.getParentFile().getParent());
		// The property is process wide, so the finally block clears it even when an assertion
		// fails, which keeps it out of later tests.
		try {
			EditItemActivity edit = openItem(startApp(), "Inventory", "itm-football");
			// Mounted storage and both permissions are set before the tap, so the pick flow runs
			// with them already granted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			edit.findViewById(R.id.image).performClick();
			// the system's image chooser hands back the picked photo
			ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(edit).getNextStartedActivity().getAction());
			Uri picked = Uri.fromFile(photo());
			// The chooser's answer carries the photo's file URI as its data and is delivered while
			// the screen sits between restart and resume.
			away(() -> shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked)));
			// Receiving the image makes the screen start the cropper, which is taken here as a
			// CropImageActivity.
			CropImageActivity crop = follow(edit, CropImageActivity.class);
			// The first Button found depth-first in the cropper's window is tapped, so this step
			// relies on that button being the one that finishes the crop.
			button(crop.getWindow().getDecorView()).performClick();
			away(() -> returnResult(edit, crop));
			// The upload is done once exactly one file sits in the bucket; list() returns null
			// while the folder does not exist yet, hence the null check.
			waitFor(() -> bucket.list() != null && bucket.list().length == 1);
			String uploaded = bucket.list()[0];
			// The uploaded name must start with the item's id and a hyphen; the name itself serves
			// as the failure message.
			assertTrue(uploaded, uploaded.startsWith("itm-football-"));
			// Back ends the screen, and the saved name is checked only once it is finishing, first
			// on the server and then in the local copy.
			edit.onBackPressed();
			waitFor(edit::isFinishing);
			assertEquals(uploaded, backend.item("itm-football").get("imageName").getAsString());
			assertEquals(uploaded, db().getItemById("itm-football").getImageName());
		} finally {
			System.clearProperty("maroonnova.s3.dir");
		}
	}

	@Test
	public void scansANewBarcodeForTheItem() {
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-football");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		edit.findViewById(R.id.item_scan_barcode_button).performClick();
		BarcodeCaptureActivity scanner = follow(edit, BarcodeCaptureActivity.class);
		// The detection is fed straight into the scanner screen, with no camera involved; the
		// leading 0 is passed as it stands.
		scanner.onBarcodeDetected(0, "BALL-0099");
		// The scanner closes itself after a detection, and its result is taken back only once it
		// is finishing.
		waitFor(scanner::isFinishing);
		away(() -> returnResult(edit, scanner));
		// The new barcode shows in the field before anything is saved; the save happens on the
		// back press below.
		assertEquals("BALL-0099", ((EditText) edit.findViewById(R.id.barcode_edtitext)).getText().toString());
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		// The server check uses contains, so barcodes the item already had may remain there;
		// locally the new barcode must come first.
		assertTrue(backend.item("itm-football").getAsJsonArray("barcodes").contains(new JsonPrimitive("BALL-0099")));
		assertEquals("BALL-0099", db().getItemById("itm-football").getFirstBarcode());
	}

	@Test
	public void adjustsTheStockOfASingleItem() {
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-football");
		edit.findViewById(R.id.adj_qty_button).performClick();
		AlertDialog dialog = latestDialog();
		EditText qty = dialog.findViewById(R.id.qty_input);
		// The dialog opens filled with the current stock, 20, and 17 replaces it.
		assertEquals("20", qty.getText().toString());
		qty.setText("17");
		confirm(dialog);
		// The server is checked before the field, because the field only changes after the stored
		// result is posted back.
		waitFor(() -> backend.item("itm-football").get("qty").getAsInt() == 17);
		// The task stores the stock, then its result reaches the page on the main looper.
		waitFor(() -> "17".equals(((EditText) edit.findViewById(R.id.qty_edittext)).getText().toString()));
		assertEquals(17, db().getItemById("itm-football").getMainQty());
	}

	@Test
	public void keepsTheAdjustedStockWhenTheScreenComesBack() {
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-football");
		edit.findViewById(R.id.adj_qty_button).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.qty_input)).setText("17");
		confirm(dialog);
		waitFor(() -> "17".equals(((EditText) edit.findViewById(R.id.qty_edittext)).getText().toString()));
		// An empty away() runs pause, stop, restart and resume with no result, as when another
		// screen covered this one; 17 must survive both in the field and as the next dialog's
		// prefill.
		away(() -> { });
		assertEquals("17", ((EditText) edit.findViewById(R.id.qty_edittext)).getText().toString());
		edit.findViewById(R.id.adj_qty_button).performClick();
		assertEquals("17", ((EditText) latestDialog().findViewById(R.id.qty_input)).getText().toString());
	}

	@Test
	public void adjustsTheStockOfASize() {
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-jersey");
		// the fresh copy fetched on opening keeps the size's recycle bin count
		assertEquals(1, dbSize("itm-jersey", "m").getRecycleBinQty());
		// Sizes are shown by name ("M") but stored under ids ("m"), so the row lookups and the
		// server or store lookups use different strings.
		page(edit, R.id.page_sizes);
		AlertDialog dialog = sizeAction(edit, "M", R.id.action_adjust_qty);
		((EditText) dialog.findViewById(R.id.qty_input)).setText("11");
		confirm(dialog);
		waitFor(() -> size(backend.item("itm-jersey"), "m").get("qty").getAsInt() == 11);
		waitFor(() -> "11".equals(((TextView) row(edit.findViewById(R.id.listview), "M").findViewById(R.id.qty)).getText().toString()));
		assertEquals(11, dbSize("itm-jersey", "m").getMainQty());
		// Size s keeps its 5, which shows that only the chosen size's stock changed.
		assertEquals(5, size(backend.item("itm-jersey"), "s").get("qty").getAsInt());
	}

	@Test
	public void setsASizeBarcodeAndAlertQuantity() {
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-jersey");
		page(edit, R.id.page_sizes);
		// Both edits are made on the page and saved only by the back press; the server then holds
		// both values.
		AlertDialog barcode = sizeAction(edit, "M", R.id.action_barcode);
		((EditText) barcode.findViewById(R.id.barcode_input)).setText("JER-M2");
		confirm(barcode);
		AlertDialog alert = sizeAction(edit, "M", R.id.action_alert_aty);
		((EditText) alert.findViewById(R.id.alert_qty_input)).setText("4");
		confirm(alert);
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		JsonObject m = size(backend.item("itm-jersey"), "m");
		assertEquals("JER-M2", m.get("bc").getAsString());
		assertEquals(4, m.get("alrQty").getAsInt());
		// Stock stays at 8, so setting the barcode and the alert quantity leaves the quantity
		// alone.
		assertEquals(8, m.get("qty").getAsInt());
		assertEquals("JER-M2", dbSize("itm-jersey", "m").getBarcode());
		assertEquals(4, dbSize("itm-jersey", "m").getAlertQty());
	}

	@Test
	public void hardwareScanPicksTheSizeAfterASizeBarcodeWasEdited() {
		// These are set before the screen opens, so the device reads as a Honeywell unit from the
		// start and scan() can reach the screen's own receiver.
		ShadowBuild.setManufacturer("Honeywell");
		ShadowBuild.setModel("EDA50");
		EditItemActivity edit = openItem(startApp(), "Inventory", "itm-jersey");
		page(edit, R.id.page_sizes);
		// A scan of L's barcode opens the adjust dialog for size L, and that dialog is cancelled.
		scan(edit, "JER-L");
		assertEquals("Size: L", ((TextView) latestDialog().findViewById(R.id.size_name)).getText().toString());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog barcode = sizeAction(edit, "M", R.id.action_barcode);
		((EditText) barcode.findViewById(R.id.barcode_input)).setText("JER-M2");
		confirm(barcode);
		// After M's barcode has changed to JER-M2, a scan of S must still open S's dialog,
		// prefilled with its stock of 5.
		scan(edit, "JER-S");
		AlertDialog adjust = latestDialog();
		assertTrue(adjust.isShowing());
		assertEquals("Size: S", ((TextView) adjust.findViewById(R.id.size_name)).getText().toString());
		assertEquals("5", ((EditText) adjust.findViewById(R.id.qty_input)).getText().toString());
	}

	@Test
	public void addsASerializedSubItem() {
		MainMenu menu = startApp();
		EditItemActivity edit = openItem(menu, "Helmets", "itm-practice-helmet");
		page(edit, R.id.page_serial_items);
		edit.findViewById(R.id.add_button).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.barcode_input)).setText("HLM-105");
		((Spinner) dialog.findViewById(R.id.size_spinner)).setSelection(1);
		// The spinner position chosen just above is the size stored locally as "hm" and sent to
		// the server named "Medium", as the checks below show.
		confirm(dialog);
		// The task stores the sub item, then its result reaches the page on the main looper.
		waitFor(() -> row(edit.findViewById(R.id.listview), "HLM-105") != null);
		assertEquals("hm", sub(db().getItemById("itm-practice-helmet"), "HLM-105").getSizeId());
		// The server's sub items are searched by their "bc" barcode; if two matched, the last one
		// would be kept.
		JsonObject onServer = null;
		for (JsonElement e : backend.item("itm-practice-helmet").getAsJsonArray("subItems"))
			if ("HLM-105".equals(e.getAsJsonObject().get("bc").getAsString())) onServer = e.getAsJsonObject();
		assertNotNull(onServer);
		assertEquals("Medium", onServer.get("szNm").getAsString());
		// The item's count on the server is 3 after the add.
		assertEquals(3, backend.item("itm-practice-helmet").get("qty").getAsInt());
	}

	@Test
	public void addsAHelmetConfigOption() {
		EditItemActivity edit = openItem(startApp(), "Helmets", "itm-helmet-08");
		page(edit, R.id.page_config);
		RecyclerView options = edit.findViewById(R.id.option_list);
		// The page loads one existing option before the add.
		waitFor(() -> options.getAdapter().getItemCount() == 1);
		edit.findViewById(R.id.add_option_button).performClick();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText("Visor");
		confirm(dialog);
		// The list grows to 2 as soon as the dialog is confirmed, before anything is saved.
		assertEquals(2, options.getAdapter().getItemCount());
		edit.onBackPressed();
		waitFor(edit::isFinishing);
		// The config is checked as raw JSON text with contains, so key order and other fields
		// don't matter; "3-Bar" shows that the existing option's value is kept.
		String config = backend.item("itm-helmet-08").getAsJsonObject("subData").get("config").toString();
		assertTrue(config, config.contains("\"name\":\"Visor\""));
		assertTrue(config, config.contains("\"value\":\"3-Bar\""));
		List<String> names = new ArrayList<>();
		for (SubDataV2.ConfigItem c : db().getItemById("itm-helmet-08").getSubDataV2().getConfig()) names.add(c.getName());
		// Locally the new option is appended after the existing "Face Mask".
		assertEquals(Arrays.asList("Face Mask", "Visor"), names);
	}

	@Test
	public void listsAndAddsItemRecords() {
		EditItemActivity edit = openItem(startApp(), "Helmets", "itm-helmet-07");
		page(edit, R.id.page_item_record);
		RecyclerView records = edit.findViewById(R.id.record_list);
		// Three records are downloaded for this helmet; each record row shows its comment behind
		// "- ".
		waitFor(() -> records.getAdapter().getItemCount() == 3);
		assertNotNull(row(records, "- Replaced chin strap"));
		edit.findViewById(R.id.add_record_button).performClick();
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(2);
		((EditText) dialog.findViewById(R.id.comments_input)).setText("Cleaned shell");
		// The type chosen above, at position 2, shows as "Sent for Recondition" on the new row,
		// next to its comment.
		confirm(dialog);
		waitFor(() -> records.getAdapter().getItemCount() == 4);
		assertNotNull(row(records, "- Cleaned shell"));
		assertNotNull(row(records, "Sent for Recondition"));
		// opened again, the page lists the record the server now holds
		page(edit, R.id.page_basic);
		page(edit, R.id.page_item_record);
		// The list is looked up again because the page may have been replaced when it was left.
		RecyclerView reloaded = edit.findViewById(R.id.record_list);
		waitFor(() -> reloaded.getAdapter().getItemCount() == 4);
		assertNotNull(row(reloaded, "- Cleaned shell"));
		assertNotNull(row(reloaded, "Sent for Recondition"));
	}

	// the records page is left for another page before its download comes back
	@Test
	public void leavesTheRecordsPageBeforeTheyArrive() {
		EditItemActivity edit = openItem(startApp(), "Helmets", "itm-helmet-07");
		runBackgroundTasksAtOnce();
		edit.findViewById(R.id.page_item_record).performClick();
		// Running the pending transactions after each tap makes the records page really attach and
		// then leave while the download it started may still be outstanding.
		edit.getFragmentManager().executePendingTransactions();
		edit.findViewById(R.id.page_basic).performClick();
		edit.getFragmentManager().executePendingTransactions();
		waitFor(() -> true);
		// After the late download has had its chance to run, the basic page must still show the
		// item's model.
		assertEquals("Vanguard", ((EditText) edit.findViewById(R.id.item_model)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Opens the inventory module from the drawer and taps the item's row, then waits for the fresh
	 * copy the screen fetches as it opens; the stored copy is made stale first so the fetch can be
	 * seen to land.
	 */
	private EditItemActivity openItem(MainMenu menu, String module, String itemId) {
		// Every drawer entry with that exact title is selected, since the loop does not stop at
		// the first match.
		Menu drawer = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		for (int i = 0; i < drawer.size(); i++)
			if (drawer.getItem(i).getTitle().toString().equals(module)) menu.onNavigationItemSelected(drawer.getItem(i));
		// The real name is read first and used to find the row while the list still shows it; only
		// after that is the stored copy renamed "stale", so the fetch on opening can be seen to
		// restore it.
		Item stored = db().getItemById(itemId);
		String name = stored.getDisplayName();
		RecyclerView list = menu.findViewById(R.id.list);
		waitFor(() -> row(list, name) != null);
		View row = row(list, name);
		stored.setDisplayName("stale");
		db().updateItem(stored);
		// Tapping the row only asks the menu to start the screen; the screen is built here from
		// that intent through setup() and kept in `screen`.
		row.performClick();
		screen = Robolectric.buildActivity(EditItemActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		// Opening is complete when the fetched copy has put the real name back in the store and
		// the shared executor has no running task; the cast requires ThreadUtil.executorService to
		// be a ThreadPoolExecutor.
		waitFor(() -> name.equals(db().getItemById(itemId).getDisplayName())
				&& ((ThreadPoolExecutor) ThreadUtil.executorService).getActiveCount() == 0);
		waitFor(() -> true);
		return screen.get();
	}

	/**
	 * A scan from the device's built-in (Honeywell) scanner, delivered to the screen in front (the
	 * menu underneath was never paused here, so it is left out).
	 */
	private void scan(Activity front, String barcode) {
		// The intent is built with the keys HoneywellScanner defines, carrying version 1 and the
		// barcode text.
		Intent data = new Intent(HoneywellScanner.ACTION_BARCODE_DATA)
				.putExtra(HoneywellScanner.DATA_VERSION, 1).putExtra(HoneywellScanner.DATA_DATA, barcode);
		// Only receivers whose class is declared inside the front screen's class and whose filter
		// accepts the action are called, directly and with the screen as context.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getBroadcastReceiver().getClass().getEnclosingClass() == front.getClass()
					&& receiver.getIntentFilter().matchAction(data.getAction()))
				receiver.getBroadcastReceiver().onReceive(front, data);
		waitFor(() -> true);
	}

	/**
	 * Another screen covers this one and goes away again, as the system runs it: stopped, then
	 * restarted, handed the other screen's result, and resumed.
	 */
	private void away(Runnable result) {
		// Order matters: the result is handed over after restart and before resume, which is where
		// Android delivers activity results.
		screen.pause().stop().restart();
		result.run();
		screen.resume();
		waitFor(() -> true);
	}

	/** Taps the page's tab in the bottom bar and waits for the page to show. */
	private void page(EditItemActivity edit, int pageId) {
		edit.findViewById(pageId).performClick();
		waitFor(() -> true);
	}

	private AlertDialog latestDialog() {
		// Waiting first makes a dialog posted to the main looper the latest one; the cast fails if
		// the latest dialog is not an AlertDialog, and the result is null if no dialog was shown.
		waitFor(() -> true);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the dialog's positive button; its handler runs from the main looper. */
	private void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** Taps the size row, picks the action from its popup and returns the dialog that opens. */
	private AlertDialog sizeAction(EditItemActivity edit, String sizeName, int action) {
		row(edit.findViewById(R.id.listview), sizeName).performClick();
		// The popup opened by the row tap is used, and its listener is called with the action's
		// menu item directly, without the popup being shown.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
		return latestDialog();
	}

	/** The row of a list showing the text; the list is laid out first, as the next frame would. */
	private static View row(RecyclerView list, String text) {
		// The width is fixed and the height capped; RecyclerView creates children only for rows
		// that fit, so a row below the cap yields null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		// Only direct children of the list are returned, even when the text sits deep inside one
		// of them.
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		return null;
	}

	private static boolean shows(View view, String text) {
		// The search is depth-first, and contentEquals compares characters, so styled text still
		// matches, but only the whole text and not a part of it.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	private static Button button(View view) {
		// Returns the first Button in depth-first order, or null when the tree has none.
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i));
				if (b != null) return b;
			}
		return null;
	}

	private File photo() throws IOException {
		// newFile throws if the name already exists, so this can run only once per test; the 40 by
		// 30 bitmap gives the cropper a real PNG to read.
		File file = tmp.newFile("photo.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static JsonObject size(JsonObject item, String sizeId) {
		// size, dbSize and sub return null when no entry matches, so a missing id fails at the
		// caller's next call on the result.
		for (JsonElement e : item.getAsJsonArray("sizes"))
			if (sizeId.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
		return null;
	}

	private ItemSize dbSize(String itemId, String sizeId) {
		for (ItemSize s : db().getItemById(itemId).getSizeList())
			if (sizeId.equals(s.getId())) return s;
		return null;
	}

	private static SubItem sub(Item item, String barcode) {
		for (SubItem s : item.getSubItemList())
			if (barcode.equals(s.getBarcode())) return s;
		return null;
	}
}
