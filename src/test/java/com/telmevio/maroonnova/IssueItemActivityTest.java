/*
 * Drives IssueItemActivity from the places that open it: MainMenu's roster and top-left tile,
 * EditItemActivity's serial-item dialog, and intents built as a scan would build them. Afterwards
 * it checks BackendStub's JSON and the local DOA. Each test first signs in and refreshes through
 * startSynced, so people and items are in the database, then follows the pickers and hands their
 * results back with returnResult. The helpers locate views by their visible text: rowOf polls a
 * RecyclerView, line digs a person's item line out of nested containers, and held and season sum
 * or read the server's invPrimary entries.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.adapter.UserGroupAdapter;
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.activitys.IssueItemActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.SelectItemsActivity;
import com.telmevio.maroonnova.ui.activitys.SelectUsersActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * IssueItemActivity from its callers, with SelectUsersActivity and SelectItemsActivity
 * picking for it.
 */
public class IssueItemActivityTest extends AppTest {
	@Test
	public void rosterIssuesTwoItemsToTwoPeople() {
		MainMenu menu = startSynced();
		menu.findViewById(R.id.bottom_right_layout).performClick();
		// A long press on Alex and a tap on Sam pick both people; action_issue is waited for
		// because it is not found before then.
		longPressRow(menu, "Alex Rivera");
		tapRow(menu, "Sam Patel");
		waitFor(() -> menu.findViewById(R.id.action_issue) != null);
		menu.findViewById(R.id.action_issue).performClick();
		IssueItemActivity issue = follow(menu, IssueItemActivity.class);

		issue.findViewById(R.id.add_item_button).performClick();
		SelectItemsActivity items = follow(issue, SelectItemsActivity.class);
		tapRow(items, "Game Football");
		tapRow(items, "Home Jersey");
		items.findViewById(R.id.action_done).performClick();
		returnResult(issue, items);

		((EditText) line(issue, "Alex Rivera", "Game Football").findViewById(R.id.qty_input)).setText("2");
		pick(line(issue, "Alex Rivera", "Home Jersey"), "M");
		pick(line(issue, "Sam Patel", "Home Jersey"), "L");
		pickSeason(issue, "2025-26");
		issue.findViewById(R.id.action_issue).performClick();
		waitFor(issue::isFinishing);

		// Football drops by 2 + 1 = 3 to 17, so it began at 20. The m and l jersey sizes each lose
		// one.
		assertEquals(17, backend.item("itm-football").get("qty").getAsInt());
		assertEquals(7, sizeQty(backend.item("itm-jersey"), "m"));
		assertEquals(5, sizeQty(backend.item("itm-jersey"), "l"));
		assertEquals(2, held(backend.user("usr-alex"), "itm-football", null));
		assertEquals(1, held(backend.user("usr-alex"), "itm-jersey", "m"));
		assertEquals(1, held(backend.user("usr-sam"), "itm-football", null));
		assertEquals(1, held(backend.user("usr-sam"), "itm-jersey", "l"));
		assertEquals(1, season(backend.user("usr-sam"), "itm-football")); // 2025-26
		// The local database catches up after the screen finishes, so it is polled until football
		// reads 17 before the per-person counts are read.
		waitFor(() -> db().getItemById("itm-football").getMainQty() == 17);
		assertEquals(2, heldInDb("usr-alex", "itm-football"));
		assertEquals(1, heldInDb("usr-sam", "itm-football"));
	}

	@Test
	public void editItemIssuesASubItemAndHearsItsSync() {
		startSynced();
		Intent intent = new Intent(app, EditItemActivity.class)
				.putExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID, "itm-practice-helmet");
		// Opened directly by cloud id; startSynced has already put that item in the database.
		EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
		waitFor(() -> edit.findViewById(R.id.page_serial_items) != null);
		edit.findViewById(R.id.page_serial_items).performClick();
		rowOf(edit, R.id.listview, "HLM-102").performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The dialog opened by the HLM-102 row has the issue button, and it starts
		// IssueItemActivity from edit.
		ShadowDialog.getLatestDialog().findViewById(R.id.issue_button).performClick();
		IssueItemActivity issue = follow(edit, IssueItemActivity.class);

		issue.findViewById(R.id.add_user_button).performClick();
		SelectUsersActivity users = follow(issue, SelectUsersActivity.class);
		tapRow(users, "Sam Patel");
		users.findViewById(R.id.action_done).performClick();
		returnResult(issue, users);
		// No item is picked, because the sub-item arrives with the intent, so picking a person is
		// enough.
		issue.findViewById(R.id.action_issue).performClick();
		waitFor(issue::isFinishing);

