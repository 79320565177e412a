/*
 * Exercises ReturnItemActivity against the test backend and the local database, covering each way
 * a person and an item get picked. These are the people list, NFC tags, a scan broadcast followed
 * by the scanner screen, and an item passed in the launch intent. After ReturnItemDialog's
 * positive button is pressed, the tests poll until the server and then the local database show the
 * inventory entry gone and the stock back. With the server stopped, they check that a toast
 * appears and nothing moves. Here dialog() still returns a dialog whose fragment is being removed.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.UserInventory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Taking issued items back from a person (ReturnItemActivity). */
public class ReturnItemActivityTest extends AppTest {

	/** nav_return, the person picked in SelectUsersActivity, one jersey returned. */
	@Test
	public void returnsAnItemFromAPersonPickedInTheList() {
		MainMenu menu = startApp();
		openReturn(menu);
		// The nav_return item starts the return screen, and follow picks up that start.
		ReturnItemActivity ria = follow(menu, ReturnItemActivity.class);

		ria.findViewById(R.id.add_user_button).performClick();
		SelectUsersActivity sua = follow(ria, SelectUsersActivity.class);
		waitFor(() -> findText(sua.findViewById(R.id.list), "Alex Rivera") != null);
		clickRow(sua.findViewById(R.id.list), "Alex Rivera");
		// Passes the person picked back as SelectUsersActivity's result.
		returnResult(ria, sua);

		clickRow(ria.findViewById(R.id.list_container), "Home Jersey");
		confirm(ria, "ReturnItemDialog");

		// The server is polled until entry 1 leaves all three of Alex's lists, and the local copy
		// is checked afterwards.
		waitFor(() -> entry(backend.user("usr-alex"), 1) == null);
		assertEquals(7, sizeQty(backend.item("itm-jersey"), "l"));
		waitFor(() -> localSizeQty("itm-jersey", "l") == 7);
		assertNull(localEntry("usr-alex", 1));
	}

	/** NFC tags in the app's format pick the person, then the item to return. */
	@Test
	public void nfcTagsPickThePersonAndTheItem() {
		enableNfc();
		MainMenu menu = startApp();
		openReturn(menu);
		ActivityController<ReturnItemActivity> ria = open(menu, ReturnItemActivity.class);
		// Foreground dispatch must be on, or the tag intents below would not reach this activity
		// on a device.
		assertNotNull("no foreground dispatch", shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent());

		// The person tag has to come first, so that the item tag then opens the return dialog for
		// that person's item.
		ria.newIntent(nfcTag("P0002"));
		waitFor(() -> findText(ria.get().findViewById(R.id.list_container), "Sam Patel") != null);
		ria.newIntent(nfcTag("BALL-0001"));
		waitFor(() -> dialog(ria.get(), "ReturnItemDialog") != null);
		assertNotNull(findText(dialogView(ria.get(), "ReturnItemDialog"), "Game Football"));
		confirm(ria.get(), "ReturnItemDialog");

		// Sam's football sits in the staged list, so the emptying of that list shows the return
		// went through.
		waitFor(() -> backend.user("usr-sam").getAsJsonArray("invStaged").size() == 0);
		assertEquals(21, backend.item("itm-football").get("qty").getAsInt());
		waitFor(() -> db().getUserById("usr-sam").getStagedList().isEmpty());
		waitFor(() -> db().getItemById("itm-football").getMainQty() == 21);
	}

	/**
	 * A sub-item is returned by whoever holds it: the person picked by a hardware scan gives way to
	 * the holder of the sub-item the scanner read.
	 */
	@Test
	public void aScannedSubItemSwitchesToItsHolder() {
		ShadowBuild.setManufacturer("Honeywell");
		ShadowBuild.setModel("EDA50");
		// camera allowed (as after a first scan), so the scanner asks for no permission
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainMenu menu = startApp();
		openReturn(menu);
		ActivityController<ReturnItemActivity> ria = open(menu, ReturnItemActivity.class);
		// The broadcast picks Sam before the scanner screen runs.
		app.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", "P0002"));
		waitFor(() -> findText(ria.get().findViewById(R.id.list_container), "Sam Patel") != null);

		ria.get().findViewById(R.id.fab).performClick();
		ria.pause();
		ActivityController<BarcodeCaptureActivity> bca = open(ria.get(), BarcodeCaptureActivity.class);
		bca.newIntent(nfcTag("HLM-101"));
		waitFor(() -> bca.get().isFinishing());
		returnResult(ria.get(), bca.get());
		ria.resume();

		// After the scan the listed person is Alex, even though Sam was picked by the broadcast.
		assertNotNull(findText(ria.get().findViewById(R.id.list_container), "Alex Rivera"));
		assertNotNull(findText(dialogView(ria.get(), "ReturnItemDialog"), "HLM-101"));
		confirm(ria.get(), "ReturnItemDialog");
		waitFor(() -> entry(backend.user("usr-alex"), 3) == null);
		// The return clears the sub-item's isu field on the server.
		assertEquals("", subItem(backend.item("itm-practice-helmet"), "sub-ph-1").get("isu").getAsString());
		waitFor(() -> localEntry("usr-alex", 3) == null);
	}

