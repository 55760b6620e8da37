/*
 * Stand-in for the ML Kit code scanner (see GmsBarcodeScannerOptions), in place of the camera:
 * it reads the text of the code held in front of it, set with hold(), and fails like a scanner
 * that can't open when none is held.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import java.lang.reflect.Proxy;

public final class GmsBarcodeScanner {
    private static volatile String held;

    GmsBarcodeScanner() {
    }

    /** Holds a code with this text in front of the camera; null takes it away. */
    public static void hold(String text) {
        held = text;
    }

    public Task<Barcode> startScan() {
        String text = held;
        if (text == null) {
            return Tasks.forException(new IllegalStateException("The code scanner could not start."));
        }
        // Only getRawValue is answered; a real scan also fills in the code's format, corners and
        // other fields.
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
                BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                (proxy, method, args) -> method.getName().equals("getRawValue") ? text : null);
        return Tasks.forResult(new Barcode(source));
    }
}
