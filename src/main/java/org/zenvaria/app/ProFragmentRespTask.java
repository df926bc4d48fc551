/*
 * Runnable that delivers an Api.Resp to a static ProFragment handler together with the fragment
 * and a Context. Kind 0 routes it to onBuyResult, and every other kind routes it to
 * onSearchResult.
 */
package org.zenvaria.app;

import android.content.Context;

public final class ProFragmentRespTask implements Runnable {
    public final int kind;
    public final ProFragment fragment;
    public final Api.Resp resp;
    public final Context context;

    public ProFragmentRespTask(ProFragment fragment, Api.Resp resp, Context context, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.resp = resp;
        this.context = context;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Api.Resp resp = this.resp;
        ProFragment fragment = this.fragment;
        Context context = this.context;
        if (kind == 0) {
            ProFragment.onBuyResult(fragment, resp, context);
        } else {
            ProFragment.onSearchResult(fragment, resp, context);
        }
    }
}
