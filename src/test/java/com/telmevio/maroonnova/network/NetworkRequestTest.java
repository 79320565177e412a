/*
 * Exercises NetworkRequest and Notepad against a local JDK HttpServer and the shared backend. It
 * checks how non-JSON and error bodies become an HttpResponse status and errorCode. It checks how
 * offline mode keeps cacheable requests in SharedPreferences and answers them with 605. It checks
 * how Notepad's Retrofit download reports either a result or a message through a GenericCallback.
 * Most tests first sign in through LoginActivity, because without that session the backend answers
 * 403 with INVALID_TOKEN. The callback and notes helpers turn asynchronous callbacks into
 * AtomicReference values the test can wait on and assert.
 */
package com.telmevio.maroonnova.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.model.Note;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkRequestTest extends AppTest {
	/** A reply that is not a JSON object is 604 whatever its HTTP code, with the body kept. */
	@Test
	public void nonJsonReplyIs604() throws Exception {
		// Port 0 lets the OS choose a free port, read back below through getAddress. Binding to
		// the loopback address keeps the server local, and the second 0 asks for the default
		// backlog.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// /down answers 502 and every other path answers 200, both with the same HTML body, so
			// the test shows that the 604 result does not depend on the HTTP code.
			int code = exchange.getRequestURI().getPath().equals("/down") ? 502 : 200;
			byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
			// Giving the exact body length sends a fixed-length response, so the client sees the
			// whole body.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// This call sends an empty JSON object and the /down call sends null, so both kinds of
			// request data are covered.
			HttpResponse ok = NetworkRequest.makeRequest(app, url + "/api/sport", 0, "get", new JSONObject());
			assertEquals(604, ok.getStatus());
			assertEquals("<html>maintenance</html>", ok.getBody());
			assertEquals(604, NetworkRequest.makeRequest(app, url + "/down", 0, "get", null).getStatus());
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges, even when an
			// assertion above failed.
			server.stop(0);
		}
	}

	/** An error reply keeps its HTTP status and carries the errorCode Main and the screens act on. */
	@Test
	public void errorBodyGivesItsErrorCode() throws Exception {
		// No sign-in has happened yet, so the request carries no valid session and comes back 403.
		HttpResponse noSession = NetworkRequest.makeRequest(app, backend.url() + "/api/sport", 0, "get",
				new JSONObject().put("sportId", "all"));
		assertEquals(403, noSession.getStatus());
		assertEquals(HttpResponse.ErrCode.INVALID_TOKEN, noSession.getErrorCode());

		// Signing in first means the next failure can only come from the parameter, not from the
		// token.
		signInOnly();
		// A count of 0 is refused as an invalid parameter with 400.
		HttpResponse badCount = NetworkRequest.makeRequest(app, backend.url() + "/api/item", 0, "getItemIds",
				new JSONObject().put("count", 0));
		assertEquals(400, badCount.getStatus());
		assertEquals(HttpResponse.ErrCode.INVALID_PARAM, badCount.getErrorCode());
	}

	/**
	 * Offline, cacheable requests are kept in order under pendingHttpRequest1..n and answered
	 * 605, others still go out; a kept request sent again (as the offline sync does) goes out.
	 */
	@Test
	public void offlineQueuesCacheableRequestsInOrder() throws Exception {
		signInOnly();
		// commit writes the flag synchronously, so the very next request already sees offline
		// mode.
		Util.getSavePref(app).edit().putBoolean(Consts.offlineModeEnabled, true).commit();

		// Both note saves are marked cacheable, so offline they are stored instead of sent, and
		// each is answered 605.
		assertEquals(605, NetworkRequest.makeRequest(app, noteSave("first")).getStatus());
		assertEquals(605, NetworkRequest.makeRequest(app, noteSave("second")).getStatus());
		// A request that is not marked cacheable still reaches the backend while offline and gets
		// 200.
		assertEquals(200, NetworkRequest.makeRequest(app, backend.url() + "/api/sport", 0, "get",
				new JSONObject().put("sportId", "all")).getStatus());

		SharedPreferences prefs = Util.getSavePref(app);
		// The index counts the kept requests: two saves leave it at 2, stored under the
		// pendingHttpRequest key with suffixes 1 and 2.
		assertEquals(2, prefs.getInt(Consts.pendingHttpRequestsIndex, 0));
		List<String> sent = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			// Each kept entry is a serialized request string, which the HttpRequest string
			// constructor rebuilds.
			HttpRequest kept = new HttpRequest(prefs.getString(Consts.pendingHttpRequest + i, null));
			sent.add(kept.getRequestData().getString("content"));
			// A rebuilt request goes out and returns 200 even though offline mode is still on,
			// which is what the offline sync relies on when it replays the queue.
			assertEquals(200, NetworkRequest.makeRequest(app, kept).getStatus());
		}
		assertEquals(List.of("first", "second"), sent);
		List<String> notes = new ArrayList<>();
		for (Note note : notes()) {
			notes.add(note.getContent());
		}
		// containsAll is used instead of equality because the account already holds notes before
		// the test.
		assertEquals(true, notes.containsAll(List.of("first", "second")));
	}

	/** Notepad's Retrofit call: BaseCallback hands on the payload, or a message on failure. */
	@Test
	public void retrofitCallsEndInSuccessOrFailure() {
		signInOnly();
		// Right after sign-in the account has exactly two notes.
		assertEquals(2, notes().size());

		// The real token is kept so it can be restored once the expired-token case is done.
		String token = Util.getSavePref(app).getString(Consts.auToken, null);
		// An invalid token makes the backend refuse the download with 403, which reaches onError
		// as the message asserted below.
		Util.getSavePref(app).edit().putString(Consts.auToken, "expired").commit();
		AtomicReference<String> error = new AtomicReference<>();
		Notepad.downloadNotes(app, callback(new AtomicReference<>(), error));
		waitFor(() -> error.get() != null);
		assertEquals("Request failed with status 403", error.get());

		Util.getSavePref(app).edit().putString(Consts.auToken, token).commit();
		// With the token restored, the host property points at port 1 on loopback, where the
		// connection is expected to fail without any HTTP status. Only the arrival of some error
		// message is checked.
		System.setProperty("maroonnova.host", "http://127.0.0.1:1");
		// The error is cleared so the wait below sees the new failure, not the previous one.
		error.set(null);
		Notepad.downloadNotes(app, callback(new AtomicReference<>(), error));
		waitFor(() -> error.get() != null);
	}

	/**
	 * Downloads the notes and blocks until either callback fires. It returns the list, or fails
	 * with the error text.
	 */
	private List<Note> notes() {
		AtomicReference<List<Note>> notes = new AtomicReference<>();
		AtomicReference<String> error = new AtomicReference<>();
		Notepad.downloadNotes(app, callback(notes, error));
		waitFor(() -> notes.get() != null || error.get() != null);
		// assertNotNull(message, object) uses the error text as the failure message when no notes
		// arrived.
		assertNotNull(error.get(), notes.get());
		return notes.get();
	}

	/**
	 * Writes each GenericCallback outcome into its own AtomicReference, so a value set on a
	 * callback thread is visible to the polling test thread.
	 */
	private static <T> GenericCallback<T> callback(AtomicReference<T> data, AtomicReference<String> error) {
		return new GenericCallback<T>() {
			@Override
			public void onSuccess(T result) {
				data.set(result);
			}

			@Override
			public void onError(String message) {
				error.set(message);
			}
		};
	}

	/** The note save Notepad sends. */
	private HttpRequest noteSave(String content) throws Exception {
		HttpRequest request = new HttpRequest();
		request.setUrl(backend.url() + "/api/note");
		request.setMethod(HttpRequest.METHOD_POST);
		request.setAction("save");
		request.setRequestData(new JSONObject().put("content", content));
		// Marking the request cacheable is what lets offline mode keep it instead of sending it.
		request.setCacheable(true);
		return request;
	}

	/**
	 * Signs in through the real login screen and waits until LoginActivity finishes, so the
	 * session token is stored before the caller makes requests.
	 */
	private void signInOnly() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "coach", "secret");
		waitFor(login::isFinishing);
	}
}
