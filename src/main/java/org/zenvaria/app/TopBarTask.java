/*
 * Runnable that runs one of three Activity-level calls. Kind 0 calls TopBar's runSignOutRequest,
 * kind 1 calls redirectToAuth, and any other kind calls Updater.runCheck. The field is typed as
 * plain Activity, so any Activity subclass can be passed.
 */
package org.zenvaria.app;

import android.app.Activity;

public final class TopBarTask implements Runnable {
    public final int kind;
    public final Activity activity;

    public TopBarTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Activity activity = this.activity;
        switch (kind) {
            case 0:
                TopBar.Companion.runSignOutRequest(activity);
                return;
            case 1:
                TopBar.Companion.redirectToAuth(activity);
                return;
            default:
                Updater.runCheck(activity);
                return;
        }
    }
}
