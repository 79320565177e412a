/*
 * Drives the roster's multi-select action mode in a running app and checks the email and SMS
 * intents it starts for the people picked. The test switches the main menu to the users page and
 * waits for rows to load. It picks people with a long-click and then plain clicks, and fires the
 * action mode's menu items. row() lays out the whole list on every call so that the rows it
 * searches are bound.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Email or text the people picked on the roster. */
public class MainMenuContactTest extends AppTest {
	@Test
	public void emailAndSmsGoToThePickedPeople() {
		MainMenu menu = startApp();
		NavigationView nav = menu.findViewById(R.id.nav_view);
		// Calls the activity's navigation handler directly, as a tap on the drawer item would.
		menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_users));
		((Spinner) menu.findViewById(R.id.toolbar_spinner)).setSelection(0); // All
		// Rows appear only after loading, so the test waits until both people clicked later are
		// bound.
		waitFor(() -> row(menu, "Casey") != null && row(menu, "Sam") != null);

		// The long-click starts the action mode with Alex picked, and the clicks that follow add
		// to that selection.
		row(menu, "Alex").performLongClick();
		row(menu, "Casey").performClick();
		row(menu, "Sam").performClick();
		menu.mActionMode.getMenu().performIdentifierAction(R.id.action_send_email, 0);

		Intent email = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		// Only two addresses go out because Sam has no email, and Sam is named in a toast instead.
		assertArrayEquals(new String[]{"alex@example.com", "coach@example.com"},
				email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("No email for Sam Patel", ShadowToast.getTextOfLatestToast());

		// Starts a new pick with Casey and adds Alex; the mode must be live before its SMS item is
		// fired.
		row(menu, "Casey").performLongClick();
		row(menu, "Alex").performClick();
		assertNotNull(menu.mActionMode);
		menu.mActionMode.getMenu().performIdentifierAction(R.id.action_send_sms, 0);

		Intent sms = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto URI carries a single number for this pick of two people.
		assertEquals("smsto:555-0100", sms.getDataString());
	}

	/** The roster row showing the person whose name starts with first, or null. */
	private static View row(MainMenu menu, String first) {
		RecyclerView list = menu.findViewById(R.id.list);
		// Measuring at a fixed 1000 by 20000 and then laying out makes the RecyclerView bind rows
		// even though no window sizes it.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 20000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// Matching the first name plus a space keeps a longer first name that starts the same
			// way from matching; the title is expected to read "First Last".
			if (((TextView) child.findViewById(R.id.title)).getText().toString().startsWith(first + " ")) {
				return child;
			}
		}
		return null;
	}
}
