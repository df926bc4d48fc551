/*
 * Posts one of two no-argument AuthActivity calls as a Runnable: kind 0 calls loadProfile, and any
 * other value calls finishVerify.
 */
package org.zenvaria.app;

public final class AuthActionTask implements Runnable {
    public final int kind;
    public final AuthActivity activity;

    public AuthActionTask(AuthActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        AuthActivity authActivity = this.activity;
        if (kind == 0) {
            authActivity.loadProfile();
        } else {
            authActivity.finishVerify();
        }
    }
}
