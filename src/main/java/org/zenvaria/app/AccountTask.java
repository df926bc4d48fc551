/*
 * Runs one of three AccountActivity operations that each take an int plus one more object. The
 * payload is stored as Object and cast in run according to kind. The first constructor fixes kind
 * 0 and pairs a response with an index, while the second lets the caller choose both the kind and
 * the payload.
 */
package org.zenvaria.app;

import com.google.android.material.textfield.TextInputEditText;

public final class AccountTask implements Runnable {
    public final int kind;
    public final AccountActivity activity;
    public final int index;
    /**
     * Its runtime type must match the kind: Api.Resp for 0, TextInputEditText for 1 and String for
     * any other kind. A mismatch throws ClassCastException only when run executes.
     */
    public final Object payload;

    public AccountTask(Api.Resp resp, AccountActivity activity, int index) {
        this.kind = 0;
        this.payload = resp;
        this.activity = activity;
        this.index = index;
    }

    public AccountTask(AccountActivity activity, int index, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The same int goes to all three branches, and each callee gives it its own meaning.
        int value = this.index;
        switch (this.kind) {
            case 0:
                InvoiceOpener.Companion.onInvoiceResult(this.activity, (Api.Resp) this.payload, value);
                return;
            case 1:
                FeedbackAction.Companion.submitFeedback(this.activity, value, (TextInputEditText) this.payload);
                return;
            default:
                TicketReplyAction.Companion.sendReply(this.activity, value, (String) this.payload);
                return;
        }
    }
}
