/*
 * Carries an Api.Resp and a LinearLayout into one of four AccountActivity render calls as a
 * Runnable, and the mode chosen at construction picks the call.
 */
package org.zenvaria.app;

import android.widget.LinearLayout;

public final class AccountRespRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final Api.Resp resp;
    public final AccountActivity activity;
    public final LinearLayout layout;

    public AccountRespRunnable(Api.Resp resp, AccountActivity accountActivity, LinearLayout linearLayout, int i) {
        this.mode = i;
        this.resp = resp;
        this.activity = accountActivity;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.renderPayments(this.resp, this.layout);
                return;
            case 1:
                this.activity.renderPlans(this.resp, this.layout);
                return;
            case 2:
                this.activity.renderNotifications(this.resp, this.layout);
                return;
            // Modes other than 0, 1 and 2 reach renderDashboard. The numbering differs from
            // AccountLayoutRunnable, where 0 is the dashboard and the default is payments.
            default:
                this.activity.renderDashboard(this.resp, this.layout);
                return;
        }
    }
}
