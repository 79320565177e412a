/*
 * Drives MainMenu's inventory list through the drawer, the tabs, the toolbar category spinner and
 * the search view, and reads back the item titles its RecyclerView shows. The module helper
 * selects a drawer entry by title and then waits for main_menu_content to hold an
 * ItemListFragment. The names helper measures and lays out the list before reading each row's
 * title view, because without a layout pass it has no child rows to read. The tab helper selects a
 * tab by position. Each test compares those titles with the items expected for a module, category,
 * recycle bin tab or search query.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.fragments.ItemListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Browsing the inventory by module, category and location, and searching it. */
public class ItemListFragmentTest extends AppTest {

	/** Picks the drawer's inventory module entry with that title. */
	private void module(MainMenu menu, String title) {
		// Every drawer entry whose title matches is selected; if no title matches, nothing is
		// selected and the wait below depends on whichever fragment is already shown.
		Menu drawer = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		for (int i = 0; i < drawer.size(); i++) {
			MenuItem item = drawer.getItem(i);
			if (item.getTitle().toString().equals(title)) menu.onNavigationItemSelected(item);
		}
		waitFor(() -> menu.getFragmentManager().findFragmentById(R.id.main_menu_content) instanceof ItemListFragment);
	}

	/** The item names the list shows. */
	private List<String> names(RecyclerView list) {
		// The list is laid out at a fixed 1000 by 10000 pixels so that it has rows to read; only
		// rows that become child views are counted, so rows falling below that height would be
		// missing from the result.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 10000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row must contain a TextView with id title, or this cast and call fail.
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return names;
	}

	private void tab(MainMenu menu, int position) {
		TabLayout tabs = menu.findViewById(R.id.tab_layout);
		// getTabAt returns null for a position past the last tab, so the position must exist.
		tabs.getTabAt(position).select();
	}

	@Test
	public void inventoryByModuleCategoryAndLocation() {
		MainMenu menu = startApp();

		// Helmets module: the helmets in stock, and in the recycle bin the cracked one.
		module(menu, "Helmets");
		RecyclerView list = menu.findViewById(R.id.list);
		// Compared as a set, so the order of the helmets does not matter, though a repeated name
		// would collapse into one entry.
		waitFor(() -> new TreeSet<>(names(list)).equals(Set.of("Helmet #7", "Helmet #8", "Practice Helmet")));
		tab(menu, 1);
		waitFor(() -> names(list).equals(List.of("Helmet #9")));
		tab(menu, 0);

		// Inventory module, category Balls: the shared balls of this sport only.
		module(menu, "Inventory");
		Spinner categories = menu.getToolbarSpinner();
		// Each spinner entry is a JSONObject, and entries are matched on their displayName;
		// optString gives an empty string when that key is absent, so such entries never match.
		for (int i = 0; i < categories.getCount(); i++) {
			if (((JSONObject) categories.getItemAtPosition(i)).optString("displayName").equals("Balls")) categories.setSelection(i);
		}
		waitFor(() -> names(list).equals(List.of("Game Football")));

		// Its recycle bin, and the quantity dialog a row opens there.
		tab(menu, 1);
		waitFor(() -> names(list).equals(List.of("Game Football")));
		// Clicking the only recycle bin row opens the quantity dialog, whose message is read from
		// the view with id text.
		list.getChildAt(0).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text);
		assertEquals("Recycle Bin Quantity: 2", message.getText().toString());
	}

	@Test
	public void searchFiltersTheInventoryByNameOrModel() {
		MainMenu menu = startApp();
		module(menu, "Inventory");
		RecyclerView list = menu.findViewById(R.id.list);
		// Waits for more than two rows, so that the searches below visibly narrow the list.
		waitFor(() -> names(list).size() > 2);

		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		// The search action is selected through onOptionsItemSelected before its SearchView is
		// taken from the same menu item.
		menu.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search));
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
		search.setQuery("Jersey", false);
		waitFor(() -> names(list).equals(List.of("Home Jersey")));
		// Neither word of this query appears in the title "Game Football", so the match shows that
		// the filter looks beyond the shown name.
		search.setQuery("pro lace", false);
		waitFor(() -> names(list).equals(List.of("Game Football")));
	}
}
