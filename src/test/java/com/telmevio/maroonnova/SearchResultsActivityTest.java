/*
 * Drives the main menu's search in two ways, as a search intent delivered to the menu and as a
 * query typed into its toolbar SearchView, and checks the rows of the results screen and what
 * tapping a row opens. Row names are read after a fixed-size layout and polled with waitFor, and
 * clickRow relies on those laid-out rows, so it is used only after names has matched.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.SearchResultsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The global search from the main menu, and the screens its rows open. */
public class SearchResultsActivityTest extends AppTest {

	/** The system hands a search to the singleTop main menu as a new intent. */
	private SearchResultsActivity search(MainMenu menu, String query) {
		// The search reaches the menu through onNewIntent, and the results screen it starts is
		// then taken up with follow.
		menu.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		return follow(menu, SearchResultsActivity.class);
	}

	/** The rows' names, laid out as the screen shows them. */
	private List<String> names(SearchResultsActivity results) {
		RecyclerView list = results.findViewById(R.id.listview);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		// Laying out at 1000x10000 makes the RecyclerView create a child view for every row before
		// they are read.
		list.layout(0, 0, 1000, 10000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/**
	 * The row index is a child index, so it is valid only after names has laid the list out and
	 * matched.
	 */
	private void clickRow(SearchResultsActivity results, int row) {
		((RecyclerView) results.findViewById(R.id.listview)).getChildAt(row).performClick();
	}

	@Test
	public void searchFindsAPersonAndAnItemAndTheirRowsOpenThem() {
		MainMenu menu = startApp();
		SearchResultsActivity people = search(menu, "Rivera");
		waitFor(() -> names(people).equals(List.of("Alex Rivera")));
		clickRow(people, 0);
		EditUserActivity person = follow(people, EditUserActivity.class);
		// A person row opens an edit screen that stays open and titles itself with the person's
		// name.
		assertFalse(person.isFinishing());
		assertEquals("Alex Rivera", person.getSupportActionBar().getTitle().toString());

		// From Home's own search field.
		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		// Selecting the search action expands the toolbar's SearchView, and setQuery with submit
		// set to true sends "football" as a search.
		menu.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search));
		((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("football", true);
		SearchResultsActivity items = follow(menu, SearchResultsActivity.class);
		waitFor(() -> names(items).equals(List.of("Game Football")));
		clickRow(items, 0);
		// The item row is checked by the intent it starts rather than by following it, since only
		// the extra with the item's cloud id matters here.
		Intent edit = shadowOf(items).getNextStartedActivity();
		assertEquals(EditItemActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("itm-football", edit.getStringExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID));
	}

	@Test
	public void searchMatchesJerseyNumbersAndItemModels() {
		MainMenu menu = startApp();
		// "12" matches nothing by name, so Alex Rivera being found shows the search also looks at
		// jersey numbers.
		SearchResultsActivity jersey = search(menu, "12");
		waitFor(() -> names(jersey).equals(List.of("Alex Rivera")));
		// Each search on the same menu starts its own results screen, so the second one is read
		// from model rather than jersey.
		SearchResultsActivity model = search(menu, "pro lace");
		waitFor(() -> names(model).equals(List.of("Game Football")));
	}

	@Test
	public void aPersonOfTypeOtherIsLabelledAndOpens() {
		MainMenu menu = startApp();
		SearchResultsActivity results = search(menu, "Hale");
		waitFor(() -> names(results).equals(List.of("Robin Hale")));
		RecyclerView list = results.findViewById(R.id.listview);
		// The row's type label reads "Other" for a person of that type, and the row still opens
		// the person's edit screen.
		assertEquals("Other", ((TextView) list.getChildAt(0).findViewById(R.id.type)).getText().toString());
		clickRow(results, 0);
		EditUserActivity person = follow(results, EditUserActivity.class);
		assertEquals("Robin Hale", person.getSupportActionBar().getTitle().toString());
	}
}
