// Stand-in for the AWS SDK's S3 transfer utility: S3 can't be had here and the real SDK sends to
// outside servers. A local folder stands for the buckets: the system property maroonnova.s3.dir
// when set, else <files dir>/s3; an object is the file <folder>/<bucket>/<key>.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * upload and download return at once; the copy runs later on the main looper, like the real
 * transfers, whose events arrive there.
 */
public class TransferUtility {

	private static final String FOLDER_PROPERTY = "maroonnova.s3.dir";

	private static final AtomicInteger sNextId = new AtomicInteger(1);

	private final Context mContext;

	private TransferUtility(Context context) {
		mContext = context;
	}

	public static Builder builder() {
		return new Builder();
	}

	public TransferObserver upload(String bucket, String key, File file) {
		return transfer(file, objectFile(bucket, key));
	}

	public TransferObserver download(String bucket, String key, File file) {
		return transfer(objectFile(bucket, key), file);
	}

	private File objectFile(String bucket, String key) {
		String folder = System.getProperty(FOLDER_PROPERTY);
		File root = folder != null ? new File(folder) : new File(mContext.getFilesDir(), "s3");
		return new File(new File(root, bucket), key);
	}

	private TransferObserver transfer(final File from, final File to) {
		final TransferObserver observer = new TransferObserver(sNextId.getAndIncrement());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					observer.finish(copy(from, to), null);
				} catch (IOException e) {
					observer.finish(0, e);
				}
			}
		});
		return observer;
	}

	/**
	 * Copies through a temporary file beside the target, so a failed copy leaves no partial file.
	 */
	private static long copy(File from, File to) throws IOException {
		if (!from.isFile())
			throw new FileNotFoundException("No such file: " + from);
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to create " + parent);
		File tmp = new File(parent, to.getName() + ".part");
		long bytes = 0;
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(tmp)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				bytes += n;
			}
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}
		if (!tmp.renameTo(to)) {
			to.delete();
			if (!tmp.renameTo(to)) {
				tmp.delete();
				throw new IOException("Unable to write " + to);
			}
		}
		return bytes;
	}

	public static class Builder {
		private Context mContext;

		private Builder() {
		}

		public Builder context(Context context) {
			mContext = context;
			return this;
		}

		public Builder awsConfiguration(AWSConfiguration configuration) {
			return this;
		}

		public Builder s3Client(AmazonS3 s3Client) {
			return this;
		}

		public TransferUtility build() {
			return new TransferUtility(mContext);
		}
	}
}
