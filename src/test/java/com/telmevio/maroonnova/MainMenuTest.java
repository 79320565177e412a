/*
 * Exercises MainMenu after startApp: logout from the drawer header, switching sport from the
 * toolbar spinner or the header's sport name, the four Home tiles, and barcode scans from the
 * fab's camera scanner and from Honeywell broadcasts. Helpers read the drawer's inventory module
 * entries by their order, the fragment in main_menu_content, and the shadow queues of started
 * activities and services, skipping entries that are not of interest. A scan sends a code through
 * BarcodeCaptureActivity and hands its result back to MainMenu, and the test expects the matching
 * person, item or order screen to start.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.gms.vision.barcode.Barcode;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;
import com.telmevio.maroonnova.ui.activitys.IssueItemActivity;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.ReceiveOrderActivity;
import com.telmevio.maroonnova.ui.fragments.HomeFragment;
import com.telmevio.maroonnova.ui.fragments.ItemListFragment;
import com.telmevio.maroonnova.ui.fragments.OrderListFragment;
import com.telmevio.maroonnova.ui.fragments.UserListFragment;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Log out, switch sport, the Home tiles, and scans from the main lists. */
public class MainMenuTest extends AppTest {

	private View header(MainMenu menu) {
		// The drawer has its header at index 0, where the logout button and the sport name are.
		return ((NavigationView) menu.findViewById(R.id.nav_view)).getHeaderView(0);
	}

	private Fragment shown(MainMenu menu) {
		return menu.getFragmentManager().findFragmentById(R.id.main_menu_content);
	}

