package com.telmevio.maroonnova.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.telmevio.maroonnova.utils.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs one camera (the deprecated android.hardware.Camera API) and feeds its preview frames to a
 * detector on a worker thread. Frames that arrive while the detector is busy replace the waiting
 * one, so the detector always gets the newest frame.
 * CameraSourcePreview starts and stops it on its surface; release also releases the detector.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

	/** Preview buffers handed to the camera; one is in the detector, one waits, the rest fill. */
	private static final int BUFFER_COUNT = 4;

	private final Context mContext;
	private final Detector<?> mDetector;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int mRequestedWidth = 1024;
	private int mRequestedHeight = 768;
	private float mRequestedFps = 30f;
	private String mFocusMode;
	private String mFlashMode;

	private final Object mCameraLock = new Object();
	private Camera mCamera;
	/** The preview size as the detector sees frames, that is turned upright. */
	private Size mFrameSize;
	private FrameProcessor mProcessor;
	private Thread mProcessingThread;

	private CameraSource(Context context, Detector<?> detector) {
		mContext = context;
		mDetector = detector;
	}

	public static class Builder {
		private final CameraSource mSource;

		public Builder(Context context, Detector<?> detector) {
			if (context == null || detector == null)
				throw new IllegalArgumentException("A context and a detector are needed.");
			mSource = new CameraSource(context, detector);
		}

		/**
		 * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
		 */
		public Builder setFacing(int facing) {
			mSource.mFacing = facing;
			return this;
		}

		/**
		 * The supported preview size closest to this is used; the orientation does not matter.
		 */
		public Builder setRequestedPreviewSize(int width, int height) {
			if (width > 0 && height > 0) {
				mSource.mRequestedWidth = width;
				mSource.mRequestedHeight = height;
			}
			return this;
		}

		public Builder setRequestedFps(float fps) {
			if (fps > 0)
				mSource.mRequestedFps = fps;
			return this;
		}

		/**
		 * A Camera.Parameters.FOCUS_MODE_* value; null or an unsupported mode keeps the camera's own.
		 */
		public Builder setFocusMode(String mode) {
			mSource.mFocusMode = mode;
			return this;
		}

		/**
		 * A Camera.Parameters.FLASH_MODE_* value; null or an unsupported mode keeps the camera's own.
		 */
		public Builder setFlashMode(String mode) {
			mSource.mFlashMode = mode;
			return this;
		}

		public CameraSource build() {
			return mSource;
		}
	}

	/**
	 * Stops the camera and releases the detector; the source cannot be started again.
	 */
	public void release() {
		synchronized (mCameraLock) {
			stop();
			mDetector.release();
		}
	}

	/**
	 * Changes the focus mode, now when the camera runs, else when it starts. Returns whether the
	 * running camera took it.
	 */
	public boolean setFocusMode(String mode) {
		synchronized (mCameraLock) {
			mFocusMode = mode;
			if (mCamera == null)
				return false;
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				if (!applyFocusMode(parameters))
					return false;
				mCamera.setParameters(parameters);
				focusOnce(mCamera);
				return true;
			} catch (RuntimeException e) {
				Debug.Log(mContext, Debug.WARN, "Unable to set focus mode " + mode, e);
				return false;
			}
		}
	}

	/**
	 * Changes the flash mode, now when the camera runs, else when it starts. Returns whether the
	 * running camera took it.
	 */
	public boolean setFlashMode(String mode) {
		synchronized (mCameraLock) {
			mFlashMode = mode;
			if (mCamera == null)
				return false;
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				if (!applyFlashMode(parameters))
					return false;
				mCamera.setParameters(parameters);
				return true;
			} catch (RuntimeException e) {
				Debug.Log(mContext, Debug.WARN, "Unable to set flash mode " + mode, e);
				return false;
			}
		}
	}

	/**
	 * Opens the camera and shows its preview on the holder's surface. Nothing happens when it
	 * already runs. Call it on a thread with a looper (the main thread): preview frames arrive
	 * there.
	 */
	void start(SurfaceHolder holder) throws IOException {
		synchronized (mCameraLock) {
			if (mCamera != null)
				return;
			int cameraId = findCamera();
			if (cameraId < 0)
				throw new IOException("No camera with facing " + mFacing);
			Camera camera;
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				throw new IOException("Unable to open the camera", e);
			}
			if (camera == null)
				throw new IOException("Unable to open the camera");
			try {
				int rotation = configure(camera, cameraId);
				Camera.Size previewSize = camera.getParameters().getPreviewSize();
				int width = previewSize.width;
				int height = previewSize.height;
				mFrameSize = (rotation % 2 == 1) ? new Size(height, width) : new Size(width, height);

				camera.setPreviewDisplay(holder);
				int bufferSize = (int) Math.ceil(width * (long) height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
				for (int i = 0; i < BUFFER_COUNT; i++)
					camera.addCallbackBuffer(new byte[bufferSize]);
				final FrameProcessor processor = new FrameProcessor(camera, width, height, rotation);
				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera cam) {
						processor.setNextFrame(data);
					}
				});
				mProcessor = processor;
				mProcessingThread = new Thread(processor, "CameraSource frames");
				mProcessingThread.start();
				camera.startPreview();
				mCamera = camera;
				focusOnce(camera);
			} catch (IOException | RuntimeException e) {
				stopProcessing();
				camera.release();
				mFrameSize = null;
				if (e instanceof IOException)
					throw (IOException) e;
				throw new IOException("Unable to start the camera", e);
			}
		}
	}

	/**
	 * Stops the preview and frees the camera; start can open it again.
	 */
	void stop() {
		synchronized (mCameraLock) {
			stopProcessing();
			if (mCamera != null) {
				try {
					mCamera.stopPreview();
					mCamera.setPreviewCallbackWithBuffer(null);
				} catch (RuntimeException e) {
					Debug.Log(mContext, Debug.WARN, "Unable to stop the camera preview", e);
				}
				mCamera.release();
				mCamera = null;
			}
		}
	}

	/**
	 * The frame size in the detector's (upright) coordinates, or null while the camera is not running.
	 */
	Size getFrameSize() {
		synchronized (mCameraLock) {
			return mCamera != null ? mFrameSize : null;
		}
	}

	private void stopProcessing() {
		if (mProcessor != null)
			mProcessor.stop();
		if (mProcessingThread != null) {
			try {
				mProcessingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mProcessor = null;
		mProcessingThread = null;
	}

	private int findCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == mFacing)
				return i;
		}
		return -1;
	}

	/**
	 * Sets preview size, frame rate, format, focus and flash, and turns the preview to the
	 * display. Returns the rotation of the frames as a Frame.ROTATION_* value (quarter turns).
	 */
	private int configure(Camera camera, int cameraId) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
		if (size != null)
			parameters.setPreviewSize(size.width, size.height);
		int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
		if (fpsRange != null)
			parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
					fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		parameters.setPreviewFormat(ImageFormat.NV21);
		applyFocusMode(parameters);
		applyFlashMode(parameters);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int displayDegrees = displayRotationDegrees();
		int frameDegrees;
		int previewDegrees;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			frameDegrees = (info.orientation + displayDegrees) % 360;
			// the front preview is mirrored
			previewDegrees = (360 - frameDegrees) % 360;
		} else {
			frameDegrees = (info.orientation - displayDegrees + 360) % 360;
			previewDegrees = frameDegrees;
		}
		parameters.setRotation(frameDegrees);
		camera.setParameters(parameters);
		camera.setDisplayOrientation(previewDegrees);
		return frameDegrees / 90;
	}

	private int displayRotationDegrees() {
		DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
		Display display = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
		int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
		switch (rotation) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * The size closest to the requested one, longer side against longer side.
	 */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null)
			return null;
		int requestedLong = Math.max(mRequestedWidth, mRequestedHeight);
		int requestedShort = Math.min(mRequestedWidth, mRequestedHeight);
		Camera.Size best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int diff = Math.abs(Math.max(size.width, size.height) - requestedLong)
					+ Math.abs(Math.min(size.width, size.height) - requestedShort);
			if (diff < bestDiff) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * The supported range (in frames per 1000 s) closest to the requested rate.
	 */
	private int[] chooseFpsRange(List<int[]> ranges) {
		if (ranges == null)
			return null;
		int requested = (int) (mRequestedFps * 1000);
		int[] best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (int[] range : ranges) {
			int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
					+ Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			if (diff < bestDiff) {
				best = range;
				bestDiff = diff;
			}
		}
		return best;
	}

	private boolean applyFocusMode(Camera.Parameters parameters) {
		List<String> supported = parameters.getSupportedFocusModes();
		if (mFocusMode == null || supported == null || !supported.contains(mFocusMode))
			return false;
		parameters.setFocusMode(mFocusMode);
		return true;
	}

	private boolean applyFlashMode(Camera.Parameters parameters) {
		List<String> supported = parameters.getSupportedFlashModes();
		if (mFlashMode == null || supported == null || !supported.contains(mFlashMode))
			return false;
		parameters.setFlashMode(mFlashMode);
		return true;
	}

	/**
	 * Macro and auto focus only focus when asked, so they are asked once; the continuous modes
	 * keep focusing by themselves.
	 */
	private void focusOnce(Camera camera) {
		String mode = camera.getParameters().getFocusMode();
		if (!Camera.Parameters.FOCUS_MODE_MACRO.equals(mode) && !Camera.Parameters.FOCUS_MODE_AUTO.equals(mode))
			return;
		try {
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			Debug.Log(mContext, Debug.WARN, "Unable to focus", e);
		}
	}

	/**
	 * Hands preview frames to the detector on its own thread and gives each buffer back to the
	 * camera when done.
	 */
	private class FrameProcessor implements Runnable {
		private final Camera mFrameCamera;
		private final int mWidth;
		private final int mHeight;
		private final int mRotation;
		private final long mStartTime = SystemClock.elapsedRealtime();
		private final Object mFrameLock = new Object();
		private boolean mActive = true;
		private byte[] mPending;
		private int mFrameId;

		FrameProcessor(Camera camera, int width, int height, int rotation) {
			mFrameCamera = camera;
			mWidth = width;
			mHeight = height;
			mRotation = rotation;
		}

		void setNextFrame(byte[] data) {
			synchronized (mFrameLock) {
				if (!mActive)
					return;
				if (mPending != null)
					mFrameCamera.addCallbackBuffer(mPending);
				mPending = data;
				mFrameLock.notifyAll();
			}
		}

		void stop() {
			synchronized (mFrameLock) {
				mActive = false;
				mPending = null;
				mFrameLock.notifyAll();
			}
		}

		@Override
		public void run() {
			while (true) {
				byte[] data;
				synchronized (mFrameLock) {
					while (mActive && mPending == null) {
						try {
							mFrameLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (!mActive)
						return;
					data = mPending;
					mPending = null;
				}
				try {
					Frame frame = new Frame.Builder()
							.setImageData(ByteBuffer.wrap(data), mWidth, mHeight, ImageFormat.NV21)
							.setId(mFrameId++)
							.setTimestampMillis(SystemClock.elapsedRealtime() - mStartTime)
							.setRotation(mRotation)
							.build();
					mDetector.receiveFrame(frame);
				} catch (RuntimeException e) {
					Debug.Log(mContext, Debug.ERROR, "Barcode detection failed", e);
				} finally {
					synchronized (mFrameLock) {
						if (mActive)
							mFrameCamera.addCallbackBuffer(data);
					}
				}
			}
		}
	}
}
