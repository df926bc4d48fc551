/*
 * Passes an Api.Resp to one of five AccountActivity result handlers, chosen by kind and wrapped as
 * a Runnable so it can be posted for later execution. The two constructors fill the same three
 * fields and differ only in parameter order, so a caller can pass the activity and the response
 * either way round.
 */
package org.zenvaria.app;

public final class AccountRespTask implements Runnable {
    public final int kind;
    public final AccountActivity activity;
    public final Api.Resp resp;

    public AccountRespTask(AccountActivity activity, Api.Resp resp, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.resp = resp;
    }

    public AccountRespTask(Api.Resp resp, AccountActivity activity, int kind) {
        this.kind = kind;
        this.resp = resp;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        AccountActivity accountActivity = this.activity;
        Api.Resp resp = this.resp;
        // Kind 4, or any value outside 0 to 3, goes to onReplyResult.
        switch (kind) {
            case 0:
                FeedbackAction.Companion.showFeedbackResult(accountActivity, resp);
                return;
            case 1:
                NewTicketAction.Companion.onTicketCreated(accountActivity, resp);
                return;
            case 2:
                ProfileUpdateAction.Companion.onProfileResult(accountActivity, resp);
                return;
            case 3:
                DeleteAccountAction.Companion.onDeleteResult(accountActivity, resp);
                return;
            default:
                TicketReplyAction.Companion.onReplyResult(accountActivity, resp);
                return;
        }
    }
}
