/*
 * Stand-in for the ML Kit code scanner (see GmsBarcodeScannerOptions): gives the scanner.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        // Ignores both arguments, which ML Kit uses.
        return new GmsBarcodeScanner();
    }
}