		assertEquals("usr-sam", subItem(backend.item("itm-practice-helmet"), "sub-ph-2").get("isu").getAsString());
		assertEquals(1, held(backend.user("usr-sam"), "itm-practice-helmet", null));
		// the sync started with the screen's uid reloads its sub-items
		rowOf(edit, R.id.listview, "Sam Patel");
		// Reached only after rowOf has seen Sam in edit's list, so the database is read after that
		// sync has landed.
		assertEquals("usr-sam", db().getSubItem(db().getItemById("itm-practice-helmet"), "sub-ph-2").getIssuedTo());
	}

	@Test
	public void pickersReturnPeopleAndItemsToTheIssueScreen() {
		MainMenu menu = startSynced();
		menu.findViewById(R.id.top_left_layout).performClick();
		// This path opens the issue screen with no people or items, so both pickers fill it.
		IssueItemActivity issue = follow(menu, IssueItemActivity.class);

		issue.findViewById(R.id.add_user_button).performClick();
		SelectUsersActivity users = follow(issue, SelectUsersActivity.class);
		tapRow(users, "Alex Rivera");
		Spinner groups = users.findViewById(R.id.toolbar_spinner);
		// Jordan is tapped only after the group is switched to Staff, and both come back, so a
		// pick made before the switch is kept.
		groups.setSelection(((UserGroupAdapter) groups.getAdapter()).getGroupIndex("Staff"));
		tapRow(users, "Jordan Lee");
		users.findViewById(R.id.action_done).performClick();
		returnResult(issue, users);

		issue.findViewById(R.id.add_item_button).performClick();
		SelectItemsActivity items = follow(issue, SelectItemsActivity.class);
		waitFor(() -> items.findViewById(R.id.tab_layout) != null);
		((TabLayout) items.findViewById(R.id.tab_layout)).getTabAt(1).select();
		tapRow(items, "Home Jersey");
		items.findViewById(R.id.action_done).performClick();
		returnResult(issue, items);

		// line throws when it finds nothing, so these two calls assert that each person got a Home
		// Jersey line.
		line(issue, "Alex Rivera", "Home Jersey");
		line(issue, "Jordan Lee", "Home Jersey");
		// list_container holds one row per person and item_list_container one per picked item.
		assertEquals(2, ((ViewGroup) issue.findViewById(R.id.list_container)).getChildCount());
		ViewGroup picked = issue.findViewById(R.id.item_list_container);
		assertEquals(1, picked.getChildCount());
		assertEquals("Home Jersey (Recycle Bin)", ((TextView) picked.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aFailedLineIsKeptAndOnlyItIsSentAgain() {
		startSynced();
		IssueItemActivity issue = Robolectric.buildActivity(IssueItemActivity.class,
				issueIntent(new String[]{"usr-alex", "usr-sam"}, "{\"itemId\":\"itm-football\"}")).setup().get();
		((EditText) line(issue, "Alex Rivera", "Game Football").findViewById(R.id.qty_input)).setText("2");
		((EditText) line(issue, "Sam Patel", "Game Football").findViewById(R.id.qty_input)).setText("30");
		issue.findViewById(R.id.action_issue).performClick();
		// The toast counts failed lines. Alex's 2 go through (20 to 18) and Sam's 30 is refused,
		// which makes one.
		waitFor(() -> "Unable to issue 1 item(s).".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(issue.isFinishing());
		assertEquals(18, backend.item("itm-football").get("qty").getAsInt());
		// The sent line stays listed, marked "(Issued)", and the screen stays open for the retry.
		assertEquals("Game Football (Issued)", ((TextView) line(issue, "Alex Rivera", "Game Football").findViewById(R.id.name)).getText().toString());
		((EditText) line(issue, "Sam Patel", "Game Football").findViewById(R.id.qty_input)).setText("3");
		issue.findViewById(R.id.action_issue).performClick();
		waitFor(issue::isFinishing);

		// 18 − 3 = 15, and Alex still holds 2 rather than 4, so his issued line was not sent
		// again.
		assertEquals(15, backend.item("itm-football").get("qty").getAsInt());
		assertEquals(2, held(backend.user("usr-alex"), "itm-football", null));
		assertEquals(3, held(backend.user("usr-sam"), "itm-football", null));
	}

	@Test
	public void offlineModeRefusesTheIssue() {
		MainMenu menu = startSynced();
		NetworkRequest.enterOfflineMode(menu, true);
		menu.findViewById(R.id.top_left_layout).performClick();
		// The refusal shows as a dialog, and no issue screen is started.
		waitFor(() -> dialogShows("Unable to issue/return while in offline mode."));
		assertFalse(started(menu, IssueItemActivity.class));
	}

	@Test
	public void aScannedSizeIsIssuedWithoutPickingIt() {
		startSynced();
		IssueItemActivity issue = Robolectric.buildActivity(IssueItemActivity.class,
				issueIntent(new String[]{"usr-alex"}, "{\"itemId\":\"itm-jersey\",\"sizeId\":\"xl\"}")).setup().get();
		issue.findViewById(R.id.action_issue).performClick();
		waitFor(issue::isFinishing);

		assertEquals(2, sizeQty(backend.item("itm-jersey"), "xl"));
		assertEquals(1, held(backend.user("usr-alex"), "itm-jersey", "xl"));
	}

	/** The intent BarcodeCaptureActivity's action_issue builds: scanned people and items. */
	private Intent issueIntent(String[] userIds, String... items) {
		// Extra keys are plain strings and are passed unchanged.
		return new Intent(app, IssueItemActivity.class)
				.putExtra("com.telmevio.maroonnova.Users", userIds)
				.putExtra("com.telmevio.maroonnova.Items", items);
	}

	/** Whether from (or any activity: Robolectric keeps one list) started one of class expected. */
	private static boolean started(Activity from, Class<?> expected) {
		Intent intent;
		// Each entry is consumed as it is read, so a later call no longer sees it.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (expected.getName().equals(intent.getComponent().getClassName())) return true;
		}
		return false;
	}

	private static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only while it is showing.
		return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
	}

	/** Starts the app and refreshes from Home, as the roster is empty after the first sync. */
	private MainMenu startSynced() {
		MainMenu menu = startApp();
		// startApp returns once MainMenu exists; the refresh then loads the roster, and the wait
		// ends when usr-alex is stored.
		shadowOf(menu).clickMenuItem(R.id.action_refresh);
		waitFor(() -> db().getUserById("usr-alex") != null);
		return menu;
	}

	/** The line of the issue screen for what person gets of item. */
	private static View line(IssueItemActivity issue, String person, String item) {
		ViewGroup people = issue.findViewById(R.id.list_container);
		for (int i = 0; i < people.getChildCount(); i++) {
			View row = people.getChildAt(i);
			// The person matches by whole text and the item by prefix, so suffixes such as
			// "(Issued)" still match.
			if (!shows(row, person)) continue;
			ViewGroup lines = row.findViewById(R.id.item_container);
			for (int j = 0; j < lines.getChildCount(); j++) {
				TextView name = lines.getChildAt(j).findViewById(R.id.name);
				if (name.getText().toString().startsWith(item)) return lines.getChildAt(j);
			}
		}
		throw new AssertionError("no line for " + person + " / " + item);
	}

	/** Picks label in the line's size or sub-item spinner. */
	private void pick(View line, String label) {
		Spinner spinner = line.findViewById(R.id.size_spinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				// One idle pass lets the selection, which is reported at layout, reach the screen
				// before the next step.
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	private void pickSeason(IssueItemActivity issue, String name) {
		Spinner seasons = issue.findViewById(R.id.season_spinner);
		for (int i = 0; i < seasons.getCount(); i++) {
			// Season entries are JSONObjects matched by their dn field; the spinner's index is
			// then selected.
			if (name.equals(((JSONObject) seasons.getItemAtPosition(i)).optString("dn"))) {
				seasons.setSelection(i);
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no season " + name);
	}

	/** The season of the person's first entry of item on the server. */
	private static int season(JsonObject user, String itemId) {
		for (JsonElement e : user.getAsJsonArray("invPrimary")) {
			// Only itemId is compared, so the first entry wins when several exist.
			if (itemId.equals(e.getAsJsonObject().get("itemId").getAsString())) return e.getAsJsonObject().get("szn").getAsInt();
		}
		throw new AssertionError("no " + itemId);
	}

	/** How many of item (in size sizeId, if given) the person holds on the server. */
	private static int held(JsonObject user, String itemId, String sizeId) {
		int n = 0;
		for (JsonElement e : user.getAsJsonArray("invPrimary")) {
			JsonObject o = e.getAsJsonObject();
			if (itemId.equals(o.get("itemId").getAsString())
					&& (sizeId == null || o.has("sizeId") && sizeId.equals(o.get("sizeId").getAsString()))) {
				n += o.get("qty").getAsInt();
			}
		}
		return n;
	}

	private int heldInDb(String userId, String itemId) {
		int n = 0;
		for (UserInventory inv : db().getUserById(userId).getPrimaryInventoryList()) {
			// Sums the quantities across all of the user's local primary entries for the item.
			if (itemId.equals(inv.getItemId())) n += inv.getQty();
		}
		return n;
	}

	private void longPressRow(Activity activity, String text) {
		rowOf(activity, text).performLongClick();
	}

	/** Taps the row of the activity's list showing text, once the list has loaded. */
	private void tapRow(Activity activity, String text) {
		rowOf(activity, text).performClick();
	}

	private View rowOf(Activity activity, String text) {
		return rowOf(activity, R.id.list, text);
	}

	private View rowOf(Activity activity, int listId, String text) {
		// The one-element array lets the lambda hand back the row it found. The poll retries until
		// the list exists and shows the text, and fails after waitFor's 20 s.
		View[] row = new View[1];
		waitFor(() -> {
			RecyclerView list = activity.findViewById(listId);
			// Only children the RecyclerView has attached are searched, so the row must be laid
			// out.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	private static boolean shows(View view, String text) {
		// Whole-text match, unlike AppTest.findText, which accepts any text containing it.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
