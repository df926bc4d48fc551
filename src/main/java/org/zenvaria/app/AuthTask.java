package org.zenvaria.app;

/**
 * Runnable that passes activity, text and form to one AuthActivity request.
 */
public final class AuthTask implements Runnable {
    public final int kind;
    public final AuthActivity activity;
    public final String text;
    public final c2.h form;

    public AuthTask(AuthActivity activity, String text, c2.h form, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.form = form;
    }

    @Override
    public final void run() {
        int i = this.kind;
        AuthActivity authActivity = this.activity;
        String str = this.text;
        c2.h form = this.form;
        // Only kind 0 requests login. Every other kind requests verification.
        if (i == 0) {
            AuthActivity$showLogin$1.requestLogin(authActivity, str, form);
        } else {
            AuthActivity$showOtp$1.requestVerify(authActivity, str, form);
        }
    }
}
