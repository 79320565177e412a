/*
 * Recolours the status bar and toolbar each time a subclassing activity starts, using the offline
 * palette when NetworkRequest reports offline mode and the primary palette otherwise. Because
 * onStart runs on every return to the foreground, a mode change made on another screen shows up
 * when the user comes back. The two static helpers take any Activity, so screens can call them
 * directly.
 */
package com.telmevio.maroonnova;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmevio.maroonnova.network.NetworkRequest;

public class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Network Offline Mode
		if(NetworkRequest.isOfflineMode(this)) {
			setupUIforOfflineMode(BaseActivity.this);
		} else {
			setupUIforNormalMode(BaseActivity.this);
		}
	}

	/**
	 * Leaves the toolbar unchanged when the layout has no view with id toolbar.
	 */
	public static void setupUIforOfflineMode(Activity activity) {
		Window window = activity.getWindow();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);

		if (window != null) {
			window.setStatusBarColor(
					activity.getResources().getColor(R.color.colorOfflineTitleDark));
		}

		if (toolbar != null) {
			toolbar.setBackgroundColor(
					activity.getResources().getColor(R.color.colorOfflineTitle));
		}


	}

	public static void setupUIforNormalMode(Activity activity) {
		Window window = activity.getWindow();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);

		if (window != null) {
			window.setStatusBarColor(
					activity.getResources().getColor(R.color.colorPrimaryDark));
		}

		if (toolbar != null) {
			toolbar.setBackgroundColor(
					activity.getResources().getColor(R.color.colorPrimary));
		}

	}
}
