/*
 * Stand-in for the ML Kit code scanner (a camera and a Google Play services module): the
 * scanner's options. Only the members that OneBuzz calls.
 */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    final int[] formats;

    private GmsBarcodeScannerOptions(int[] formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int[] formats = new int[0];

        public Builder setBarcodeFormats(int format, int... more) {
            formats = new int[more.length + 1];
            formats[0] = format;
            System.arraycopy(more, 0, formats, 1, more.length);
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}
