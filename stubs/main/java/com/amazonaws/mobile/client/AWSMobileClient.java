// Stand-in for the AWS SDK's mobile client: the real SDK sends to outside servers (S3 and Cognito
// can't be had here); this only hands out an empty configuration.
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {

	private static final AWSMobileClient INSTANCE = new AWSMobileClient();

	private final AWSConfiguration mConfiguration = new AWSConfiguration();

	private AWSMobileClient() {
	}

	public static AWSMobileClient getInstance() {
		return INSTANCE;
	}

	public AWSConfiguration getConfiguration() {
		return mConfiguration;
	}
}
