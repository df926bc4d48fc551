/*
 * Starts a login or verification request on AuthActivity as a Runnable, passing the stored text
 * and the button held in the shared ObjectRef. Kind 0 selects requestLogin and any other kind
 * selects requestVerify.
 */
package org.zenvaria.app;

public final class AuthTask implements Runnable {
    public final int kind;
    public final AuthActivity activity;
    public final String text;
    public final kotlin.jvm.internal.Ref.ObjectRef form;

    public AuthTask(AuthActivity activity, String text, kotlin.jvm.internal.Ref.ObjectRef form, int kind) {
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
        kotlin.jvm.internal.Ref.ObjectRef form = this.form;
        if (i == 0) {
            // element is read here when the task runs, so a button assigned to the holder after
            // construction is the one that gets used.
            authActivity.requestLogin(str, (com.google.android.material.button.MaterialButton) form.element);
        } else {
            authActivity.requestVerify(str, (com.google.android.material.button.MaterialButton) form.element);
        }
    }
}