	/**
	 * A return the server can't be reached for says so and leaves the person as they were (the
	 * return screen as the item screen's Return opens it for a helmet issued to Alex).
	 */
	@Test
	public void aReturnWithoutTheServerLeavesThePersonAsTheyWere() {
		startApp();
		// Only the item id is set, and the screen finds Alex as the holder by itself, as the
		// assertion below checks.
		ReturnItemActivity.BundledItem helmet = new ReturnItemActivity.BundledItem();
		helmet.setItemId("itm-helmet-07");
		Intent intent = new Intent(app, ReturnItemActivity.class)
				.putExtra(ReturnItemActivity.BUNDLE_ITEM_DATA, new String[]{helmet.toString()});
		ReturnItemActivity ria = Robolectric.buildActivity(ReturnItemActivity.class, intent).setup().get();
		assertNotNull(findText(ria.findViewById(R.id.list_container), "Alex Rivera"));

		// The backend is stopped after the screen is set up, so only the return call fails.
		backend.stop();
		confirm(ria, "ReturnItemDialog");
		waitFor(() -> "Unable to return item.".equals(ShadowToast.getTextOfLatestToast()));
		// Entry 2 is still in Alex's local primary list and the helmet is still listed, so nothing
		// changed locally.
		assertNotNull(localEntry("usr-alex", 2));
		assertNotNull(findText(ria.findViewById(R.id.list_container), "Helmet #7"));
	}

	// ---------------------------------------------------------------- helpers

	private static void openReturn(MainMenu menu) {
		NavigationView nav = menu.findViewById(R.id.nav_view);
		// Fires the drawer's menu item directly, without opening the drawer.
		nav.getMenu().performIdentifierAction(R.id.nav_return, 0);
	}

	/** Like follow, keeping the controller to pause, resume and hand new intents to it. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull(expected.getSimpleName() + " not started", intent);
		} while (!expected.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** A device with NFC switched on. */
	private void enableNfc() {
		// Sets the feature flag and the hardware flag and enables the adapter, so
		// NfcAdapter.getDefaultAdapter returns an enabled adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	/** What the system delivers for a tag written by the app (NfcTag JSON under its MIME type). */
	private static Intent nfcTag(String id) {
		String json = "{\"v\":1,\"id\":\"" + id + "\"}";
		NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/com.telmevio", json.getBytes(StandardCharsets.US_ASCII)));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{msg});
	}

	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Unlike the receive tests, a fragment that is being removed still counts here.
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private static View dialogView(FragmentActivity activity, String tag) {
		return dialog(activity, tag).getWindow().getDecorView();
	}

	/** Presses the dialog's positive button once it shows. */
	private void confirm(FragmentActivity activity, String tag) {
		waitFor(() -> dialog(activity, tag) != null && dialog(activity, tag).isShowing());
		dialog(activity, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JsonObject entry(JsonObject user, int invId) {
		// Searches the primary, staged and lost lists, so null means the entry has left all three.
		for (String list : new String[]{"invPrimary", "invStaged", "invLost"}) {
			for (JsonElement e : user.getAsJsonArray(list)) {
				if (e.getAsJsonObject().get("id").getAsInt() == invId) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private UserInventory localEntry(String userId, int invId) {
		User u = db().getUserById(userId);
		// Only the primary list is searched in the local copy.
		for (UserInventory i : u.getPrimaryInventoryList()) {
			if (i.getId() == invId) {
				return i;
			}
		}
		return null;
	}
}
