/*
 * Wraps one of four AccountActivity calls on a shared LinearLayout as a Runnable, and the mode
 * fixed at construction chooses the call.
 */
package org.zenvaria.app;

import android.widget.LinearLayout;

public final class AccountLayoutRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final AccountActivity activity;
    public final LinearLayout layout;

    public AccountLayoutRunnable(AccountActivity accountActivity, LinearLayout linearLayout, int i) {
        this.mode = i;
        this.activity = accountActivity;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.fetchDashboard(this.layout);
                return;
            case 1:
                this.activity.fetchNotifications(this.layout);
                return;
            case 2:
                this.activity.fetchPlans(this.layout);
                return;
            // Any mode other than 0, 1 or 2 lands here, so a mistyped mode runs fetchPayments
            // instead of failing.
            default:
                this.activity.fetchPayments(this.layout);
                return;
        }
    }
}
