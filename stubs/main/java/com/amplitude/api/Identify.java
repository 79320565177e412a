// Stand-in for the Amplitude analytics SDK's Identify: the real SDK sends to outside servers; this
// only collects the user properties set on it.
package com.amplitude.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Identify {

	/** Property name to value, in the order set; a value may be null. */
	final Map<String, String> mProperties = new LinkedHashMap<>();

	public Identify set(String property, String value) {
		mProperties.put(property, value);
		return this;
	}
}
