/*
 * Checks the settings screen's offline-mode button, whose text shows the saved permission and
 * which asks for confirmation in a dialog tagged "ConfirmDialog". Answering yes stores the
 * permission and reserves item ids in the saved preferences, and answering no clears it. The
 * answer helper waits for the dialog, clicks the chosen button and then waits for the dialog to
 * go, so the checks that follow see the state after the answer.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.SettingsActivity;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;

public class SettingsActivityTest extends AppTest {
	@Test
	public void allowingOfflineModeReservesItemIds() {
		MainMenu menu = startApp();
		NavigationView nav = menu.findViewById(R.id.nav_view);
		menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
		SettingsActivity settings = follow(menu, SettingsActivity.class);
		TextView button = settings.findViewById(R.id.offline_mode_enable_button);
		// On a fresh install the saved preference is unset, so the button starts as Disabled.
		assertEquals("Offline Mode (Disabled)", button.getText().toString());

		button.performClick();
		answer(settings, DialogInterface.BUTTON_POSITIVE);

		assertEquals("Offline Mode (Allowed)", button.getText().toString());
		assertTrue(Util.getSavePref(app).getBoolean("offlineModeEnabledAllowed", false));
		// The reserved ids arrive after the dialog closes, so the test polls until the preference
		// holds them.
		waitFor(() -> Util.getSavePref(app).getString("reservedItemIds", null) != null);
		List<String> ids = Util.stringToCommaList(Util.getSavePref(app).getString("reservedItemIds", null));
		// Twenty-five ids that still number twenty-five in a HashSet means every reserved id is
		// distinct.
		assertEquals(25, ids.size());
		assertEquals(25, new HashSet<>(ids).size());
	}

	@Test
	public void answeringNoWithdrawsThePermission() {
		// The preference is stored before the activity is built, so the button reads Allowed when
		// the screen is set up.
		Util.getSavePref(app).edit().putBoolean("offlineModeEnabledAllowed", true).apply();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView button = settings.findViewById(R.id.offline_mode_enable_button);
		assertEquals("Offline Mode (Allowed)", button.getText().toString());

		button.performClick();
		answer(settings, DialogInterface.BUTTON_NEGATIVE);

		assertEquals("Offline Mode (Disabled)", button.getText().toString());
		assertFalse(Util.getSavePref(app).getBoolean("offlineModeEnabledAllowed", true));
	}

	private void answer(SettingsActivity settings, int which) {
		waitFor(() -> settings.getFragmentManager().findFragmentByTag("ConfirmDialog") != null);
		DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ConfirmDialog");
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
		// Waiting until the dialog fragment is no longer added makes sure the button's handler has
		// run and the dialog has closed.
		waitFor(() -> !dialog.isAdded());
	}
}
