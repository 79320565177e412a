// Stand-in for the AWS SDK's Region: the real SDK sends to outside servers (S3 and Cognito can't
// be had here); this just wraps one of Regions.
package com.amazonaws.regions;

public final class Region {

	private final Regions mRegions;

	private Region(Regions regions) {
		mRegions = regions;
	}

	public static Region getRegion(Regions regions) {
		return new Region(regions);
	}
}
