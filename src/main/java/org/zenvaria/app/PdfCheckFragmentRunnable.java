/*
 * Defers one of five fragment actions to a Runnable, chosen by the mode. Modes 0 to 2 go through
 * companion helpers on other classes with the fragment as argument, mode 3 runs
 * refreshCreditsAfterSearch, and any other value runs loadBulkRows.
 */
package org.zenvaria.app;

public final class PdfCheckFragmentRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final PdfCheckFragment fragment;

    public PdfCheckFragmentRunnable(PdfCheckFragment pdfCheckFragment, int i) {
        this.mode = i;
        this.fragment = pdfCheckFragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BulkButtonClick.Companion.clearBulk(this.fragment);
                return;
            case 1:
                PauseButtonAction.Companion.enablePauseButton(this.fragment);
                return;
            case 2:
                SingleDownloadAction.Companion.toastAndRefresh(this.fragment);
                return;
            case 3:
                this.fragment.refreshCreditsAfterSearch();
                return;
            default:
                this.fragment.loadBulkRows();
                return;
        }
    }
}
