/*
 * Pairs a PdfCheckFragment with a bulk row index and calls a BulkRowAction companion method for
 * that row when run.
 */
package org.zenvaria.app;

public final class PdfCheckIndexRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final PdfCheckFragment fragment;
    public final int index;

    /**
     * The argument order decides the mode: putting the index first gives mode 1, which calls
     * resumeRow.
     */
    public PdfCheckIndexRunnable(int i, PdfCheckFragment pdfCheckFragment) {
        this.mode = 1;
        this.fragment = pdfCheckFragment;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PdfCheckFragment fragment = this.fragment;
                BulkRowAction.Companion.startDownload(this.index, fragment);
                return;
            default:
                BulkRowAction.Companion.resumeRow(this.index, this.fragment);
                return;
        }
    }

    /**
     * Putting the fragment first gives mode 0, which calls startDownload, so swapping the
     * arguments changes the action.
     */
    public PdfCheckIndexRunnable(PdfCheckFragment pdfCheckFragment, int i) {
        this.mode = 0;
        this.fragment = pdfCheckFragment;
        this.index = i;
    }
}
