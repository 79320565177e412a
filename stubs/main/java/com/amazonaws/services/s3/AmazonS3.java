// Stand-in for the AWS SDK's S3 client interface: S3 can't be had here and the real SDK sends to
// outside servers; TransferUtility stands in for the bucket with a local folder instead.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;

public interface AmazonS3 {

	void setRegion(Region region);
}
