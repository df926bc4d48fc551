/*
 * Routes button clicks to one of two handlers through four untyped slots whose meaning depends on
 * which constructor set the mode. The PdfCheckFragment constructor sets mode 0 and sends the click
 * to the fragment's bulk adapter. The Updater constructor sets mode 1 and calls
 * Updater.onDownloadButtonClick with the clicked view added.
 */
package org.zenvaria.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.json.JSONObject;

public final class ClickDispatchListener implements View.OnClickListener {
    // Selects which click handler runs
    public final int mode;
    public final JSONObject json;
    public final Object extra;
    public final Object host;
    public final Object target;

    /**
     * Mode 1 is the Updater download button. Here extra, host and target hold the progress bar, the
     * activity and the text view.
     */
    public ClickDispatchListener(LinearProgressIndicator extra, Activity activity, JSONObject jSONObject, TextView textView) {
        this.mode = 1;
        this.json = jSONObject;
        this.extra = extra;
        this.host = activity;
        this.target = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            // The casts match the slot layout of the mode 0 constructor. The fragment is asked for
            // its adapter when the click happens, not when the listener is built.
            case 0:
                ((PdfCheckFragment) this.host).getBulkAdapter().onDownloadClick(this.json, (String) this.extra, (PdfCheckFragment.BulkAdapter.VH) this.target);
                return;
            default:
                Updater.onDownloadButtonClick((LinearProgressIndicator) this.extra, (Activity) this.host, this.json, (TextView) this.target, view);
                return;
        }
    }

    public ClickDispatchListener(JSONObject jSONObject, String str, PdfCheckFragment pdfCheckFragment, PdfCheckFragment.BulkAdapter.VH vh) {
        this.mode = 0;
        this.json = jSONObject;
        this.extra = str;
        this.host = pdfCheckFragment;
        this.target = vh;
    }
}
