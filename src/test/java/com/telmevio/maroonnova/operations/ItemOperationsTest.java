/*
 * Drives ItemOperations.fetchItem after sign-in and checks both outputs. One is the Item handed to
 * the GenericCallback, the other is the copy written into DOA, including its size id and its
 * subDataV2 config. For an id the backend does not know, only the error message arrives and no
 * item is handed on.
 */
package com.telmevio.maroonnova.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** The item refresh (EditItemActivity's fetchItem): Retrofit GET /api/item, cached in DOA. */
public class ItemOperationsTest extends AppTest {
	@Test
	public void fetchItemCachesTheItemAndHandsItOn() {
		signInOnly();
		DOA db = db();
		AtomicReference<Item> fetched = new AtomicReference<>();
		AtomicReference<String> error = new AtomicReference<>();
		// The DOA instance is passed in, so the item is cached in the same database the test reads
		// afterwards.
		new ItemOperations().fetchItem(app, db, "itm-helmet-07", callback(fetched, error));
		// Waiting on either reference lets a failure end the wait early instead of running into a
		// timeout.
		waitFor(() -> fetched.get() != null || error.get() != null);
		assertNull(error.get());
		assertEquals("2-Bar", fetched.get().getSubDataV2().getConfig().get(0).getValue());

		Item cached = db.getItemById("itm-helmet-07");
		assertEquals("Helmet #7", cached.getDisplayName());
		assertEquals("usr-alex", cached.getIssuedTo());
		assertEquals("hl", cached.getSubData().getSizeId());
		// The cached subDataV2 equals the one handed on, so caching keeps it exactly as fetched.
		assertEquals(fetched.get().getSubDataV2(), cached.getSubDataV2());
	}

	@Test
	public void fetchingAnUnknownItemFails() {
		signInOnly();
		AtomicReference<Item> fetched = new AtomicReference<>();
		AtomicReference<String> error = new AtomicReference<>();
		new ItemOperations().fetchItem(app, db(), "itm-missing", callback(fetched, error));
		waitFor(() -> error.get() != null);
		// An unknown id ends in a parse message rather than in an item or a status.
		assertEquals("Failed to parse items", error.get());
		assertNull(fetched.get());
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
