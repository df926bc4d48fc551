/*
 * Runs one of two fragment calls with a stored string: mode 0 passes it to
 * SingleDownloadAction.Companion.alertDownload and any other mode passes it to showSearchAlert.
 */
package org.zenvaria.app;

public final class PdfCheckStringRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final PdfCheckFragment fragment;
    public final String text;

    /**
     * The mode comes last, and the text is passed through unchanged.
     */
    public PdfCheckStringRunnable(PdfCheckFragment pdfCheckFragment, String str, int i) {
        this.mode = i;
        this.fragment = pdfCheckFragment;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                SingleDownloadAction.Companion.alertDownload(this.fragment, this.text);
                return;
            default:
                this.fragment.showSearchAlert(this.text);
                return;
        }
    }
}
