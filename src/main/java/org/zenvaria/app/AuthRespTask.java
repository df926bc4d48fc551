/*
 * Passes a login or registration response back to AuthActivity as a Runnable. Kind 0 calls
 * onLoginResult and any other kind calls onRegisterResult; both receive the button, the response
 * and the text.
 */
package org.zenvaria.app;

public final class AuthRespTask implements Runnable {
    public final int kind;
    public final AuthActivity activity;
    /**
     * A Kotlin Ref.ObjectRef holder. The button is read from its element when the task runs, not
     * at construction, so whatever element holds at that moment is passed, and it must be a
     * MaterialButton.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef form;
    public final Api.Resp resp;
    public final String text;

    public AuthRespTask(AuthActivity activity, kotlin.jvm.internal.Ref.ObjectRef form, Api.Resp resp, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.form = form;
        this.resp = resp;
        this.text = text;
    }

    @Override
    public final void run() {
        int i = this.kind;
        AuthActivity authActivity = this.activity;
        kotlin.jvm.internal.Ref.ObjectRef form = this.form;
        Api.Resp resp = this.resp;
        String text = this.text;
        if (i == 0) {
            authActivity.onLoginResult((com.google.android.material.button.MaterialButton) form.element, resp, text);
        } else {
            authActivity.onRegisterResult((com.google.android.material.button.MaterialButton) form.element, resp, text);
        }
    }
}
