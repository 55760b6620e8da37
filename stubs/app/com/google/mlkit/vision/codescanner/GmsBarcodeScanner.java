/*
 * Stand-in for the ML Kit code scanner (see GmsBarcodeScannerOptions), in place of the camera:
 * it reads the code held in front of it, set with hold(), as a code of the first format asked
 * for, and fails like a scanner that can't open when none is held.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

public final class GmsBarcodeScanner {
    private static volatile String held;

    private final GmsBarcodeScannerOptions options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        this.options = options;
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
        int format = options.formats.length == 0 ? Barcode.FORMAT_QR_CODE : options.formats[0];
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
                BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat":
                            return format;
                        case "getValueType":
                            return Barcode.TYPE_TEXT;
                        case "getRawValue":
                        case "getDisplayValue":
                            return text;
                        case "getRawBytes":
                            return text.getBytes(StandardCharsets.UTF_8);
                        default:
                            return null;
                    }
                });
        return Tasks.forResult(new Barcode(source));
    }
}
