// Stand-in for ML Kit's GmsBarcodeScannerOptions (camera barcode scanner device); the stand-in reads any format.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    GmsBarcodeScannerOptions() {
    }

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
