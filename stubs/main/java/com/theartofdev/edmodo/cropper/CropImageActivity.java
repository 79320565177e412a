// Stand-in for the image-cropper library's crop screen: the library is not served here, so this
// small activity shows the centred crop of the picked image and, on its button, scales it and
// writes it as JPEG to the requested output Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Returns RESULT_OK with the output Uri as data on success. A failure returns RESULT_FIRST_USER
 * with the exception in the extra CropImage.getActivityResult reads; back returns RESULT_CANCELED
 * with no data.
 */
public class CropImageActivity extends Activity {

	private static final int RESULT_CROP_ERROR = RESULT_FIRST_USER;
	/** The picked image is decoded at most about this large on its longer side. */
	private static final int MAX_DECODE_SIDE = 2048;
	private static final int JPEG_QUALITY = 90;

	private Bitmap mCropped;
	private Uri mOutput;
	private int mRequestedWidth;
	private int mRequestedHeight;
	private String mSizeOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
		mOutput = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
		mRequestedWidth = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0);
		mRequestedHeight = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
		mSizeOption = intent.getStringExtra(CropImage.EXTRA_SIZE_OPTION);
		int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
		int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
		CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_BUTTON_TITLE);

		try {
			mCropped = cropCentered(decode(source), aspectX, aspectY);
		} catch (Exception e) {
			finishWithError(e);
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(mCropped);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		Button save = new Button(this);
		save.setText(title != null ? title : "Crop");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
		layout.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private void saveCrop() {
		try {
			Bitmap result = mCropped;
			if (CropImageView.RequestSizeOptions.RESIZE_FIT.name().equals(mSizeOption))
				result = scaleToFit(result, mRequestedWidth, mRequestedHeight);
			Uri output = mOutput != null ? mOutput : Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
			OutputStream out = openOutput(output);
			try {
				if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out))
					throw new IOException("Unable to write the cropped image to " + output);
			} finally {
				out.close();
			}
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			finishWithError(e);
			return;
		}
		finish();
	}

	private void finishWithError(Exception e) {
		setResult(RESULT_CROP_ERROR, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
		finish();
	}

	/**
	 * Decodes the image, sampled down when it is much larger than needed, and turns it upright
	 * when its EXIF data says it was taken rotated.
	 */
	private Bitmap decode(Uri source) throws IOException {
		if (source == null)
			throw new FileNotFoundException("No image to crop");

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = openInput(source);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_DECODE_SIDE)
			options.inSampleSize *= 2;

		Bitmap bitmap;
		in = openInput(source);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null)
			throw new IOException("Unable to decode the image " + source);

		int degrees = 0;
		try {
			in = openInput(source);
			try {
				int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
					degrees = 90;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
					degrees = 180;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					degrees = 270;
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			// No readable EXIF data: the image is used as it is.
		}
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The largest centred part of the image with the given aspect ratio; the whole image when
	 * no ratio is given.
	 */
	private static Bitmap cropCentered(Bitmap bitmap, int aspectX, int aspectY) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (aspectX <= 0 || aspectY <= 0)
			return bitmap;
		int cropWidth = width;
		int cropHeight = height;
		if ((long) width * aspectY > (long) height * aspectX)
			cropWidth = (int) Math.max(1, (long) height * aspectX / aspectY);
		else
			cropHeight = (int) Math.max(1, (long) width * aspectY / aspectX);
		if (cropWidth == width && cropHeight == height)
			return bitmap;
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
	}

	/**
	 * Scales down, keeping the aspect ratio, so the image fits inside width x height; an image
	 * that already fits is kept as it is.
	 */
	private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		if (width <= 0 || height <= 0 || (bitmap.getWidth() <= width && bitmap.getHeight() <= height))
			return bitmap;
		float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}

	private InputStream openInput(Uri uri) throws IOException {
		if (uri.getScheme() == null || "file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null)
			throw new FileNotFoundException("Unable to open " + uri);
		return in;
	}

	private OutputStream openOutput(Uri uri) throws IOException {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Unable to create " + parent);
			return new FileOutputStream(file);
		}
		OutputStream out = getContentResolver().openOutputStream(uri);
		if (out == null)
			throw new FileNotFoundException("Unable to open " + uri);
		return out;
	}
}
