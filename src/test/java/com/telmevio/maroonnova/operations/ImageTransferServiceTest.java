/*
 * Round-trips one photo through ImageTransferService. The upload copies the local file from
 * ImageHelper's image folder into a bucket folder under the app's files dir. After the local copy
 * is deleted, the download restores it byte for byte. Both transfers run asynchronously, so each
 * step waits for its file to appear.
 */
package com.telmevio.maroonnova.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.utils.ImageHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Item and person photos go to the bucket under the silo id and come back from it by name. */
public class ImageTransferServiceTest extends AppTest {
	@Test
	public void uploadThenDownloadGivesTheSamePhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] photo = "a cropped photo".getBytes(StandardCharsets.UTF_8);
		File local = ImageHelper.getImageFile(app, "itm-football-1.jpg");
		Files.write(local.toPath(), photo);

		ImageTransferService.startUploadService(app, "itm-football-1.jpg");
		// No sign-in runs here, so the silo segment of the bucket path is none. After sign-in it
		// is the account's silo id.
		File bucketObject = new File(app.getFilesDir(), "s3/" + ImageTransferService.s3Bucket + "/none/itm-football-1.jpg");
		waitFor(bucketObject::isFile);
		// Deleting the local copy proves that the file appearing later came from the bucket.
		assertTrue(local.delete());

		ImageTransferService.startDownloadService(app, "itm-football-1.jpg");
		waitFor(local::isFile);
		assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
	}
}
