// Stand-in for the AWS SDK's Cognito credentials provider: Cognito can't be had here and the real
// SDK talks to outside servers, so this only keeps what it is given and fetches nothing.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

	private final Context mContext;
	private final String mIdentityPoolId;
	private final Regions mRegion;

	public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
		mContext = context;
		mIdentityPoolId = identityPoolId;
		mRegion = region;
	}
}
