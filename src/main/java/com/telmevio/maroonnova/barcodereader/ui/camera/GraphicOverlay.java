package com.telmevio.maroonnova.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A transparent view over the camera preview that draws one graphic per detected item. Graphics
 * are added and removed from the detector's thread, so the set is guarded and changes redraw via
 * postInvalidate.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

	private final Object mLock = new Object();
	private final Set<T> mGraphics = new LinkedHashSet<>();
	/** Size of the frames the detector sees (upright); 0 until the camera has started. */
	private int mFrameWidth;
	private int mFrameHeight;

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * One item drawn on the overlay, in the detector's frame coordinates mapped by translateRect.
	 */
	public abstract static class Graphic {
		private final GraphicOverlay<?> mOverlay;

		public Graphic(GraphicOverlay<?> overlay) {
			mOverlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		public void postInvalidate() {
			mOverlay.postInvalidate();
		}

		/**
		 * Maps a rectangle in frame coordinates onto the overlay, which shows the frame scaled to
		 * cover the view and centred, as CameraSourcePreview lays out the camera picture.
		 */
		protected RectF translateRect(Rect rect) {
			return mOverlay.mapRect(rect);
		}
	}

	public void clear() {
		synchronized (mLock) {
			mGraphics.clear();
		}
		postInvalidate();
	}

	public void add(T graphic) {
		synchronized (mLock) {
			mGraphics.add(graphic);
		}
		postInvalidate();
	}

	public void remove(T graphic) {
		synchronized (mLock) {
			mGraphics.remove(graphic);
		}
		postInvalidate();
	}

	void setFrameSize(int width, int height) {
		synchronized (mLock) {
			mFrameWidth = width;
			mFrameHeight = height;
		}
		postInvalidate();
	}

	private RectF mapRect(Rect rect) {
		int frameWidth;
		int frameHeight;
		synchronized (mLock) {
			frameWidth = mFrameWidth;
			frameHeight = mFrameHeight;
		}
		if (frameWidth <= 0 || frameHeight <= 0)
			return new RectF(rect);
		float scale = Math.max(getWidth() / (float) frameWidth, getHeight() / (float) frameHeight);
		float dx = (getWidth() - frameWidth * scale) / 2;
		float dy = (getHeight() - frameHeight * scale) / 2;
		return new RectF(rect.left * scale + dx, rect.top * scale + dy, rect.right * scale + dx, rect.bottom * scale + dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<T> graphics;
		synchronized (mLock) {
			graphics = new ArrayList<>(mGraphics);
		}
		for (T graphic : graphics)
			graphic.draw(canvas);
	}
}
