// Stand-in for the AWS SDK's transfer states: S3 can't be had here and the real SDK sends to
// outside servers; only the states the local TransferUtility reports are kept.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
	IN_PROGRESS,
	COMPLETED,
	FAILED
}
