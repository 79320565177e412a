/*
 * Holds one BarcodeDetectedInterface listener and forwards each barcode's format code and contents
 * to it through triggerBarcodeDetected.
 */
package com.telmevio.maroonnova.barcodereader;

public class BarcodeDetectedCallback {

    private BarcodeDetectedInterface listener;

    public BarcodeDetectedCallback(BarcodeDetectedInterface listener) {
        this.listener = listener;
    }

    public void triggerBarcodeDetected(int barcodeFormat, String contents) {
        this.listener.onBarcodeDetected(barcodeFormat, contents);
    }

}
