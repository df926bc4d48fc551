// Stand-in for ML Kit's GmsBarcodeScanner (camera barcode scanner device): a scan yields the barcode value
// set in the Java system property zenvaria.scan; with it unset the user cancelled the scan.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {
    GmsBarcodeScanner() {
    }

    public Task<Barcode> startScan() {
        String value = System.getProperty("zenvaria.scan");
        return value == null ? Tasks.forCanceled() : Tasks.forResult(new Barcode(value));
    }
}
