/*
 * Drives the app from its launcher activity to MainMenu, printing each screen it reaches. It signs
 * in with the user and password system properties. start hands control from one activity to the
 * next with AppTest's waitFor, returnResult and follow, in the order the system would. If sign-in
 * leaves the login screen open, that screen is printed and saved instead of MainMenu. print walks
 * the decor view tree for visible text, and save renders the same tree to a PNG.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmevio.maroonnova.ui.activitys.LoginActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): the host's part only. Starts the launcher activity from the
 * manifest against the backend stand-in, signs in as -Duser / -Dpassword (the stand-in's coach by
 * default), follows the activities the app starts, and prints each screen it reaches; the last is
 * also written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTest {
	@Test
	public void start() throws IOException {
		System.out.println("Backend stand-in at " + backend.url());
		// The manifest must declare a launcher activity, but the activity built is always Main,
		// whatever the intent names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", launch);
		Activity main = Robolectric.buildActivity(Main.class, launch).setup().get();
		print(main);

		// Peeking leaves the for-result entry in place, so returnResult can still take it once
		// login has finished.
		Intent forLogin = shadowOf(main).peekNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin).setup().get();
		print(login);
		signIn(login, System.getProperty("user", "coach"), System.getProperty("password", "secret"));
		// Ends on success (login finishing) or when the progress view is hidden again, so a
		// rejected sign-in does not run into the 20 s timeout.
		waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
		if (!login.isFinishing()) {
			print(login);
			save(login);
			return;
		}
		returnResult(main, login);
		// Main finishes after handling the login result, and by then it has started MainMenu,
		// which follow builds.
		waitFor(main::isFinishing);
		MainMenu menu = follow(main, MainMenu.class);
		// A condition that holds at once makes one pass: the main looper is idled and started
		// services are run before the texts are read.
		waitFor(() -> true);
		print(menu);
		save(menu);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead, and a view with neither text nor hint prints
			// nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void save(Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view, and createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolved against the working directory, and each run overwrites it.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
