/*
 * Stand-in for the ML Kit code scanner (a camera and a Google Play services module): the
 * scanner's options, which the camera stand-in has no use for. Only the members that OneBuzz calls.
 */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {

    private GmsBarcodeScannerOptions() {
    }

    public static final class Builder {

        public Builder setBarcodeFormats(int format, int... more) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
