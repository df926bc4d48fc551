/*
 * Runnable that runs one of three static ProFragment operations, each taking a Context and the
 * fragment. Kind 0 calls runLoadBalance, kind 1 calls saveExcelTask and any other value calls
 * loadPricingTask.
 */
package org.zenvaria.app;

import android.content.Context;

public final class ProFragmentContextTask implements Runnable {
    public final int kind;
    public final Context context;
    public final ProFragment fragment;

    /**
     * This constructor fixes kind 1, the saveExcelTask branch.
     */
    public ProFragmentContextTask(Context context, ProFragment fragment) {
        this.kind = 1;
        this.context = context;
        this.fragment = fragment;
    }

    public ProFragmentContextTask(ProFragment fragment, Context context, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void run() {
        // Kind 2, and any value other than 0 or 1, reaches loadPricingTask.
        switch (this.kind) {
            case 0:
                ProFragment.runLoadBalance(this.context, this.fragment);
                break;
            case 1:
                ProFragment.saveExcelTask(this.context, this.fragment);
                break;
            default:
                ProFragment.loadPricingTask(this.context, this.fragment);
                break;
        }
    }
}
