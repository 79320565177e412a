/*
 * Exercises the roster fragment: choosing a group in the toolbar spinner, refreshing from the
 * running backend and filtering with the toolbar SearchView. The roster helper opens the fragment
 * from the drawer and selects a group by name, and names lays the list out at a fixed size before
 * reading each row's title, so expectations are polled with waitFor. The refresh test adds a user
 * straight through NetworkRequest, refreshes to see it, then stops the backend and takes the
 * offline-mode choice from the error dialog.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telmevio.maroonnova.adapter.UserGroupAdapter;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.fragments.UserListFragment;
import com.telmevio.maroonnova.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The roster: browse by group, refresh from the server, filter by text. */
public class UserListFragmentTest extends AppTest {

	/** Opens the roster from the drawer and shows the given group. */
	private RecyclerView roster(MainMenu menu, String group) {
		NavigationView nav = menu.findViewById(R.id.nav_view);
		menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_users));
		waitFor(() -> menu.getFragmentManager().findFragmentById(R.id.main_menu_content) instanceof UserListFragment);
		UserGroupAdapter groups = (UserGroupAdapter) menu.getToolbarSpinner().getAdapter();
		// getGroupIndex turns the group's name into its position in the spinner's adapter, so the
		// test does not depend on the order of the groups.
		menu.getToolbarSpinner().setSelection(groups.getGroupIndex(group));
		return menu.findViewById(R.id.list);
	}

	/** The names the list shows. */
	private List<String> names(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		// Layout at 1000x10000 forces the RecyclerView to create a child view for every row before
		// the titles are read.
		list.layout(0, 0, 1000, 10000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return names;
	}

	private void menuAction(MainMenu menu, int id) {
		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		// Toolbar actions are invoked through onOptionsItemSelected with the toolbar's own menu
		// item, as a tap would be.
		menu.onOptionsItemSelected(toolbar.getMenu().findItem(id));
	}

	@Test
	public void rosterListsTheActivePeopleOfTheChosenGroup() {
		MainMenu menu = startApp();
		RecyclerView list = roster(menu, "JV");
		// Jamie Ortiz is in JV too, but inactive.
		waitFor(() -> names(list).equals(List.of("Sam Patel")));

		// Changing the spinner reloads the same RecyclerView, so the list from roster keeps
		// working for the new group.
		menu.getToolbarSpinner().setSelection(((UserGroupAdapter) menu.getToolbarSpinner().getAdapter()).getGroupIndex("Varsity"));
		waitFor(() -> names(list).equals(List.of("Alex Rivera")));
	}

	@Test
	public void refreshShowsAServerChangeAndANetworkErrorOffersOfflineMode() throws Exception {
		MainMenu menu = startApp();
		RecyclerView list = roster(menu, "Varsity");
		waitFor(() -> names(list).equals(List.of("Alex Rivera")));

		// Another device adds a Varsity player.
		JSONObject drew = new JSONObject().put("type", 1).put("status", 1).put("firstName", "Drew").put("lastName", "Kim")
				.put("groups", new JSONArray().put("grp-varsity")).put("sports", new JSONArray().put("sp-fb"));
		// The new user is saved straight to the backend, not through the app, so only a refresh
		// can bring it into the local list.
		HttpResponse saved = NetworkRequest.makeRequest(app, backend.url() + "/api/user", 1, "", "save",
				new JSONObject().put("users", new JSONArray().put(drew)), false);
		assertEquals(200, saved.getStatus());
		// The backend gives the saved user its _cloudId in its reply, which is later used to find
		// the same user in the local database.
		String drewId = saved.getServerResponse().getJSONArray("users").getJSONObject(0).getString("_cloudId");

		menuAction(menu, R.id.action_refresh);
		// Both orders of the two names are accepted, because the test does not pin down how the
		// list sorts them.
		waitFor(() -> names(list).equals(List.of("Drew Kim", "Alex Rivera")) || names(list).equals(List.of("Alex Rivera", "Drew Kim")));
		// The refresh also stored the new user locally under the id the server gave it.
		assertNotNull(db().getUserById(drewId));

		// The server goes away: the refresh offers offline mode (allowed in the settings).
		Util.getSavePref(app).edit().putBoolean(Consts.offlineModeEnabledAllowed, true).commit();
		backend.stop();
		menuAction(menu, R.id.action_refresh);
		waitFor(() -> menu.getFragmentManager().findFragmentByTag("NetworkErrorDialog") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) menu.getFragmentManager().findFragmentByTag("NetworkErrorDialog")).getDialog();
		// The neutral button of the network error dialog is the one that turns on offline mode.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> NetworkRequest.isOfflineMode(app));
	}

	@Test
	public void searchFiltersTheRosterByNameOrJersey() {
		MainMenu menu = startApp();
		RecyclerView list = roster(menu, "All");
		// Waiting for more than two rows makes sure the full list has loaded, so the narrower
		// results below come from the filter.
		waitFor(() -> names(list).size() > 2);

		menuAction(menu, R.id.action_search);
		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
		// Passing false filters as the text changes without submitting, and "RIV" in capitals
		// still finds Rivera, so matching ignores case.
		search.setQuery("RIV", false);
		waitFor(() -> names(list).equals(List.of("Alex Rivera")));
		// "34" is not in any name, so Sam Patel is matched by jersey number.
		search.setQuery("34", false);
		waitFor(() -> names(list).equals(List.of("Sam Patel")));
	}
}
