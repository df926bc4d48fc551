/*
 * Runs one of two static PdfCheckFragment calls for a bulk row index as a Runnable.
 */
package org.zenvaria.app;

public final class BulkIndexRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final int index;

    /**
     * The first argument is the row index and the second is the mode, which is the reverse of the
     * field order.
     */
    public BulkIndexRunnable(int i, int i2) {
        this.mode = i2;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PdfCheckFragment.cancelBulkRow(this.index);
                return;
            default:
                PdfCheckFragment.pauseBulkRow(this.index);
                return;
        }
    }
}