	/** Titles of the drawer's inventory module entries. */
	private List<String> modules(MainMenu menu) {
		Menu drawer = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < drawer.size(); i++) {
			// Module entries are those with an order from 200 up to but not including 300; for
			// example, order 250 counts and order 300 does not.
			if (drawer.getItem(i).getOrder() >= 200 && drawer.getItem(i).getOrder() < 300) {
				titles.add(drawer.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/** Scans a code with the scanner the fab opens, as its camera would, and hands its result back. */
	private void scanWithFab(MainMenu menu, String code) {
		menu.findViewById(R.id.fab).performClick();
		BarcodeCaptureActivity scanner = follow(menu, BarcodeCaptureActivity.class);
		// The detection callback is called directly with a CODE_128 code in place of a camera
		// frame.
		scanner.onBarcodeDetected(Barcode.CODE_128, code);
		waitFor(scanner::isFinishing);
		// Not returnResult: the scanner's own camera permission request is the newest one started.
		shadowOf(menu).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** Waits for the screen to start an activity of that class, passing over any others. */
	private Intent started(Activity from, Class<?> expected) {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// getNextStartedActivity removes what it returns, so skipped intents are lost to later
			// calls; intents with no component are passed over.
			while ((next = shadowOf(from).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The next SyncService start, before the test runs it. */
	private Intent nextSync() {
		Intent next;
		// Starts of other services are discarded; if the queue runs out, next is null and
		// getComponent throws, so a SyncService start must already be pending.
		do {
			next = shadowOf(app).getNextStartedService();
		} while (!SyncService.class.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	private void nav(MainMenu menu, int id) {
		// findItem returns null for an id the drawer lacks, so the id must be one of its items.
		menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().findItem(id));
	}

	@Test
	public void logoutForgetsTheSessionAndRestartsAtSignIn() {
		MainMenu menu = startApp();
		header(menu).findViewById(R.id.nav_header_logout_button).performClick();

		assertTrue(menu.isFinishing());
		assertFalse(Util.isLoggedIn(app));
		assertNull(Util.getCurrentSport(app));
		assertTrue(db().getAllSports().isEmpty());
		// Logout empties the users table as well as the sports table.
		assertTrue(db().getAllUsers(0, 0, null).isEmpty());
		Main main = follow(menu, Main.class);
		// The restarted Main goes straight to LoginActivity, started for a result.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void switchingSportRebuildsTheModulesAndSyncsTheNewSport() {
		MainMenu menu = startApp();
		assertEquals(List.of("Inventory", "Helmets", "Shoulder Pads"), modules(menu));

		// Basketball from the Home toolbar spinner.
		Spinner spinner = menu.getToolbarSpinner();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Entries are matched on their string form; if several contain "Basketball", the last
			// one is selected.
			if (spinner.getItemAtPosition(i).toString().contains("Basketball")) spinner.setSelection(i);
		}
		shadowOf(Looper.getMainLooper()).idle(); // the layout pass that reports the selection
		assertEquals("sp-bb", Util.getCurrentSport(app));
		// Basketball has only the Inventory module, and the sync started for it carries only
		// sp-bb.
		assertEquals(List.of("Inventory"), modules(menu));
		assertArrayEquals(new String[]{"sp-bb"}, nextSync().getStringArrayExtra(SyncService.BUNDLE_SPORT_IDS));

		// Football again from the drawer header's sport name.
		header(menu).findViewById(R.id.nav_header_sport_name).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) names.add(dialog.getListView().getItemAtPosition(i).toString());
		// indexOf gives -1 if "Football" is missing from the dialog's list.
		shadowOf(dialog).clickOnItem(names.indexOf("Football"));

		assertEquals("sp-fb", Util.getCurrentSport(app));
		assertEquals(List.of("Inventory", "Helmets", "Shoulder Pads"), modules(menu));
		assertTrue(((TextView) header(menu).findViewById(R.id.nav_header_sport_name)).getText().toString().contains("Football"));
		// After the main looper runs, the spinner follows the header choice, and the current sport
		// must still be sp-fb, so the spinner update does not switch the sport again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spinner.getSelectedItem().toString().contains("Football"));
		assertEquals("sp-fb", Util.getCurrentSport(app));
		// A fresh sync is queued for Football alone.
		assertArrayEquals(new String[]{"sp-fb"}, nextSync().getStringArrayExtra(SyncService.BUNDLE_SPORT_IDS));
	}

	@Test
	public void homeTilesOpenIssueReceiveInventoryAndRoster() {
		MainMenu menu = startApp();
		assertTrue(shown(menu) instanceof HomeFragment);

		menu.findViewById(R.id.top_left_layout).performClick();
		// The top-left tile starts IssueItemActivity instead of swapping fragments.
		started(menu, IssueItemActivity.class);

		menu.findViewById(R.id.top_right_layout).performClick();
		waitFor(() -> shown(menu) instanceof OrderListFragment);
		menu.onBackPressed();
		waitFor(() -> shown(menu) instanceof HomeFragment);

		menu.findViewById(R.id.bottom_left_layout).performClick();
		waitFor(() -> shown(menu) instanceof ItemListFragment);
		// The inventory tile opens the list with sub type 0.
		assertEquals(0, ((ItemListFragment) shown(menu)).getSubType());
		menu.onBackPressed();
		waitFor(() -> shown(menu) instanceof HomeFragment);

		menu.findViewById(R.id.bottom_right_layout).performClick();
		waitFor(() -> shown(menu) instanceof UserListFragment);
	}

	@Test
	public void scansFromTheListsOpenThePersonTheItemAndTheOrder() {
		MainMenu menu = startApp();
		nav(menu, R.id.nav_users);
		scanWithFab(menu, "P0001");
		Intent person = started(menu, EditUserActivity.class);
		assertEquals("usr-alex", person.getStringExtra(EditUserActivity.BUNDLE_USER_CLOUD_ID));

		// Back returns from the users list, so the inventory tile below can be tapped on Home.
		menu.onBackPressed();
		menu.findViewById(R.id.bottom_left_layout).performClick();
		scanWithFab(menu, "JER-M");
		Intent item = started(menu, EditItemActivity.class);
		assertEquals("itm-jersey", item.getStringExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID));

		// On the orders, an item on one open order of this sport opens that order to receive it.
		nav(menu, R.id.nav_receive_order);
		// BALL-0001 is on order ord-1001 of this sport, so ReceiveOrderActivity gets both the
		// order and the item ids.
		scanWithFab(menu, "BALL-0001");
		Intent order = started(menu, ReceiveOrderActivity.class);
		assertEquals("ord-1001", order.getStringExtra("com.telmevio.ReceiveOrder.ORDER_ID"));
		assertEquals("itm-football", order.getStringExtra("com.telmevio.ReceiveOrder.AUTO_ITEM_ID"));
	}

	@Test
	public void honeywellScansOpenThePersonOrTheOrder() {
		// The device is made to read as a Honeywell EDA50 before startApp, so MainMenu starts
		// while that make and model are in place.
		ShadowBuild.setManufacturer("Honeywell");
		ShadowBuild.setModel("EDA50");
		MainMenu menu = startApp();

		// Scanner data arrives as a broadcast with DATA_VERSION 1 and the code in DATA_DATA, with
		// no fab or camera involved.
		app.sendBroadcast(new Intent(HoneywellScanner.ACTION_BARCODE_DATA).putExtra(HoneywellScanner.DATA_VERSION, 1)
				.putExtra(HoneywellScanner.DATA_DATA, "P0002"));
		Intent person = started(menu, EditUserActivity.class);
		assertEquals("usr-sam", person.getStringExtra(EditUserActivity.BUNDLE_USER_CLOUD_ID));

		nav(menu, R.id.nav_receive_order);
		app.sendBroadcast(new Intent(HoneywellScanner.ACTION_BARCODE_DATA).putExtra(HoneywellScanner.DATA_VERSION, 1)
				.putExtra(HoneywellScanner.DATA_DATA, "BALL-0001"));
		Intent order = started(menu, ReceiveOrderActivity.class);
		assertEquals("ord-1001", order.getStringExtra("com.telmevio.ReceiveOrder.ORDER_ID"));
	}
}
