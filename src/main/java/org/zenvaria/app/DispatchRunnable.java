/*
 * Turns one of two parameterless static calls into a Runnable: mode 0 runs
 * Notifier.reloadInvoiceFragment and any other mode runs Py.runWarmUp.
 */
package org.zenvaria.app;

public final class DispatchRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;

    public DispatchRunnable(int i) {
        this.mode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Notifier.reloadInvoiceFragment();
                return;
            default:
                Py.runWarmUp();
                return;
        }
    }
}
