// Stand-in for the image-cropper library's CropImage helper: the library is not served here, so
// this small replacement picks an image or takes a photo through the system chooser and crops it
// in CropImageActivity.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public final class CropImage {

	public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 7401;
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7402;

	static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
	static final String EXTRA_OUTPUT = "com.theartofdev.edmodo.cropper.OUTPUT";
	static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
	static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
	static final String EXTRA_WIDTH = "com.theartofdev.edmodo.cropper.WIDTH";
	static final String EXTRA_HEIGHT = "com.theartofdev.edmodo.cropper.HEIGHT";
	static final String EXTRA_SIZE_OPTION = "com.theartofdev.edmodo.cropper.SIZE_OPTION";
	static final String EXTRA_BUTTON_TITLE = "com.theartofdev.edmodo.cropper.BUTTON_TITLE";
	static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";

	private CropImage() {
	}

	/**
	 * Opens the system chooser for any image or the camera, which writes its photo to
	 * getCaptureUri; the result comes back to the activity with PICK_IMAGE_CHOOSER_REQUEST_CODE.
	 */
	public static void startPickImageActivity(Activity activity) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureUri(activity));
		capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Intent chooser = Intent.createChooser(pick, "Select an image");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
		activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
	}

	/**
	 * The picked image, or the camera's photo when the result carries no picked image.
	 */
	public static Uri getPickImageResultUri(Context context, Intent data) {
		Uri picked = data != null ? data.getData() : null;
		return picked != null ? picked : getCaptureUri(context);
	}

	/** Where the camera writes its photo: one file in the cache, shared through FileProvider. */
	private static Uri getCaptureUri(Context context) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".cropper",
				new File(context.getCacheDir(), "capture.jpg"));
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * Reads the crop activity's result; null when there is no result intent (for example on back).
	 */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null)
			return null;
		return new ActivityResult((Exception) data.getSerializableExtra(EXTRA_ERROR));
	}

	/**
	 * Collects the crop options and starts CropImageActivity for CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	public static final class ActivityBuilder {
		private final Intent mIntent = new Intent();

		private ActivityBuilder(Uri source) {
			mIntent.putExtra(EXTRA_SOURCE, source);
		}

		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			mIntent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
			mIntent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
			return this;
		}

		public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
			mIntent.putExtra(EXTRA_WIDTH, width);
			mIntent.putExtra(EXTRA_HEIGHT, height);
			mIntent.putExtra(EXTRA_SIZE_OPTION, options != null ? options.name() : null);
			return this;
		}

		public ActivityBuilder setOutputUri(Uri outputUri) {
			mIntent.putExtra(EXTRA_OUTPUT, outputUri);
			return this;
		}

		public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
			mIntent.putExtra(EXTRA_BUTTON_TITLE, title);
			return this;
		}

		public void start(Activity activity) {
			Intent intent = new Intent(mIntent);
			intent.setClass(activity, CropImageActivity.class);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * The outcome of a crop: getError() is null on success, else the exception that stopped it.
	 */
	public static final class ActivityResult {
		private final Exception mError;

		ActivityResult(Exception error) {
			mError = error;
		}

		public Exception getError() {
			return mError;
		}
	}
}
