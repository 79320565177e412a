// Stand-in for the AWS SDK's transfer listener: S3 can't be had here and the real SDK sends to
// outside servers; the local TransferUtility reports through this on the main looper.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

	void onStateChanged(int id, TransferState state);

	void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

	void onError(int id, Exception ex);
}
