// Stand-in for the Amplitude analytics SDK's client: the real SDK sends events to outside
// servers, which no run here may do. This keeps what it is given (settings, user properties and
// the last events) and sends nothing.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmplitudeClient {

	private static final int MAX_EVENTS = 100;

	private String mApiKey;
	private String mUserId;
	private final Map<String, String> mUserProperties = new LinkedHashMap<>();
	/** The last MAX_EVENTS events, oldest first, each {"event_type": name, "event_properties": {...}}. */
	private final List<JSONObject> mEvents = new ArrayList<>();

	AmplitudeClient() {
	}

	public synchronized AmplitudeClient initialize(Context context, String apiKey) {
		mApiKey = apiKey;
		return this;
	}

	public AmplitudeClient enableForegroundTracking(Application application) {
		return this;
	}

	public synchronized AmplitudeClient setUserId(String userId) {
		mUserId = userId;
		return this;
	}

	public synchronized AmplitudeClient identify(Identify identify) {
		if (identify != null)
			mUserProperties.putAll(identify.mProperties);
		return this;
	}

	public void logEvent(String eventType) {
		logEvent(eventType, null);
	}

	/**
	 * The properties are copied, so later changes to the caller's object are not seen here.
	 */
	public synchronized void logEvent(String eventType, JSONObject eventProperties) {
		JSONObject event = new JSONObject();
		try {
			event.put("event_type", eventType);
			if (eventProperties != null)
				event.put("event_properties", new JSONObject(eventProperties.toString()));
		} catch (JSONException e) {
			// A property that cannot be copied leaves the event without properties.
		}
		if (mEvents.size() >= MAX_EVENTS)
			mEvents.remove(0);
		mEvents.add(event);
	}
}
