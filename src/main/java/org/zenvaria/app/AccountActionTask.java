/*
 * Runs one of several AccountActivity actions as a Runnable, so the call can be posted for later
 * execution. The integer kind picks the action, and both fields are fixed at construction.
 */
package org.zenvaria.app;

public final class AccountActionTask implements Runnable {
    public final int kind;
    public final AccountActivity activity;

    public AccountActionTask(AccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        AccountActivity accountActivity = this.activity;
        // Kinds 0 to 2 each have their own call. Kind 3 or any other value, including a negative
        // one, reaches the navigateToAuth branch.
        switch (kind) {
            case 0:
                accountActivity.refreshCredits();
                return;
            case 1:
                LogoutAction.Companion.logoutInBackground(accountActivity);
                return;
            case 2:
                accountActivity.markPhotoSelected();
                return;
            default:
                LogoutAction.Companion.navigateToAuth(accountActivity);
                return;
        }
    }
}
