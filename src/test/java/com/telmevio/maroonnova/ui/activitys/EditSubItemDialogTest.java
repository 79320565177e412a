/*
 * A Robolectric test that opens EditItemActivity straight from an intent, as MainMenu would,
 * switches to the serial items tab, taps a sub item issued to a person and presses Return in its
 * dialog. It then checks the server's sub item, the person's held inventory and the local copies,
 * and waits for the list to drop the holder's name.
 */
package com.telmevio.maroonnova.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.SubItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Returning a serialized sub-item from the item screen (EditItemActivity.EditSubItemDialog). */
public class EditSubItemDialogTest extends AppTest {

	@Test
	public void returnsASubItemFromItsHolder() {
		startApp();
		// as MainMenu opens an item from the item list
		Intent intent = new Intent(app, EditItemActivity.class)
				.putExtra(EditItemActivity.BUNDLE_ITEM_CLOUD_ID, "itm-practice-helmet")
				.putExtra("com.telmevio.marronnova.currentSport", "sp-fb");
		// setup() takes the screen through create, start and resume, so the tab can be switched
		// right away.
		EditItemActivity eia = Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
		((BottomNavigationView) eia.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.page_serial_items);
		waitFor(() -> findText(eia.findViewById(R.id.frame_layout), "HLM-101") != null);
		assertNotNull(findText(eia.findViewById(R.id.frame_layout), "Alex Rivera"));
		clickRow(eia.findViewById(R.id.frame_layout), "HLM-101");

		// The dialog is looked up through its fragment on each check, because the fragment and its
		// dialog appear only after the tap is handled.
		waitFor(() -> dialog(eia) != null && dialog(eia).isShowing());
		AlertDialog dialog = dialog(eia);
		TextView button = dialog.findViewById(R.id.issue_button);
		assertEquals("Return", button.getText().toString());
		assertEquals("Alex Rivera", ((TextView) dialog.findViewById(R.id.issued_textview)).getText().toString());
		button.performClick();

		// An empty "isu" marks the sub item as no longer issued; entry id 3 must then be gone from
		// the person's held list.
		waitFor(() -> "".equals(subItem(backend.item("itm-practice-helmet"), "sub-ph-1").get("isu").getAsString()));
		assertFalse(holds(backend.user("usr-alex"), 3));
		waitFor(() -> localSub("sub-ph-1").getIssuedTo().isEmpty());
		// the sync started for the return redraws the list without its holder
		waitFor(() -> findText(eia.findViewById(R.id.frame_layout), "Alex Rivera") == null);
		waitFor(() -> db().getUserById("usr-alex").getPrimaryInventoryList().stream().noneMatch(i -> i.getId() == 3));
	}

	private static boolean holds(JsonObject user, int invId) {
		for (JsonElement e : user.getAsJsonArray("invPrimary")) {
			if (e.getAsJsonObject().get("id").getAsInt() == invId) {
				return true;
			}
		}
		return false;
	}

	private SubItem localSub(String subId) {
		for (SubItem s : db().getItemById("itm-practice-helmet").getSubItemList()) {
			if (s.getId().equals(subId)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns null until a fragment with that tag exists.
	 */
	private static AlertDialog dialog(EditItemActivity eia) {
		DialogFragment f = (DialogFragment) eia.getSupportFragmentManager().findFragmentByTag("EditSubItemDialog");
		return f == null ? null : (AlertDialog) f.getDialog();
	}
}
