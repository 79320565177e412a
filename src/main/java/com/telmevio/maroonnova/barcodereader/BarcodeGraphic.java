package com.telmevio.maroonnova.barcodereader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telmevio.maroonnova.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a box around one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

	private static final float STROKE_WIDTH = 4.0f;

	private final Paint mRectPaint;
	private volatile Barcode mBarcode;

	BarcodeGraphic(GraphicOverlay<BarcodeGraphic> overlay) {
		super(overlay);
		mRectPaint = new Paint();
		mRectPaint.setColor(Color.GREEN);
		mRectPaint.setStyle(Paint.Style.STROKE);
		mRectPaint.setStrokeWidth(STROKE_WIDTH);
	}

	/**
	 * Called from the detector's thread with the barcode's latest position.
	 */
	void updateItem(Barcode barcode) {
		mBarcode = barcode;
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		Barcode barcode = mBarcode;
		if (barcode == null)
			return;
		canvas.drawRect(translateRect(barcode.getBoundingBox()), mRectPaint);
	}
}
