// Stand-in for the AWS SDK's transfer observer: S3 can't be had here and the real SDK sends to
// outside servers. It passes the outcome of one local copy made by TransferUtility to its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Events reach the listener on the main looper: IN_PROGRESS, then either one progress report of
 * all bytes and COMPLETED, or FAILED and onError. A listener set after the copy has ended still
 * hears the whole outcome.
 */
public class TransferObserver {

	private final int mId;
	private TransferListener mListener;
	private boolean mFinished;
	private long mBytes;
	private Exception mError;

	TransferObserver(int id) {
		mId = id;
	}

	public void setTransferListener(TransferListener listener) {
		boolean finished;
		synchronized (this) {
			mListener = listener;
			finished = mFinished;
		}
		if (finished && listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					report(listener);
				}
			});
		}
	}

	/**
	 * Called on the main looper when the copy has ended; error is null on success.
	 */
	void finish(long bytes, Exception error) {
		TransferListener listener;
		synchronized (this) {
			mBytes = bytes;
			mError = error;
			mFinished = true;
			listener = mListener;
		}
		if (listener != null)
			report(listener);
	}

	private void report(TransferListener listener) {
		listener.onStateChanged(mId, TransferState.IN_PROGRESS);
		if (mError == null) {
			listener.onProgressChanged(mId, mBytes, mBytes);
			listener.onStateChanged(mId, TransferState.COMPLETED);
		} else {
			listener.onStateChanged(mId, TransferState.FAILED);
			listener.onError(mId, mError);
		}
	}
}
