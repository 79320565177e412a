// Stand-in for the Rollbar Android SDK: the real SDK sends reports to outside servers, which no
// run here may do. This keeps the last reports in memory and sends nothing.
package com.rollbar.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * instance() is null until init(Context) has run, as the project's Debug expects.
 */
public class Rollbar {

	private static final int MAX_ITEMS = 100;

	private static Rollbar sInstance;

	/** The last MAX_ITEMS reports, oldest first, as "LEVEL: message" or "LEVEL: message: exception". */
	private final List<String> mItems = new ArrayList<>();

	private Rollbar() {
	}

	/**
	 * Creates the shared instance on the first call; later calls return the same one.
	 */
	public static synchronized Rollbar init(Context context) {
		if (sInstance == null)
			sInstance = new Rollbar();
		return sInstance;
	}

	public static synchronized Rollbar instance() {
		return sInstance;
	}

	public void info(String message) {
		log("INFO", null, message);
	}

	public void warning(String message) {
		log("WARNING", null, message);
	}

	public void warning(Throwable error, String message) {
		log("WARNING", error, message);
	}

	public void error(String message) {
		log("ERROR", null, message);
	}

	public void error(Throwable error, String message) {
		log("ERROR", error, message);
	}

	public void critical(String message) {
		log("CRITICAL", null, message);
	}

	public void critical(Throwable error, String message) {
		log("CRITICAL", error, message);
	}

	private synchronized void log(String level, Throwable error, String message) {
		if (mItems.size() >= MAX_ITEMS)
			mItems.remove(0);
		mItems.add(level + ": " + message + (error != null ? ": " + error : ""));
	}
}
