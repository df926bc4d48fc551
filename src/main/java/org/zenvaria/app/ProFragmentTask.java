/*
 * Runnable that hands a Context, a JSONArray and the fragment to one of two static ProFragment
 * operations. Kind 0 calls doBuyTask and any other kind calls buyQuoteTask. Both receive the same
 * three values in the same order, so the kind is the only thing that tells the two apart.
 */
package org.zenvaria.app;

import android.content.Context;

import org.json.JSONArray;

public final class ProFragmentTask implements Runnable {
    public final int kind;
    public final Context context;
    public final JSONArray array;
    public final ProFragment fragment;

    public ProFragmentTask(Context context, JSONArray array, ProFragment fragment, int kind) {
        this.kind = kind;
        this.context = context;
        this.array = array;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Context context = this.context;
        JSONArray array = this.array;
        ProFragment fragment = this.fragment;
        if (kind == 0) {
            ProFragment.doBuyTask(context, array, fragment);
        } else {
            ProFragment.buyQuoteTask(context, array, fragment);
        }
    }
}
