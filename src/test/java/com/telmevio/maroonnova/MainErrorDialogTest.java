/*
 * Starts Main a second time after startApp, pointing the maroonnova.host system property at a
 * closed loopback port or at a specially seeded backend, and checks how the app reacts when its
 * start-up sync fails. errorDialog waits until AsyncTask's thread pool has no running or queued
 * task and the NetworkErrorDialog fragment has built its dialog, then returns that dialog. click
 * presses one of the dialog's buttons and waits for the dialog to close. The tests then inspect
 * preferences, the notification manager, started activities and the database to check each
 * button's outcome and each error code's outcome.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.OfflineSyncActivity;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendStub;

/** Main's start-up sync failing: the error dialog's three buttons and the error codes it reacts to. */
public class MainErrorDialogTest extends AppTest {
	/** With the server out of reach, "Offline Mode" goes on offline. */
	@Test
	public void offlineModeButtonEntersOfflineModeAndQueuesChanges() throws Exception {
		// The isLoggedIn assertions in these tests show that Main is rebuilt over the session that
		// startApp leaves in place.
		startApp();
		// The flag is set before Main is built, so the error dialog offers the neutral "Offline
		// Mode" button.
		Util.getSavePref(app).edit().putBoolean("offlineModeEnabledAllowed", true).apply();
		// With the host pointing at a port where nothing listens, the start-up requests fail and
		// the error dialog appears.
		System.setProperty("maroonnova.host", closedPort());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(errorDialog(main), DialogInterface.BUTTON_NEUTRAL);

		MainMenu menu = follow(main, MainMenu.class);
		assertTrue(main.isFinishing());
		assertTrue(Util.getSavePref(app).getBoolean("offlineModeEnabled", false));
		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		assertEquals(app.getColor(R.color.colorOfflineTitle), ((ColorDrawable) toolbar.getBackground()).getColor());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(657484);
		assertNotNull(notification);
		// The bitwise AND is non-zero only when FLAG_ONGOING_EVENT is set, which means the
		// notification stays until the app removes it.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(OfflineSyncActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		((TextView) menu.findViewById(R.id.note_input)).setText("Tape the goal posts");
		menu.findViewById(R.id.top_save_button).performClick();
		waitFor(() -> "Offline Note Saved".equals(ShadowToast.getTextOfLatestToast()));
		// One saved note gives an index of 1, and that request is stored under the key
		// pendingHttpRequest1.
		assertEquals(1, Util.getSavePref(app).getInt("pendingHttpRequestsIndex", 0));
		// The queued request is rebuilt from its stored string to check its URL, action and
		// content.
		HttpRequest queued = new HttpRequest(Util.getSavePref(app).getString("pendingHttpRequest1", null));
		assertTrue(queued.getUrl().endsWith("/api/note"));
		assertEquals("save", queued.getAction());
		assertEquals("Tape the goal posts", queued.getRequestData().getString("content"));
	}

	@Test
	public void tryAgainSyncsOnceTheServerAnswers() throws IOException {
		startApp();
		System.setProperty("maroonnova.host", closedPort());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = errorDialog(main);

		// The host is switched after the failure but before the click, so "Try Again" reaches the
		// working backend.
		System.setProperty("maroonnova.host", backend.url());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor(main::isFinishing);
		follow(main, MainMenu.class);
		assertFalse(Util.getSavePref(app).getBoolean("offlineModeEnabled", false));
	}

	/** Without offline mode allowed the dialog has no "Offline Mode"; "Close" ends the app. */
	@Test
	public void closeFinishesAndOfflineModeIsOfferedOnlyWhenAllowed() throws IOException {
		startApp();
		System.setProperty("maroonnova.host", closedPort());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = errorDialog(main);
		// assertNotEquals allows either GONE or INVISIBLE for the missing "Offline Mode" button.
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(mainMenuStarted());
		// "Close" ends the activity but keeps the session.
		assertTrue(Util.isLoggedIn(app));
	}

	/** errorCode 201/202: the server no longer takes the session, so the app logs out. */
	@Test
	public void aRejectedSessionLogsOut() {
		startApp();
		// Only the saved token is replaced; every other part of the session from startApp stays as
		// it was.
		Util.getSavePref(app).edit().putString("auToken", "expired").apply();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(main::isFinishing);

		assertFalse(Util.isLoggedIn(app));
		// Logging out also empties the sports table, so it removes more than the preferences.
		assertTrue(db().getAllSports().isEmpty());
		assertFalse(mainMenuStarted());
	}

	/** errorCode 140: a server that no longer takes this app version asks for an update and stops. */
	@Test
	public void anUnsupportedVersionAsksForAnUpdate() {
		startApp();
		// A second backend built from another seed file; it is stopped in finally so a failed
		// assertion does not leave it running.
		BackendStub newer = BackendStub.start("backend/seed-min-version.json");
		try {
			System.setProperty("maroonnova.host", newer.url());
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			waitFor(() -> main.getFragmentManager().findFragmentByTag("UpdateDialog") != null);
			// Main stays open and shows no network error dialog, so error 140 takes a path of its
			// own.
			assertFalse(main.isFinishing());
			assertNull(main.getFragmentManager().findFragmentByTag("NetworkErrorDialog"));
			assertFalse(mainMenuStarted());
			assertTrue(Util.isLoggedIn(app));
		} finally {
			newer.stop();
		}
	}

	/** The error dialog, once every start-up download has reported back. */
	private AlertDialog errorDialog(Main main) {
		// The cast relies on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor; both the
		// active count and the queue must be zero, since checking the queue alone would pass while
		// a task still runs.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		waitFor(() -> {
			DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag("NetworkErrorDialog");
			// The fragment can be found before its dialog exists, so both must be non-null.
			return f != null && f.getDialog() != null;
		});
		return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("NetworkErrorDialog")).getDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	private boolean mainMenuStarted() {
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so this check consumes the queue;
		// every intent must name a component, or getClassName throws.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (MainMenu.class.getName().equals(intent.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** A 127.0.0.1 address nothing listens on. */
	private static String closedPort() throws IOException {
		// Port 0 lets the system pick a free port; try-with-resources closes the socket before the
		// address is returned, so nothing listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}
}
