/*
 * Defers one of two PdfCheckFragment calls that need a Context: mode 0 runs showBusyAlert and any
 * other mode runs loadResultsState.
 */
package org.zenvaria.app;

import android.content.Context;

public final class PdfContextRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final PdfCheckFragment fragment;
    public final Context context;

    /**
     * The runnable holds this context until it runs, separately from the fragment's own context.
     */
    public PdfContextRunnable(PdfCheckFragment pdfCheckFragment, Context context, int i) {
        this.mode = i;
        this.fragment = pdfCheckFragment;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.fragment.showBusyAlert(this.context);
                return;
            default:
                this.fragment.loadResultsState(this.context);
                return;
        }
    }
}
