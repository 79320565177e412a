/*
 * Covers OfflineSyncActivity as opened from the content intent of the ongoing offline
 * notification. Each test signs in, switches to offline mode with NetworkRequest.enterOfflineMode,
 * and saves notes so they are queued in preferences under pendingHttpRequestsIndex and
 * pendingHttpRequestN. It then syncs, syncs with the backend stopped, or exits offline mode.
 * assertOnlineWithNothingQueued checks that the offline flag, the notification and the queue keys
 * are all gone. notesOnServer opens a fresh SettingsActivity to read the notes the server returns.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.OfflineSyncActivity;
import com.telmevio.maroonnova.ui.activitys.SettingsActivity;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The offline notification's screen sends the changes queued offline, or drops them. */
public class OfflineSyncActivityTest extends AppTest {
	@Test
	public void syncSendsTheQueuedChangesAndLeavesOfflineMode() {
		MainMenu menu = startApp();
		NetworkRequest.enterOfflineMode(menu, true);
		saveNote(menu, "Pump the footballs");
		saveNote(menu, "Wash the jerseys");
		// Both saves must be queued before the sync screen opens, or its count would be lower.
		waitFor(() -> prefs().getInt("pendingHttpRequestsIndex", 0) == 2);

		OfflineSyncActivity sync = openFromNotification();
		assertEquals("2 pending actions.", text(sync, R.id.progressDesc));
		sync.findViewById(R.id.sync_button).performClick();
		waitFor(() -> text(sync, R.id.progressDesc).equals("All actions made successfully."));
		Toolbar toolbar = sync.findViewById(R.id.toolbar);
		// A successful sync returns the toolbar from the offline color to colorPrimary.
		assertEquals(app.getColor(R.color.colorPrimary), ((ColorDrawable) toolbar.getBackground()).getColor());

		assertOnlineWithNothingQueued();
		List<String> notes = notesOnServer();
		assertTrue(notes.contains("Pump the footballs"));
		assertTrue(notes.contains("Wash the jerseys"));
	}

	@Test
	public void aSyncThatCannotReachTheServerKeepsTheChanges() {
		MainMenu menu = startApp();
		NetworkRequest.enterOfflineMode(menu, true);
		saveNote(menu, "Pump the footballs");
		waitFor(() -> prefs().getInt("pendingHttpRequestsIndex", 0) == 1);
		// The backend is stopped only after the note is queued, so saving succeeds offline while
		// the sync fails.
		backend.stop();

		OfflineSyncActivity sync = openFromNotification();
		sync.findViewById(R.id.sync_button).performClick();
		// The failure is reported in a dialog tagged BasicMessageDialog.
		waitFor(() -> sync.getFragmentManager().findFragmentByTag("BasicMessageDialog") != null);

		assertEquals("1 pending actions.", text(sync, R.id.progressDesc));
		assertEquals("Start Sync", text(sync, R.id.sync_button));
		// After the failure, the count, the button label, offline mode, the queued request and the
		// notification all stay as they were.
		assertTrue(prefs().getBoolean("offlineModeEnabled", false));
		assertTrue(prefs().getString("pendingHttpRequest1", "").contains("Pump the footballs"));
		assertNotNull(offlineNotification());
	}

	@Test
	public void exitingOfflineModeDropsTheQueuedChanges() {
		MainMenu menu = startApp();
		NetworkRequest.enterOfflineMode(menu, true);
		saveNote(menu, "Never sent");
		waitFor(() -> prefs().getInt("pendingHttpRequestsIndex", 0) == 1);

		OfflineSyncActivity sync = openFromNotification();
		// Cancel asks for confirmation in a dialog tagged NetworkErrorDialog, and only its
		// positive button drops the queue.
		sync.findViewById(R.id.cancel_button).performClick();
		waitFor(() -> {
			DialogFragment f = (DialogFragment) sync.getFragmentManager().findFragmentByTag("NetworkErrorDialog");
			return f != null && f.getDialog() != null;
		});
		DialogFragment confirm = (DialogFragment) sync.getFragmentManager().findFragmentByTag("NetworkErrorDialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(sync::isFinishing);

		assertOnlineWithNothingQueued();
		// The dropped note never reached the server.
		assertFalse(notesOnServer().contains("Never sent"));
	}

	private void assertOnlineWithNothingQueued() {
		assertFalse(prefs().getBoolean("offlineModeEnabled", false));
		assertNull(offlineNotification());
		// contains checks that the queue keys were removed entirely, not just set to zero or empty
		// values.
		assertFalse(prefs().contains("pendingHttpRequestsIndex"));
		assertFalse(prefs().contains("pendingHttpRequest1"));
		assertFalse(prefs().contains("pendingHttpRequest2"));
	}

	private SharedPreferences prefs() {
		return Util.getSavePref(app);
	}

	private Notification offlineNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(657484);
	}

	/** Taps the ongoing offline notification. */
	private OfflineSyncActivity openFromNotification() {
		Notification notification = offlineNotification();
		assertNotNull(notification);
		return Robolectric.buildActivity(OfflineSyncActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}

	private static void saveNote(Activity activity, String text) {
		((TextView) activity.findViewById(R.id.note_input)).setText(text);
		activity.findViewById(R.id.top_save_button).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The notes the stand-in holds, as a freshly opened notepad lists them. */
	private List<String> notesOnServer() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		RecyclerView list = settings.findViewById(R.id.notes_list);
		// Waits until at least one note is listed, so a server holding no notes would never
		// satisfy this wait.
		waitFor(() -> list.getAdapter().getItemCount() > 0);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Holders are created and bound by hand for each position, as in NotepadTest, so the
			// result does not depend on layout.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			out.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
		}
		return out;
	}
}
