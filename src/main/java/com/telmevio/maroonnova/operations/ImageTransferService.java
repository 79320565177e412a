/*
 * Moves image files between the device and an S3 bucket, and fetches images from plain web URLs
 * into local storage. Callers either start the service with an upload or download intent carrying
 * a string array of file names, or call the static handle and transfer methods directly with their
 * own callback. Downloads are split by prefix: names beginning with "http" are fetched over HTTP
 * and saved under a name derived from the URL, and all others are S3 keys under a silo folder read
 * from saved preferences. Each transfer method starts its own thread, so a call returns before any
 * file has moved, and results come back only through the callback, possibly once per file.
 */
package com.telmevio.maroonnova.operations;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ImageTransferService extends IntentService {
    /**
     * Action and extra keys for the local broadcast that broadcastResults sends; the status code
     * goes in as an int extra and the URL as a string extra.
     */
    public static final String BROADCAST_EVENT = "com.telmevio.Camera.BROADCAST";
    public static final String BROADCAST_STATUS_CODE = "com.telmevio.Camera.STATUS_CODE";
    public static final String BROADCAST_URL = "com.telmevio.Camera.URL";
    /**
     * Bucket used for every S3 upload and download; objects sit under keys of the form
     * siloId/fileName.
     */
    public static final String s3Bucket = "maroon-nova-images";
    /**
     * Intent actions that onHandleIntent dispatches on; an intent with any other action does
     * nothing.
     */
    private static final String ACTION_UPLOAD = "com.telmevio.maroonnova.services.action.Upload";
    private static final String ACTION_DOWNLOAD = "com.telmevio.maroonnova.services.action.Download";
    /**
     * Extra key under which the starters store the file-name array and onHandleIntent reads it
     * back.
     */
    private static final String BUNDLE_FILE_NAMES = "com.telmevio.maroonnova.services.FileNames";
    /**
     * Extras of the most recently handled intent; broadcastResults adds its status and URL to this
     * same bundle, so such a broadcast also carries the file-name array.
     */
    private Bundle bundle;
    /**
     * Set to the service itself at the start of each onHandleIntent and used for logging and the
     * broadcast manager; it is null until the first intent is handled.
     */
    private Context mContext;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public ImageTransferService() {
        super("ImageTransferService");
    }

    /**
     * Wraps a single name in an array; a null or empty name is then caught by the array checks and
     * nothing is started.
     */
    public static void startUploadService(Context context, String fileName) {
        startUploadService(context, new String[]{fileName});
    }

    /**
     * Everything is checked before the intent is built: a null context is logged, while a null or
     * empty array or any null or empty entry silently starts nothing, so either all names are sent
     * or none. Valid names travel as a bundle extra under ACTION_UPLOAD and are read back in
     * onHandleIntent.
     */
    public static void startUploadService(Context context, String[] fileNames) {
        if (context == null) {
            Debug.Log(null, 3, "Unable to upload image: Invalid context.");
            return;
        }

        if (fileNames == null || fileNames.length == 0)
            return;

        // A bad entry returns from the whole method, not just the loop; for example {"a.jpg", ""}
        // uploads neither file.
        for (String filename : fileNames) {
            if (filename == null || filename.isEmpty())
                return;
        }

        Intent intent = new Intent(context, ImageTransferService.class);
        intent.setAction(ACTION_UPLOAD);
        Bundle bundle = new Bundle();
        bundle.putStringArray(BUNDLE_FILE_NAMES, fileNames);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public static void startDownloadService(Context context, String fileName) {
        startDownloadService(context, new String[]{fileName});
    }

    /**
     * Copies the list into an array in list order, then applies the same checks as the array
     * overload.
     */
    public static void startDownloadService(Context context, List<String> fileNames) {
        String[] fileNameArray = new String[fileNames.size()];
        for (int i = 0; i < fileNames.size(); i++)
            fileNameArray[i] = fileNames.get(i);
        startDownloadService(context, fileNameArray);
    }

    /**
     * Same checks and intent layout as the upload starter, but with ACTION_DOWNLOAD; names may be
     * S3 keys or http URLs and are sorted later in handleActionDownload.
     */
    public static void startDownloadService(Context context, String[] fileNames) {
        if (context == null) {
            Debug.Log(null, 3, "Unable to download image: Invalid context.");
            return;
        }

        if (fileNames == null || fileNames.length == 0)
            return;

        for (String filename : fileNames) {
            if (filename == null || filename.isEmpty())
                return;
        }

        Intent intent = new Intent(context, ImageTransferService.class);
        intent.setAction(ACTION_DOWNLOAD);
        Bundle bundle = new Bundle();
        bundle.putStringArray(BUNDLE_FILE_NAMES, fileNames);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread. Both branches hand off to methods that start their
     * own thread, so this returns almost at once while transfers carry on. The callbacks only log:
     * level 0 on success, level 4 with the exception on failure.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        mContext = this;

        if (intent == null)
            return;

        final String action = intent.getAction();
        // Kept in the field so broadcastResults can reuse it; missing extras give a null file-name
        // array, which both handlers ignore.
        bundle = intent.getExtras();

        if (ACTION_UPLOAD.equals(action)) {

            final String[] fileNames = (bundle != null) ? bundle.getStringArray(BUNDLE_FILE_NAMES) : null;
            handleActionUpload(mContext, fileNames, new ImageTransferCallback() {
                @Override
                public void onSuccess() {
                    Log(0, "upload was good");
                }

                @Override
                public void onFailure(Exception ex) {
                    Log(4, "upload failed", ex);
                }
            });
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String[] fileNames = (bundle != null) ? bundle.getStringArray(BUNDLE_FILE_NAMES) : null;
            // Uploads run with the service as context, downloads with the application context.
            handleActionDownload(getApplicationContext(), fileNames, new ImageTransferCallback() {
                @Override
                public void onSuccess() {
                    Log(0, "download was good");
                }

                @Override
                public void onFailure(Exception ex) {
                    Log(4, "download failed", ex);
                }
            });
        }
    }

    /**
     * Single-name form; a null or empty name is not rejected here but skipped later inside
     * uploadAmazonS3.
     */
    public static void handleActionUpload(final Context context, String filename, final ImageTransferCallback imageCallback) {
        handleActionUpload(context, new String[]{filename}, imageCallback);
    }

    /**
     * Reads the silo id before the upload thread starts. When "auSiloId" has never been stored the
     * literal "none" is used, so photo.jpg is stored under the key none/photo.jpg.
     */
    public static void handleActionUpload(final Context context, String[] filenames, final ImageTransferCallback imageCallback) {
        if (filenames == null)
            return;

        SharedPreferences settings = Util.getSavePref(context);
        String siloId = settings.getString("auSiloId", "none");

        uploadAmazonS3(context, siloId, filenames, imageCallback);
    }

    public static void handleActionDownload(Context context, String[] filenames, final ImageTransferCallback imageCallback) {
        if (filenames == null)
            return;

        List<String> s3List = new ArrayList<>();
        List<String> directList = new ArrayList<>();

        for (String filename : filenames) {
            if (filename.startsWith("http")) {
                directList.add(filename);
            } else {
                s3List.add(filename);
            }
        }

        // Download from S3
        if (!s3List.isEmpty()) {
            SharedPreferences settings = Util.getSavePref(context);
            // Same silo lookup and "none" default as uploads, so download keys line up with
            // uploads made under the same stored silo id.
            String siloId = settings.getString("auSiloId", "none");
            downloadAmazonS3(context, siloId, Util.listToArray(s3List), imageCallback);
        }

        // Download from a direct URL
        if (!directList.isEmpty())
            downloadDirect(context, Util.listToArray(directList), imageCallback);
    }

    /**
     * Builds a Cognito credentials provider, an S3 client and a TransferUtility on a new thread,
     * then queues one upload per file. Names that are null or empty, or that ImageHelper cannot
     * resolve to a file, are skipped with no callback, so callers cannot count on one callback per
     * name.
     */
    public static void uploadAmazonS3(final Context context, final String siloId, final String[] localFileNames, final ImageTransferCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        context,
                        "us-east-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
                        Regions.US_EAST_1 // Region
                );

                AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
                // The client region matches the region given to the credentials provider.
                s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
                // Settings come from AWSMobileClient's current configuration, while requests go
                // through the s3Client built above.
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(context)
                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                        .s3Client(s3Client)
                        .build();

                for (String fileName : localFileNames) {

                    if (fileName == null || fileName.isEmpty()) {
                        continue;
                    }

                    File file;
                    try {
                        file = ImageHelper.getImageFile(context, fileName);
                    } catch (Exception ex) {
                        continue;
                    }

                    // The call queues the transfer and returns an observer at once, without
                    // waiting for the bytes to move.
                    TransferObserver uploadObserver = transferUtility.upload(s3Bucket, siloId + "/" + fileName, file);
                    uploadObserver.setTransferListener(new TransferListener() {
                        // Per-file flag so each listener reports success at most once, even if
                        // progress at 100 percent is reported again.
                        boolean uploadComplete = false;

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            // The ratio is computed in float and truncated: 512 of 1024 bytes
                            // gives 50, 1023 of 1024 gives 99, and only 1024 of 1024 reaches 100
                            // and fires onSuccess.
                            int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                            if (percentage >= 100 && !uploadComplete) {
                                uploadComplete = true;
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onStateChanged(int id, TransferState transferState) {
                        }


                        @Override
                        public void onError(int id, Exception e) {
                            // Each failing file reports separately, so one batch can produce both
                            // successes and failures.
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same setup as uploadAmazonS3 on its own thread, with one download per key into the local
     * file ImageHelper gives for that key. Unlike uploads, a key ImageHelper cannot resolve is
     * reported through onFailure before the loop moves on, and keys are not checked for null or
     * empty.
     */
    public static void downloadAmazonS3(final Context context, final String siloId, final String[] fileNames, final ImageTransferCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        context,
                        "us-east-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
                        Regions.US_EAST_1 // Region
                );

                AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
                s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(context)
                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                        .s3Client(s3Client)
                        .build();

                for (String key : fileNames) {
                    File file;
                    try {
                        file = ImageHelper.getImageFile(context, key);
                    } catch (Exception ex) {
                        callback.onFailure(ex);
                        continue;
                    }
                    // The S3 key suffix and the local image name are the same string, so a file
                    // uploaded as name comes back to the file for name.
                    TransferObserver downloadObserver = transferUtility.download(s3Bucket, siloId + "/" + key, file);
                    downloadObserver.setTransferListener(new TransferListener() {
                        boolean downloadComplete = false;

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            // Same truncated-percentage rule as uploads: success fires once, when
                            // received bytes equal the total.
                            int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                            if (percentage >= 100 && !downloadComplete) {
                                downloadComplete = true;
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onStateChanged(int id, TransferState transferState) {
                        }


                        @Override
                        public void onError(int id, Exception e) {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches each URL in turn on one new thread, decodes the body as a bitmap and stores it
     * through ImageHelper. A URL that NetworkRequest.parseURL rejects is logged and skipped with
     * no callback; an IOException anywhere in the try block reports onFailure for that URL, and
     * the loop goes on to the next.
     */
    public static void downloadDirect(final Context context, final String[] urlArray, final ImageTransferCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (String urlStr : urlArray) {

                    try {
                        URL url = NetworkRequest.parseURL(urlStr);
                        if (url == null) {
                            Debug.Log(context, 3, "Invalid url: " + urlStr);
                            continue;
                        }

                        HttpURLConnection connection;
                        // The scheme test is on the raw string, so only URLs written with a
                        // lowercase "https:" go through the HttpsURLConnection cast; both branches
                        // are used as HttpURLConnection afterwards.
                        if (urlStr.startsWith("https:")) {
                            connection = (HttpsURLConnection) url.openConnection();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                        }

                        connection.setDoInput(true);
                        Bitmap bitmap;
                        // Nested finally blocks close the input stream first and then disconnect,
                        // even when decoding throws.
                        try {
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            try {
                                // decodeStream returns null when the bytes are not a decodable
                                // image, and that value is what is passed to saveImage below.
                                bitmap = BitmapFactory.decodeStream(input);
                            } finally {
                                input.close();
                            }
                        } finally {
                            connection.disconnect();
                        }

                        // The local name comes from the URL itself plus ".jpg", so fetching the
                        // same URL again writes to the same file name.
                        String fileName = Util.encodeBase64(context, urlStr) + ".jpg";
                        ImageHelper.saveImage(context, fileName, bitmap);
                        callback.onSuccess();
                    } catch (IOException e) {
                        callback.onFailure(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a local broadcast with BROADCAST_EVENT as its action, reusing the stored intent extras
     * (or a new bundle when there were none) and adding the status code and, if non-null, the URL.
     * It relies on mContext, so it only works after onHandleIntent has run.
     */
    private void broadcastResults(int status, String url) {
        Intent intent = new Intent(BROADCAST_EVENT);
        if (bundle == null)
            bundle = new Bundle();
        bundle.putInt(BROADCAST_STATUS_CODE, status);
        if (url != null)
            bundle.putString(BROADCAST_URL, url);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Shorthand that logs at level 1 with no exception.
     */
    private void Log(String text) {
        Log(1, text);
    }

    private void Log(int logLevel, String text) {
        Log(logLevel, text, null);
    }

    /**
     * All instance logging goes through Debug.Log with the service as context.
     */
    private void Log(int logLevel, String text, Exception ex) {
        Debug.Log(mContext, logLevel, text, ex);
    }

    /**
     * Result hook for every transfer method. It is called from transfer threads and listeners, so
     * it is not guaranteed to run on the caller's thread, and a request with several names can
     * produce several calls.
     */
    public interface ImageTransferCallback {
        void onSuccess();
        void onFailure(Exception ex);
    }
}
