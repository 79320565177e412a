// Stand-in for the AWS SDK's region list: the real SDK sends to outside servers (S3 and Cognito
// can't be had here), so only the region the project names is kept.
package com.amazonaws.regions;

public enum Regions {
	US_EAST_1
}
