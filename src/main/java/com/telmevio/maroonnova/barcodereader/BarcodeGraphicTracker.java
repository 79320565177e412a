package com.telmevio.maroonnova.barcodereader;

import com.telmevio.maroonnova.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Keeps one barcode's graphic on the overlay while the detector sees it. The detection itself is
 * reported by BarcodeTrackerFactory when it creates this tracker.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {

	private final GraphicOverlay<BarcodeGraphic> mOverlay;
	private final BarcodeGraphic mGraphic;

	BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
		mOverlay = overlay;
		mGraphic = graphic;
	}

	@Override
	public void onNewItem(int id, Barcode item) {
		mGraphic.updateItem(item);
		mOverlay.add(mGraphic);
	}

	@Override
	public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
		mGraphic.updateItem(item);
		mOverlay.add(mGraphic);
	}

	@Override
	public void onMissing(Detector.Detections<Barcode> detections) {
		mOverlay.remove(mGraphic);
	}

	@Override
	public void onDone() {
		mOverlay.remove(mGraphic);
	}
}
