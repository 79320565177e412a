// Stand-in for the Amplitude analytics SDK's entry point: the real SDK sends events to outside
// servers, which no run here may do. It hands out one AmplitudeClient that keeps events locally.
package com.amplitude.api;

public class Amplitude {

	private static final AmplitudeClient INSTANCE = new AmplitudeClient();

	private Amplitude() {
	}

	public static AmplitudeClient getInstance() {
		return INSTANCE;
	}
}
