/*
 * Opens the order list from the drawer and checks which of the current sport's orders it shows as
 * the toolbar spinner's status changes. The list loads asynchronously, so each expectation is
 * polled with waitFor until names reports exactly that list.
 */
package com.telmevio.maroonnova;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.fragments.OrderListFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The current sport's orders, by status. */
public class OrderListFragmentTest extends AppTest {

	/** The order names (display name or PO number) the list shows. */
	private List<String> names(RecyclerView list) {
		// RecyclerView only creates row views on layout, so it is measured and laid out at a fixed
		// 1000x10000 size, tall enough for every row to become a child before the rows are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 10000);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's second line carries the order's name, so the returned list follows the
			// rows' on-screen order.
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.line2)).getText().toString());
		}
		return names;
	}

	@Test
	public void ordersOfTheSportByStatus() {
		MainMenu menu = startApp();
		NavigationView nav = menu.findViewById(R.id.nav_view);
		menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_receive_order));
		// Selecting the drawer item swaps the content fragment later, so the list is looked up
		// only once an OrderListFragment holds the content area.
		waitFor(() -> menu.getFragmentManager().findFragmentById(R.id.main_menu_content) instanceof OrderListFragment);
		RecyclerView list = menu.findViewById(R.id.list);
		// All Orders, newest first; Winter shoes is Basketball's.
		waitFor(() -> names(list).equals(List.of("Fall restock", "Summer jerseys")));

		Spinner status = menu.getToolbarSpinner();
		status.setSelection(2); // Partially Received
		waitFor(() -> names(list).equals(List.of("Fall restock")));
		status.setSelection(3); // Received
		waitFor(() -> names(list).equals(List.of("Summer jerseys")));
		status.setSelection(1); // Ordered
		waitFor(() -> names(list).isEmpty());
	}
}
