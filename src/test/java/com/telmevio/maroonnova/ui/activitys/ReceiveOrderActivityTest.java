/*
 * Runs ReceiveOrderActivity end to end against the test backend and the local database. Orders are
 * opened from the home screen, and lines are received through the menu, row taps, dialogs, the
 * scanner screen, an NFC intent and a scan broadcast, then committed on back. After the commit,
 * each test checks the order and item records on the server and in the local database, or checks
 * that nothing changed when the server refuses. The helpers find and tap rows, wait for tagged
 * dialog fragments, and press their positive buttons. They idle the main looper so that posted
 * work runs before the next step.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.OrderItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Receiving an order's items (ReceiveOrderActivity). */
public class ReceiveOrderActivityTest extends AppTest {

	/**
	 * Receive all, then the serial and unique lines with their barcodes; back commits and
	 * the order is received in full.
	 */
	@Test
	public void receivesAnOrderAndCommitsOnBack() {
		MainMenu menu = startApp();
		ReceiveOrderActivity roa = openOrder(menu, "Fall restock");

		// Receive all leaves the serial and unique lines to their own dialogs below.
		shadowOf(roa).clickMenuItem(R.id.action_receive_all);
		clickRow(roa, "Coach Headset");
		AlertDialog qty = shown(roa, "ReceiveItemDialog");
		((EditText) qty.findViewById(R.id.rec_qty_input)).setText("2");
		press(qty);
		AlertDialog codes = shown(roa, "AddBarcodeDialog");
		ViewGroup fields = codes.findViewById(R.id.barcode_list_container);
		((EditText) fields.getChildAt(0)).setText("HS-010");
		((EditText) fields.getChildAt(1)).setText("HS-011");
		press(codes);
		clickRow(roa, "Shoulder Pads #22");
		AlertDialog unique = shown(roa, "ReceiveItemDialog");
		((EditText) unique.findViewById(R.id.rec_barcode_input)).setText("SP-0022");
		press(unique);

		// Nothing has been sent up to this point; back commits, and the activity finishes once the
		// server accepts.
		roa.onBackPressed();
		waitFor(roa::isFinishing);
		JsonObject order = backend.order("ord-1001");
		// Status 3 together with every line's recQty equal to its oriQty is the fully received
		// order.
		assertEquals(3, order.get("status").getAsInt());
		for (JsonElement line : order.getAsJsonArray("items")) {
			assertEquals(line.getAsJsonObject().get("oriQty").getAsInt(), line.getAsJsonObject().get("recQty").getAsInt());
		}
		// Football stock was 20 with 4 already received, as the undo test shows; the 6 still
		// outstanding give 26.
		assertEquals(26, backend.item("itm-football").get("qty").getAsInt());
		assertEquals(14, sizeQty(backend.item("itm-jersey"), "m"));
		// The 3 existing sub-items plus HS-010 and HS-011 give 5.
		assertEquals(5, backend.item("itm-headset").getAsJsonArray("subItems").size());
		assertEquals(1, backend.item("itm-pads-22").get("location").getAsInt());
		assertEquals(3, db().getOrderById("ord-1001").getStatus());
		// The local database updates after the server call, so its values are polled rather than
		// asserted once.
		waitFor(() -> db().getItemById("itm-football").getMainQty() == 26);
		waitFor(() -> localSizeQty("itm-jersey", "m") == 14 && db().getItemById("itm-headset").getSubItemList().size() == 5);
	}

