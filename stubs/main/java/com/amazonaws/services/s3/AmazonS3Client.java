// Stand-in for the AWS SDK's S3 client: S3 can't be had here and the real SDK sends to outside
// servers, so this keeps its settings and connects to nothing.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {

	private final CognitoCachingCredentialsProvider mCredentials;
	private Region mRegion;

	public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
		mCredentials = credentials;
	}

	@Override
	public void setRegion(Region region) {
		mRegion = region;
	}
}
