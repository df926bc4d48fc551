/*
 * Acts as both an activity-result callback for a picked Uri and a Play services task failure
 * listener, and forwards each one to AccountActivity.
 */
package org.zenvaria.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;

public final class AccountResultCallback implements ActivityResultCallback<Uri>, OnFailureListener {
    // Selects which result handler runs
    public final int mode;
    public final AccountActivity activity;

    public AccountResultCallback(AccountActivity accountActivity, int i) {
        this.mode = i;
        this.activity = accountActivity;
    }

    @Override // OnFailureListener
    public void onFailure(Exception exc) {
        this.activity.onOcrFailed(exc);
    }

    @Override // ActivityResultCallback
    public void onActivityResult(Uri obj) {
        switch (this.mode) {
            case 0:
                this.activity.onShotPicked((Uri) obj);
                return;
            // Every mode other than 0 treats the Uri as a ticket photo.
            default:
                this.activity.onTicketPhotoPicked((Uri) obj);
                return;
        }
    }
}