	/** Undo drops every pending line: what is received after it is all that is sent. */
	@Test
	public void aPartialReceiveAfterUndoLeavesTheOrderPartial() {
		MainMenu menu = startApp();
		ReceiveOrderActivity roa = openOrder(menu, "Fall restock");

		shadowOf(roa).clickMenuItem(R.id.action_receive_all);
		// Undo right after receive all drops those pending lines, so only the L jersey below is
		// sent.
		shadowOf(roa).clickMenuItem(R.id.action_undo);
		clickRow(roa, "Home Jersey", "L");
		AlertDialog qty = shown(roa, "ReceiveItemDialog");
		// The quantity field is left as the dialog fills it, and the line ends at 4 received.
		press(qty);

		roa.onBackPressed();
		waitFor(roa::isFinishing);
		assertEquals(4, recQty(backend.order("ord-1001"), "itm-jersey", "l"));
		// Football keeps the 4 it had before this visit, and its stock staying at 20 shows the
		// undone receive all never reached the server.
		assertEquals(4, recQty(backend.order("ord-1001"), "itm-football", ""));
		assertEquals(0, recQty(backend.order("ord-1001"), "itm-jersey", "m"));
		// Status 2 stays because the M jersey and other lines are still short.
		assertEquals(2, backend.order("ord-1001").get("status").getAsInt());
		assertEquals(20, backend.item("itm-football").get("qty").getAsInt());
		Order local = db().getOrderById("ord-1001");
		assertEquals(2, local.getStatus());
		assertEquals(4, localRecQty(local, "itm-jersey", "l"));
	}

