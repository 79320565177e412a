package com.telmevio.maroonnova;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.database.DbHelper;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Runs the app as its host would: a fresh backend stand-in per test, Consts.hostAddress pointed at
 * it, started activities built by Robolectric, started IntentServices run, and the main looper
 * idled while background work finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendStub backend;
	protected Application app;

	@Before
	public void startBackend() {
		// As on a device: Retrofit hands its callbacks to the main thread only on "Dalvik", and
		// spinners report a selection at layout, not inside setSelection.
		System.setProperty("java.vm.name", "Dalvik");
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		backend = BackendStub.start();
		System.setProperty("maroonnova.host", backend.url());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() throws ReflectiveOperationException {
		backend.stop();
		System.clearProperty("maroonnova.host");
		// A new install per test: DbHelper keeps its one instance in a static field, which would
		// carry the last test's database into the next.
		Field instance = DbHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// FileProvider keeps the roots of the last test's install (its cache folder) the same way.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Idles the main looper and runs started IntentServices until done holds; fails after 20 s. */
	protected void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** AsyncTasks run their background part at once on the caller's thread; results still come through the main looper. */
	protected static void runBackgroundTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs each IntentService the app started, as the system would; other services are left. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> service = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(service)) {
					Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
							.create().handleIntent().destroy();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds and shows the next activity of class expected that from started, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull(expected.getSimpleName() + " not started", intent);
		} while (!expected.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the finished activity's result back to the activity that started it for a result. */
	protected void returnResult(Activity caller, Activity finished) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity done = shadowOf(finished);
		shadowOf(caller).receiveResult(started.intent, done.getResultCode(), done.getResultIntent());
	}

	/** Launches Main, signs in through LoginActivity and waits for the first sync to open MainMenu. */
	protected MainMenu startApp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowActivity.IntentForResult forLogin = shadowOf(main).peekNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
		signIn(login, "coach", "secret");
		waitFor(login::isFinishing);
		returnResult(main, login);
		waitFor(main::isFinishing);
		return follow(main, MainMenu.class);
	}

	protected void signIn(LoginActivity login, String username, String password) {
		((TextView) login.findViewById(R.id.account)).setText("demo");
		((TextView) login.findViewById(R.id.username)).setText(username);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	protected DOA db() {
		DOA db = new DOA(app);
		db.open();
		return db;
	}

	/** The first TextView under root whose text contains text, or null. */
	protected static TextView findText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row that shows text: its nearest ancestor that takes clicks. */
	protected static void clickRow(View list, String text) {
		View v = findText(list, text);
		assertNotNull(text + " not shown", v);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in's stock of the item's size, or -1. */
	protected static int sizeQty(JsonObject item, String sizeId) {
		for (JsonElement s : item.getAsJsonArray("sizes")) {
			if (s.getAsJsonObject().get("id").getAsString().equals(sizeId)) {
				return s.getAsJsonObject().get("qty").getAsInt();
			}
		}
		return -1;
	}

	/** DOA's stock of the item's size, or -1. */
	protected int localSizeQty(String itemId, String sizeId) {
		for (ItemSize s : db().getItemById(itemId).getSizeList()) {
			if (s.getId().equals(sizeId)) {
				return s.getMainQty();
			}
		}
		return -1;
	}

	/** The stand-in's sub-item of the item, or null. */
	protected static JsonObject subItem(JsonObject item, String subId) {
		for (JsonElement s : item.getAsJsonArray("subItems")) {
			if (s.getAsJsonObject().get("id").getAsString().equals(subId)) {
				return s.getAsJsonObject();
			}
		}
		return null;
	}
}
