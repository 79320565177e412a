/*
 * Drives UserOperations.fetchUser after sign-in, first for a known person and then for an unknown
 * one. It checks the User handed to the callback and the copy stored in DOA, including its primary
 * inventory list. For an id the backend lacks, it checks the message given instead.
 */
package com.telmevio.maroonnova.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** A person's refresh: Retrofit GET /api/user, cached in DOA. */
public class UserOperationsTest extends AppTest {
	@Test
	public void fetchUserCachesThePersonAndHandsThemOn() {
		signInOnly();
		DOA db = db();
		AtomicReference<User> fetched = new AtomicReference<>();
		AtomicReference<String> error = new AtomicReference<>();
		new UserOperations().fetchUser(app, db, "usr-alex", callback(fetched, error));
		waitFor(() -> fetched.get() != null || error.get() != null);
		assertNull(error.get());
		assertEquals("Rivera", fetched.get().getLastName());

		User cached = db.getUserById("usr-alex");
		assertEquals("Alex", cached.getFirstName());
		// The cached person comes back with three primary inventory entries.
		assertEquals(3, cached.getPrimaryInventoryList().size());

		// fetched still holds the earlier user, so only error is cleared, and the wait below keys
		// on it alone.
		error.set(null);
		new UserOperations().fetchUser(app, db, "usr-missing", callback(fetched, error));
		waitFor(() -> error.get() != null);
		assertEquals("Failed to parse users", error.get());
	}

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

	private void signInOnly() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "coach", "secret");
		waitFor(login::isFinishing);
	}
}
