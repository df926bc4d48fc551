package org.zenvaria.app;

import android.net.Uri;

/**
 * onFailure ignores the mode and always reports an OCR failure.
 */
public final class AccountResultCallback implements c.b_2, Z0.f_2 {
    // Selects which result handler runs
    public final int mode;
    public final AccountActivity activity;

    public AccountResultCallback(AccountActivity accountActivity, int i) {
        this.mode = i;
        this.activity = accountActivity;
    }

    @Override // Z0.f_2
    public void onFailure(Exception exc) {
        AccountActivity.onOcrFailed(this.activity, exc);
    }

    @Override // c.b_2
    public void onActivityResult(Object obj) {
        // Mode 0 handles a picked screenshot, and any other mode a ticket photo.
        switch (this.mode) {
            case 0:
                AccountActivity.onShotPicked(this.activity, (Uri) obj);
                return;
            default:
                AccountActivity.onTicketPhotoPicked(this.activity, (Uri) obj);
                return;
        }
    }
}
