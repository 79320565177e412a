/*
 * Checks SyncService in two ways. The first is the full download startApp runs, read back through
 * DOA. The second is a targeted sync given user ids, item ids and a caller uid. For it, the test
 * seeds a bucket object, points the item's imageName at it with a direct save, and listens for
 * SyncService's local broadcast. It then waits until the broadcast has arrived and
 * ImageTransferService has downloaded the image.
 */
package com.telmevio.maroonnova.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.ImageTransferService;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class SyncServiceTest extends AppTest {
	/** Main's first sync runs SyncService for users, items and orders of every sport. */
	@Test
	public void firstSyncDownloadsUsersItemsAndOrders() {
		startApp();
		DOA db = db();
		assertEquals("Rivera", db.getUserById("usr-alex").getLastName());
		assertEquals("Brooks", db.getUserById("usr-taylor").getLastName());
		// Sub items are stored with their item: the first sub item's barcode proves they were
		// kept.
		assertEquals("HLM-101", db.getItemById("itm-practice-helmet").getSubItemList().get(0).getBarcode());
		assertEquals("Court Shoe", db.getItemById("itm-shoes").getDisplayName());
		assertEquals("Fall restock", db.getOrderById("ord-1001").getDisplayName());
	}

	/**
	 * A sync of given people and items (as after an issue) stores them, broadcasts each response
	 * under the caller's uid, and hands new image names to ImageTransferService.
	 */
	@Test
	public void syncOfGivenIdsBroadcastsAndFetchesNewImages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signInOnly();
		// The object is placed where the download looks after sign-in, under the account's
		// silo-demo segment.
		File bucketObject = new File(app.getFilesDir(), "s3/" + ImageTransferService.s3Bucket + "/silo-demo/helmet-07.jpg");
		bucketObject.getParentFile().mkdirs();
		Files.write(bucketObject.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
		// The direct save gives the item an imageName and imageDate, so the sync treats
		// helmet-07.jpg as a new image and passes it to ImageTransferService.
		HttpResponse saved = NetworkRequest.makeRequest(app, backend.url() + "/api/item", HttpRequest.METHOD_POST, "save",
				new JSONObject().put("items", new JSONArray().put(new JSONObject()
						.put("_cloudId", "itm-helmet-07").put("imageName", "helmet-07.jpg").put("imageDate", 1800000000000L))));
		assertEquals(200, saved.getStatus());

		AtomicReference<Intent> broadcast = new AtomicReference<>();
		// The receiver is registered before startSync so it cannot miss the broadcast.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast.set(intent);
			}
		}, new IntentFilter(SyncService.BROADCAST_EVENT));
		// 77 is the caller uid the broadcast echoes back. itm-missing checks that an unknown id is
		// not stored.
		SyncService.startSync(app, new String[]{"usr-alex"}, new String[]{"itm-helmet-07", "itm-missing"}, 77L);
		File image = ImageHelper.getImageFile(app, "helmet-07.jpg");
		// The broadcast and the image download finish independently, so the test waits for both.
		waitFor(() -> broadcast.get() != null && image.isFile());

		assertEquals(77L, broadcast.get().getLongExtra(SyncService.BROADCAST_UID, 0));
		String[] responses = broadcast.get().getStringArrayExtra(SyncService.BROADCAST_RESPONSE2);
		// Three ids give two responses, so there is not one response per id, and every response
		// still reports 200.
		assertEquals(2, responses.length);
		for (String response : responses) {
			assertEquals(200, new HttpResponse(response).getStatus());
		}
		DOA db = db();
		assertEquals("Rivera", db.getUserById("usr-alex").getLastName());
		assertEquals("helmet-07.jpg", db.getItemById("itm-helmet-07").getImageName());
		// The unknown id leaves no local item behind.
		assertNull(db.getItemById("itm-missing"));
		// The downloaded image holds exactly the bytes seeded in the bucket.
		assertArrayEquals(Files.readAllBytes(bucketObject.toPath()), Files.readAllBytes(image.toPath()));
	}

	private void signInOnly() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "coach", "secret");
		waitFor(login::isFinishing);
	}
}
