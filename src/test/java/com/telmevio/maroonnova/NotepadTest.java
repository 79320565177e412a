/*
 * Checks the notepad, which MainMenu and SettingsActivity both show. The notes list loads from the
 * server, a new note goes to the top of the list and is saved to the server, and a retry button
 * appears when loading fails and disappears after a successful retry. The notes helper reads
 * titles by creating and binding a view holder for each adapter position itself, so it does not
 * need a layout pass, and returns them top first.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotepadTest extends AppTest {
	@Test
	public void notesAreListedAndANewNoteIsSavedToTheServer() {
		MainMenu menu = startApp();
		waitFor(() -> notes(menu).size() == 2);
		assertEquals(Arrays.asList("Order new chin straps before playoffs", "Inventory count on Friday"), notes(menu));

		((TextView) menu.findViewById(R.id.note_input)).setText("Check mouth guards");
		menu.findViewById(R.id.top_save_button).performClick();
		// Checked before the toast wait, so the new note must be at the top as soon as save is
		// clicked, before the server confirms it.
		assertEquals("Check mouth guards", notes(menu).get(0));
		waitFor(() -> "Note Saved".equals(ShadowToast.getTextOfLatestToast()));

		NavigationView nav = menu.findViewById(R.id.nav_view);
		menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
		SettingsActivity settings = follow(menu, SettingsActivity.class);
		// SettingsActivity loads the notes afresh, and three entries there show that the server
		// kept the new note.
		waitFor(() -> notes(settings).size() == 3);
		assertTrue(notes(settings).contains("Check mouth guards"));
	}

	/** Notes that can't be fetched offer a retry, which lists them once the server answers. */
	@Test
	public void retryFetchesTheNotesAfterAFailure() throws IOException {
		startApp();
		// The working host is saved so it can be restored before the retry.
		String host = backend.url();
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket closes at the end of the try block, leaving a port where nothing listens
			// for the fetch to fail against.
			System.setProperty("maroonnova.host", "http://127.0.0.1:" + closed.getLocalPort());
		}
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitFor(() -> settings.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
		assertTrue(notes(settings).isEmpty());

		System.setProperty("maroonnova.host", host);
		settings.findViewById(R.id.retry_button).performClick();
		waitFor(() -> notes(settings).size() == 2);
		// A successful retry hides the retry button again.
		assertNotEquals(View.VISIBLE, settings.findViewById(R.id.retry_button).getVisibility());
	}

	/** The contents the notepad's list shows, top first. */
	private static List<String> notes(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.notes_list);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each position gets its own holder, created and bound by hand, so every item is read
			// whether or not it would fit on screen.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			out.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
		}
		return out;
	}
}
