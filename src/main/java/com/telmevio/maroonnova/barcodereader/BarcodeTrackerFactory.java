/*
 * Supplies a Mobile Vision MultiProcessor with one tracker per barcode it starts tracking. Each
 * create call first reports the barcode's format and raw value through the shared
 * BarcodeDetectedCallback. It then builds a fresh BarcodeGraphic on the shared overlay and wraps
 * both in a new BarcodeGraphicTracker. The overlay and callback are set once in the constructor
 * and used by every tracker made.
 */
package com.telmevio.maroonnova.barcodereader;

import com.telmevio.maroonnova.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private BarcodeDetectedCallback mCallback;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, BarcodeDetectedCallback callback) {
        mGraphicOverlay = barcodeGraphicOverlay;
        mCallback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        mCallback.triggerBarcodeDetected(barcode.format, barcode.rawValue);
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic);

    }
}
