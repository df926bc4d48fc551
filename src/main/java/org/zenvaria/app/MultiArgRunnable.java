/*
 * Packs four untyped values and a mode into a Runnable that later calls one of nine methods on
 * AccountActivity, InvoiceFragment, PdfCheckFragment, PriceFragment or ProFragment. Each mode
 * casts the slots differently, so the constructor used and the values stored must agree with the
 * case that will run. A mismatch only shows up as a ClassCastException when run() executes. Two
 * constructors fix the mode at 1 or 6 and assign slots by type, while the other two take the mode
 * as an argument.
 */
package org.zenvaria.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiArgRunnable implements Runnable {
    // Selects which action run() performs
    public final int mode;
    public final Object host;
    public final Object data;
    public final Object arg;
    public final Object extra;

    /**
     * The caller must place values in the slots the chosen mode casts. For example, mode 7 expects
     * data FragmentActivity, arg String and extra Function0.
     */
    public MultiArgRunnable(Object host, Object data, Object arg, Object extra, int i) {
        this.mode = i;
        this.host = host;
        this.data = data;
        this.arg = arg;
        this.extra = extra;
    }

    public MultiArgRunnable(JSONObject jSONObject, AccountActivity accountActivity, LinearLayout linearLayout, TextView textView) {
        this.mode = 1;
        this.data = jSONObject;
        this.host = accountActivity;
        this.arg = linearLayout;
        this.extra = textView;
    }

    /**
     * Mode 6 stores the context in extra and the JSON in data, which matches the casts in case 6.
     */
    public MultiArgRunnable(PdfCheckFragment pdfCheckFragment, String str, Context context, JSONObject jSONObject) {
        this.mode = 6;
        this.host = pdfCheckFragment;
        this.arg = str;
        this.extra = context;
        this.data = jSONObject;
    }

    /**
     * Sets host to the fragment and puts the string in arg. For mode 4, data must be a JSONObject
     * and extra a String. For mode 5, data must be a String and extra a Function0.
     */
    public MultiArgRunnable(PdfCheckFragment pdfCheckFragment, String str, Object obj, Object obj2, int i) {
        this.mode = i;
        this.host = pdfCheckFragment;
        this.arg = str;
        this.data = obj;
        this.extra = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ((AccountActivity) this.host).fetchOrder((JSONObject) this.data, (String) this.arg, (MaterialButton) this.extra);
                return;
            case 1:
                ((AccountActivity) this.host).loadProPlans((JSONObject) this.data, (LinearLayout) this.arg, (TextView) this.extra);
                return;
            case 2:
                // Modes 2 and 3 call static InvoiceFragment methods and pass the fragment
                // explicitly as host.
                InvoiceFragment.sendInBackground((InvoiceFragment) this.host, (FragmentActivity) this.data, (Map) this.arg, (File) this.extra);
                return;
            case 3:
                InvoiceFragment.onDownloadFinished((InvoiceFragment) this.host, (JSONObject) this.data, (FragmentActivity) this.arg, (Api.Resp) this.extra);
                return;
            case 4:
                ((PdfCheckFragment) this.host).runSingleSearch((String) this.arg, (JSONObject) this.data, (String) this.extra);
                return;
            case 5:
                ((PdfCheckFragment) this.host).finishWhenFree((String) this.arg, (String) this.data, (Function0) this.extra);
                return;
            case 6:
                ((PdfCheckFragment) this.host).prepareFreshStart((String) this.arg, (Context) this.extra, (JSONObject) this.data);
                return;
            case 7:
                ((PriceFragment) this.host).startPrecheck((FragmentActivity) this.data, (String) this.arg, (Function0) this.extra);
                return;
            // Every mode outside 0 to 7 reaches ProFragment.onQuoteReady, so the slots must then
            // hold a ProFragment, an Api.Resp, a Context and a JSONArray.
            default:
                ProFragment.onQuoteReady((ProFragment) this.host, (Api.Resp) this.data, (Context) this.arg, (JSONArray) this.extra);
                return;
        }
    }
}
