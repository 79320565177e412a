package com.telmevio.maroonnova;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.database.DbHelper;
import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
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
}
