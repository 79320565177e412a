/*
 * Declares the single callback that receives a detected barcode's format code and its text
 * contents.
 */
package com.telmevio.maroonnova.barcodereader;

public interface BarcodeDetectedInterface {

    void onBarcodeDetected(int barcodeFormat, String contents);

}
