/*
 * Starts the camera only when a start request is pending and the surface exists, so whichever of
 * start and surfaceCreated comes second does the work through startIfReady. After starting, it
 * hands the upright frame size to the overlay and clears old graphics, then asks for a layout so
 * onLayout can size the children to that frame. stop keeps the source for a later start, while
 * release also drops it.
 */
package com.telmevio.maroonnova.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.telmevio.maroonnova.utils.Debug;

import java.io.IOException;

/**
 * Shows a CameraSource's picture in a SurfaceView. start may come before the surface exists; the
 * camera then starts as soon as it does. The picture is scaled to cover this view and centred;
 * every child (the SurfaceView, and a GraphicOverlay placed inside) gets that same rectangle.
 */
public class CameraSourcePreview extends ViewGroup {

	private final SurfaceView mSurfaceView;
	/**
	 * Set by start and cleared once the camera has started, or by stop and release.
	 */
	private boolean mStartRequested;
	private boolean mSurfaceAvailable;
	private CameraSource mCameraSource;
	private GraphicOverlay<?> mOverlay;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(mSurfaceView);
	}

	public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
		if (cameraSource == null)
			throw new IOException("No camera source to start.");
		// A different source is stopped first so two sources never hold the camera. Passing the
		// same source again leaves it running, since CameraSource.start returns early when it
		// already runs.
		if (mCameraSource != null && mCameraSource != cameraSource)
			mCameraSource.stop();
		mCameraSource = cameraSource;
		mOverlay = overlay;
		mStartRequested = true;
		startIfReady();
	}

	public void stop() {
		// Clearing the request keeps a later surfaceCreated from restarting the camera.
		mStartRequested = false;
		if (mCameraSource != null)
			mCameraSource.stop();
	}

	public void release() {
		mStartRequested = false;
		if (mCameraSource != null) {
			mCameraSource.release();
			mCameraSource = null;
		}
	}

	private void startIfReady() throws IOException {
		if (!mStartRequested || !mSurfaceAvailable)
			return;
		// If start throws, mStartRequested stays set, so the next surfaceCreated tries again.
		mCameraSource.start(mSurfaceView.getHolder());
		mStartRequested = false;
		Size frameSize = mCameraSource.getFrameSize();
		if (mOverlay != null && frameSize != null) {
			mOverlay.setFrameSize(frameSize.getWidth(), frameSize.getHeight());
			mOverlay.clear();
		}
		// Relayout so onLayout picks up the new frame size.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int childWidth = width;
		int childHeight = height;
		// Before the camera runs there is no frame size, so the children fill the view exactly.
		Size frameSize = mCameraSource != null ? mCameraSource.getFrameSize() : null;
		if (frameSize != null && frameSize.getWidth() > 0 && frameSize.getHeight() > 0) {
			// Example: a 1080x1920 view and a 768x1024 frame give scale max(1.406, 1.875) = 1.875.
			// The child is then 1440x1920 with childLeft -180, so 180 px are cropped on each side.
			float scale = Math.max(width / (float) frameSize.getWidth(), height / (float) frameSize.getHeight());
			childWidth = Math.round(frameSize.getWidth() * scale);
			childHeight = Math.round(frameSize.getHeight() * scale);
		}
		int childLeft = (width - childWidth) / 2;
		int childTop = (height - childHeight) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceAvailable = true;
			try {
				// The callback cannot throw checked exceptions, so failures are only logged and
				// the request stays pending.
				startIfReady();
			} catch (IOException | SecurityException e) {
				Debug.Log(getContext(), Debug.ERROR, "Unable to start the camera source.", e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the flag is cleared; a pending start waits for the next surfaceCreated.
			mSurfaceAvailable = false;
		}
	}
}
