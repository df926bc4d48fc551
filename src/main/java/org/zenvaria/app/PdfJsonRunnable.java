/*
 * Hands a JSONObject to PdfCheckFragment as a Runnable: mode 0 calls onBulkScanned and any other
 * mode calls onSingleResult.
 */
package org.zenvaria.app;

import org.json.JSONObject;

public final class PdfJsonRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final PdfCheckFragment fragment;
    public final JSONObject json;

    public PdfJsonRunnable(PdfCheckFragment pdfCheckFragment, JSONObject jSONObject, int i) {
        this.mode = i;
        this.fragment = pdfCheckFragment;
        this.json = jSONObject;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.fragment.onBulkScanned(this.json);
                return;
            // Any mode other than 0, including a negative value, treats the JSON as a single
            // result.
            default:
                this.fragment.onSingleResult(this.json);
                return;
        }
    }
}