	/** A receive the server refuses (a barcode already in use) keeps the screen and changes nothing. */
	@Test
	public void aRefusedReceiveStaysOpenAndChangesNothing() {
		MainMenu menu = startApp();
		ReceiveOrderActivity roa = openOrder(menu, "Fall restock");

		clickRow(roa, "Coach Headset");
		AlertDialog qty = shown(roa, "ReceiveItemDialog");
		((EditText) qty.findViewById(R.id.rec_qty_input)).setText("1");
		press(qty);
		AlertDialog codes = shown(roa, "AddBarcodeDialog");
		((EditText) ((ViewGroup) codes.findViewById(R.id.barcode_list_container)).getChildAt(0)).setText("HS-002");
		press(codes);

		roa.onBackPressed();
		waitFor(() -> "Unable to process request.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(roa.isFinishing());
		assertEquals(0, recQty(backend.order("ord-1001"), "itm-headset", ""));
		assertEquals(3, backend.item("itm-headset").getAsJsonArray("subItems").size());
		assertEquals(0, localRecQty(db().getOrderById("ord-1001"), "itm-headset", ""));
	}

	/** A scanned item (scanner screen, then a hardware scan) opens its line to receive. */
	@Test
	public void scannedItemsOpenTheirLines() {
		// These Build values make the app treat the device as the scanner model that listens for
		// the barcode broadcast sent below.
		ShadowBuild.setManufacturer("Honeywell");
		ShadowBuild.setModel("EDA50");
		// camera allowed (as after a first scan), so the scanner asks for no permission
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainMenu menu = startApp();
		openOrderList(menu, "Fall restock");
		clickRow(menu.findViewById(R.id.main_menu_content), "Fall restock");
		// open keeps the controller so the activity can be paused while the scanner screen is in
		// front and resumed afterwards.
		ActivityController<ReceiveOrderActivity> roa = open(menu, ReceiveOrderActivity.class);

		// The fab starts BarcodeCaptureActivity; pausing follows the real lifecycle before the
		// scanner screen is built.
		roa.get().findViewById(R.id.fab).performClick();
		roa.pause();
		ActivityController<BarcodeCaptureActivity> bca = open(roa.get(), BarcodeCaptureActivity.class);
		// An NFC tag intent delivered to the scanner screen makes it finish with the tag's id as
		// its result.
		bca.newIntent(nfcTag("JER-L"));
		waitFor(() -> bca.get().isFinishing());
		// Hands the scanner's result to the receive screen, which opens the L jersey's line.
		returnResult(roa.get(), bca.get());
		roa.resume();
		AlertDialog jersey = shown(roa.get(), "ReceiveItemDialog");
		assertNotNull(findText(jersey.getWindow().getDecorView(), "Home Jersey - L"));
		press(jersey);

		// The broadcast carries version 1 and the scanned data; the receive screen handles it
		// while it is resumed.
		app.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", "BALL-0001"));
		// dialog() ignores a fragment that is being removed, so this wait cannot match the jersey
		// dialog that was just closed.
		waitFor(() -> dialog(roa.get(), "ReceiveItemDialog") != null);
		AlertDialog ball = shown(roa.get(), "ReceiveItemDialog");
		assertNotNull(findText(ball.getWindow().getDecorView(), "Game Football"));
		press(ball);

		roa.get().onBackPressed();
		waitFor(() -> roa.get().isFinishing());
		assertEquals(4, recQty(backend.order("ord-1001"), "itm-jersey", "l"));
		// Football reaches 10 received: 4 before plus the 6 the dialog offered. The L jersey stock
		// also reaches 10.
		assertEquals(10, recQty(backend.order("ord-1001"), "itm-football", ""));
		assertEquals(10, sizeQty(backend.item("itm-jersey"), "l"));
		assertEquals(10, localRecQty(db().getOrderById("ord-1001"), "itm-football", ""));
		waitFor(() -> localSizeQty("itm-jersey", "l") == 10);
	}

	// ---------------------------------------------------------------- helpers

	/** Home's Receive tile, then the order's row in the order list. */
	private ReceiveOrderActivity openOrder(MainMenu menu, String orderName) {
		openOrderList(menu, orderName);
		clickRow(menu.findViewById(R.id.main_menu_content), orderName);
		return follow(menu, ReceiveOrderActivity.class);
	}

	private void openOrderList(MainMenu menu, String orderName) {
		// The top-right tile opens the order list in the main menu's content area, which loads
		// before the order's name can be found.
		menu.findViewById(R.id.top_right_layout).performClick();
		waitFor(() -> findText(menu.findViewById(R.id.main_menu_content), orderName) != null);
	}

	/** Like follow, keeping the controller to pause, resume and hand new intents to it. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent intent;
		// Skips other activities started earlier, and fails if the queue runs out before the
		// expected class appears.
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull(expected.getSimpleName() + " not started", intent);
		} while (!expected.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** What the system delivers for a tag written by the app (NfcTag JSON under its MIME type). */
	private static Intent nfcTag(String id) {
		String json = "{\"v\":1,\"id\":\"" + id + "\"}";
		NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/com.telmevio", json.getBytes(StandardCharsets.US_ASCII)));
		// Robolectric's mock Tag fills EXTRA_TAG so that code reading the tag object finds one,
		// while the NDEF message carries the payload.
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{msg});
	}

	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment being removed still holds its dialog, so it is treated as absent to keep
		// waits from matching a dialog that is closing.
		return f == null || f.isRemoving() ? null : (AlertDialog) f.getDialog();
	}

	/** The dialog with that tag, once it shows. */
	private AlertDialog shown(FragmentActivity activity, String tag) {
		// Both checks are needed, because the fragment exists before its dialog is created and
		// shown.
		waitFor(() -> dialog(activity, tag) != null && dialog(activity, tag).isShowing());
		return dialog(activity, tag);
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, such as opening the next dialog or updating the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int recQty(JsonObject order, String itemId, String sizeId) {
		for (JsonElement e : order.getAsJsonArray("items")) {
			JsonObject line = e.getAsJsonObject();
			if (line.get("itemId").getAsString().equals(itemId) && line.get("sizeId").getAsString().equals(sizeId)) {
				return line.get("recQty").getAsInt();
			}
		}
		// -1 marks a line that is not there, so an assertion fails instead of matching 0.
		return -1;
	}

	private static int localRecQty(Order order, String itemId, String sizeId) {
		for (OrderItem line : order.getItemList()) {
			if (line.getItemId().equals(itemId) && line.getSizeId().equals(sizeId)) {
				return line.getReceivedQty();
			}
		}
		return -1;
	}

	/** Taps the order line showing the item's name (and, given, its size). */
	private static void clickRow(ReceiveOrderActivity roa, String name, String... size) {
		RecyclerView list = roa.findViewById(R.id.listview);
		// Each position is scrolled to and idled, since only bound rows exist as views and
		// findViewByPosition returns null for the others.
		for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
			list.scrollToPosition(p);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getLayoutManager().findViewByPosition(p);
			// The size is matched only inside the size view; with no size given, the first row
			// showing the name is tapped.
			if (findText(row, name) != null && (size.length == 0 || findText(row.findViewById(R.id.size), size[0]) != null)) {
				row.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
