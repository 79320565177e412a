/*
 * Image utilities for item pictures. They build local file paths and remote URLs from an image id,
 * save, delete and decode thumbnails from those files, round corners, and pass URLs to Glide.
 * BitmapWorkerTask runs the local path: it maps an id to a file with getImageFile, decodes a
 * square thumbnail with decodeBitmapThumb, and falls back to a drawable resource through
 * resizeImage. It then rounds corners and sets the result on a weakly held ImageView. An id
 * starting with http is used as the URL by getImageUrl, and is passed through Util.encodeBase64 to
 * name its file on disk.
 */
package com.telmevio.maroonnova.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageHelper {

    /**
     * Default square thumbnail edge in pixels, used when BitmapWorkerTask is given a size of 0.
     */
    public final static int IMAGE_THUMB_DEFAULT = 160;
    public final static int IMAGE_CORNER_DEFAULT = 4; // just a little
    /**
     * Sentinel corner value that BitmapWorkerTask replaces with the bitmap's width.
     */
    public final static int IMAGE_CORNER_WIDTH = -1; // full circle

    /**
     * Decodes at a reduced power-of-two sample size, center-crops to a requiredSize square, then
     * rotates by the EXIF orientation. Any failure, including a missing file, is rethrown wrapped
     * in one Exception.
     */
    public static Bitmap decodeBitmapThumb(Context context, String path, int requiredSize) throws Exception {
        try {
            File f = new File(path);
            if (!f.exists()) {
                throw new IOException("File not found");
            }
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            int scale = 1;
            int width_tmp = o.outHeight;
            int height_tmp = o.outWidth;
            // Halves both dimensions, then doubles scale until either half divided by scale is at
            // most requiredSize. E.g. a 4000x3000 image at 160 gives halves 1500 and 2000. Scale
            // runs 1, 2, 4, 8, 16 and stops at 1500/16 = 93, so the decode comes out near 250x187,
            // still at least 160 on each side.
            if (width_tmp > requiredSize || height_tmp > requiredSize) {
                int mWidth = width_tmp / 2;
                int mHeight = height_tmp / 2;
                while (true) {
                    if (mWidth / scale <= requiredSize
                            || mHeight / scale <= requiredSize) {
                        break;
                    }
                    scale *= 2;
                }
            }

            // Decode with inSampleSize
            o.inSampleSize = scale;
            o.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, o);

            // Center-crops and scales to exactly requiredSize by requiredSize pixels.
            Bitmap thumbBitmap = ThumbnailUtils
                    .extractThumbnail(bitmap, requiredSize, requiredSize);

            // apply the rotation stored in the EXIF data
            Matrix matrix = getRotationData(path);
            // The filtered matrix turns the thumbnail upright; with no EXIF rotation it is the
            // identity.
            return Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(),
                    thumbBitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            throw new Exception("Failed to extract thumbnail. ", e);
        }
    }

    /**
     * Center-crops and scales an in-memory bitmap to a requiredSize square. Failures are wrapped
     * the same way as in decodeBitmapThumb.
     */
    public static Bitmap resizeImage(Bitmap bitmapImage, int requiredSize) throws Exception {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            int scale = 1;
            int width_tmp = o.outHeight;
            int height_tmp = o.outWidth;
            if (width_tmp > requiredSize || height_tmp > requiredSize) {
                int mWidth = width_tmp / 2;
                int mHeight = height_tmp / 2;
                for (; ; ) {
                    if (mWidth / scale <= requiredSize
                            || mHeight / scale <= requiredSize) {
                        break;
                    }
                    scale *= 2;
                }
            }

            o.inSampleSize = scale;
            o.inJustDecodeBounds = false;
            Bitmap thumbBitmap = ThumbnailUtils
                    .extractThumbnail(bitmapImage, requiredSize, requiredSize);

            return Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        } catch (Exception e) {
            throw new Exception("Failed to extract thumbnail. ", e);
        }
    }

    /**
     * getRotationData
     *
     * @param path path to the image file
     * @return the rotation matrix, unrotated if not known
     */
    private static Matrix getRotationData(String path) {
        int orientation = -1;
        Matrix matrix = new Matrix();

        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are applied. Mirrored orientations, a missing tag
            // (read as normal) or an unreadable file all leave the identity matrix.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
            }

        } catch (IOException e) {
            // Nothing to do
        }
        return matrix;
    }

    /**
     * Maps an image id to a JPEG path under the app's external Pictures/Items directory, creating
     * that directory on first use. Throws for a null or empty id, unwritable external storage, or
     * a failed mkdirs. The file itself is not created or checked.
     */
    public static File getImageFile(Context context, String imageId) throws Exception {
        if(imageId == null || imageId.isEmpty()) {
            throw new Exception("Null image id.");
        }
        // write to the files directory, which will be cleaned up when the package is deleted
        if(!Util.isExternalStorageWritable()) {
            throw new Exception("No storage location.");
        }
        // Get the app's own pictures directory.
        File imageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Items");
        if (!imageDir.exists()) { // create the directory if necessary
            if (!imageDir.mkdirs()) {
                throw new Exception("Failed to create directory.");
            }
        }
        // An id that is a URL is replaced by Util.encodeBase64 of it before being used as the file
        // name.
        if(imageId.startsWith("http")) {
            imageId = Util.encodeBase64(context, imageId);
        }
        // Adds .jpg unless the id already contains .jpg or .jpeg anywhere. E.g. "a12" becomes
        // "a12.jpg", while "a.jpeg.bak" is kept as it is.
        if(!imageId.contains(".jpg") && !imageId.contains(".jpeg")) {
            imageId += ".jpg";
        }
        return new File(imageDir.getPath() + File.separator + imageId );
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and returns the target file, or null if the path
     * could not be built. A non-null result does not prove the write succeeded, since stream
     * errors are only logged.
     */
    public static File saveImage(Context context, String imageId, Bitmap bitmap) {
        File file = null;
        FileOutputStream out = null;
        try {
            file = getImageFile(context, imageId);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch(Exception e) {
            Debug.Log(context, Debug.ERROR, "Unable to save image.", e);
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Debug.Log(context, Debug.ERROR, "Unable to save image.", e);
            }
        }
        return file;
    }


    /**
     * Does nothing if the path cannot be built. The result of delete is not checked, so a file
     * that is already gone is fine.
     */
    public static void deleteImageFile(Context context, String imageId) {
        try {
            File image = getImageFile(context, imageId);
            image.delete();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Paints an opaque rounded rectangle, then draws the source with SRC_IN so only pixels inside
     * that shape survive. Outside the corners, the ARGB_8888 output stays transparent. Returns
     * null for a null bitmap.
     */
    public static Bitmap getRoundedCorner(Bitmap bitmap, int pixels) {
        if(bitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        float roundPx = (float) pixels;

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's alpha counts under SRC_IN; this gray never shows in the result.
        paint.setColor(0xff424242);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Builds a Glide request for the id's URL that does nothing until the caller adds a target
     * such as into(). An empty id loads an empty string.
     */
    public static RequestBuilder<Drawable> loadImage(Context context, String imageId) {
        String url = getImageUrl(context, imageId);
        return Glide.with(context)
                .load(url);
    }

    public static RequestBuilder<Drawable> loadImageWithRoundedCorners(Context context, String imageId, int pixelRadius) {
        return loadImage(context, imageId)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(pixelRadius)));
    }

    /**
     * Full URLs pass through unchanged. Other ids become an S3 URL in the bucket given in the
     * format call, with the saved silo id as the folder and the id as the file name. A missing
     * silo id uses the folder none, and a null or empty id returns an empty string.
     */
    public static String getImageUrl(Context context, String imageId) {
        if(TextUtils.isEmpty(imageId)) {
            return "";
        }
        if(imageId.startsWith("http")) {
            return imageId;
        } else {
            String siloId = Util.getSavePref(context).getString("auSiloId", "none");
            return String.format("https://%s.s3.amazonaws.com/%s/%s",
                    "maroon-nova-images", siloId, imageId);
        }
    }

    /**
     * Loads one thumbnail off the UI thread. Execute it with the image id and, optionally, a
     * drawable resource id as a decimal string to use as a fallback.
     */
    public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private Context mContext;
        private int mThumbSize;
        private int mCorner;
        private boolean mHideOnFail;

        /**
         * A thumbSize of 0 selects IMAGE_THUMB_DEFAULT. A corner of 0 keeps square corners,
         * IMAGE_CORNER_WIDTH gives a full circle, and another positive value is a radius in
         * pixels. Negative values other than IMAGE_CORNER_WIDTH also leave the corners square.
         */
        public BitmapWorkerTask(Context context, ImageView imageView, int thumbSize, int corner, boolean hideOnFail) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView); // allows GC of image
            // The context is held strongly for the task's whole life, unlike the view.
            mContext = context;
            if(thumbSize == 0) {
                mThumbSize = ImageHelper.IMAGE_THUMB_DEFAULT;
            } else {
                mThumbSize = thumbSize;
            }
            mCorner = corner;
            mHideOnFail = hideOnFail;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            int resId = 0;
            String path = params[0];
            if(params.length >= 2) {
                // The second parameter is parsed with 0 as the default, and any resId that is not
                // positive turns the fallback off.
                resId = Util.parseInt(params[1], resId);
            }
            Bitmap bitmap = null;
            // Any failure to locate or decode the stored file, including a missing file, leaves
            // bitmap null instead of ending the task.
            try {
                File file = ImageHelper.getImageFile(mContext, path);
                bitmap = ImageHelper.decodeBitmapThumb(mContext, file.getAbsolutePath(), mThumbSize);
            } catch (Exception e) {
                // do nothing
            }
            if (bitmap == null && resId > 0) {
                // If the resource cannot be decoded or resized, the exception is caught and the
                // task ends with no image.
                Bitmap defaultPic = BitmapFactory.decodeResource(mContext.getResources(), resId);
                try {
                    bitmap = ImageHelper.resizeImage(defaultPic, mThumbSize);
                } catch (Exception e) {
                    bitmap = null; // forget the poor broken file
                }
            }
            if(bitmap != null && mCorner != 0) {
                int corner = mCorner;
                // E.g. a 160-pixel thumbnail gets a radius of 160, which drawRoundRect clamps to
                // half the side, so the square becomes a circle.
                if(corner == IMAGE_CORNER_WIDTH) {
                    corner = bitmap.getWidth();
                }
                if(corner > 0) {
                    bitmap = ImageHelper.getRoundedCorner(bitmap, corner);
                }
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; if the view has already been collected, the result is
            // dropped.
            ImageView imageView = imageViewReference.get();
            if (imageView == null) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // On failure the view is hidden only when requested; otherwise it keeps its
                // previous image and visibility.
                if(mHideOnFail) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
