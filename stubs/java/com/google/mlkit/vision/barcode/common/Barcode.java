// Stand-in for ML Kit's Barcode (camera barcode scanner device): the value the stand-in scanner "sees".
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;

    private final String value;

    public Barcode(String value) {
        this.value = value;
    }

    public String getRawValue() {
        return value;
    }

    public String getDisplayValue() {
        return value;
    }
}
