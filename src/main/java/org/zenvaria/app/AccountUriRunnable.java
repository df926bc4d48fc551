/*
 * Defers one of two AccountActivity calls on a stored Uri to a Runnable: mode 0 runs
 * copyShotAndOcr and every other mode runs copyTicketPhoto.
 */
package org.zenvaria.app;

import android.net.Uri;

public final class AccountUriRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final AccountActivity activity;
    public final Uri uri;

    /**
     * The mode is the last argument, so a caller passing 0 gets copyShotAndOcr.
     */
    public AccountUriRunnable(AccountActivity accountActivity, Uri uri, int i) {
        this.mode = i;
        this.activity = accountActivity;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.copyShotAndOcr(this.uri);
                return;
            default:
                this.activity.copyTicketPhoto(this.uri);
                return;
        }
    }
}
