package org.zenvaria.app;

import android.app.Activity;
import android.content.Context;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * General Runnable that holds three untyped arguments. Kind decides which handler runs and how
 * first, second and third are cast, so each caller must store them in the order its case reads.
 */
public final class MultiArgTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Always kind 10. The activity goes into third and the string into second, matching the casts
     * in case 10.
     */
    public MultiArgTask(Function0 callback, Activity activity, String str) {
        this.kind = 10;
        this.first = callback;
        this.third = activity;
        this.second = str;
    }

    /**
     * Nothing ties kind to the argument types. A mismatch shows up as ClassCastException only when
     * run executes.
     */
    public MultiArgTask(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Always kind 7. The callback is stored in second and the activity in first, because case 7
     * reads them in that order.
     */
    public MultiArgTask(Function0 callback, AccountActivity accountActivity, Function1 function1) {
        this.kind = 7;
        this.second = callback;
        this.first = accountActivity;
        this.third = function1;
    }

    @Override
    public final void run() {
        Object obj = this.first;
        Object obj2 = this.second;
        Object obj3 = this.third;
        switch (this.kind) {
            case 0:
                AccountActivity$showNewTicket$2.createTicket((AccountActivity) obj, (String) obj2, (String) obj3);
                return;
            case 1:
                AccountActivity$showPayForm$5.onPaymentResult((AccountActivity) obj, (c2.h) obj2, (Api.Resp) obj3);
                return;
            case 2:
                AccountActivity$showProfile$1.updateProfile((AccountActivity) obj, (TextInputEditText) obj2, (TextInputEditText) obj3);
                return;
            case 3:
                AuthActivity$showOtp$1.onVerifyResult((AuthActivity) obj, (c2.h) obj2, (Api.Resp) obj3);
                return;
            case 4:
                PdfCheckFragment$showSingle$4.downloadSingle((PdfCheckFragment) obj, (String) obj2, (JSONObject) obj3);
                return;
            case 5:
                PriceFragment$start$go$1.startGo((PriceFragment) obj, (String) obj2, (JSONObject) obj3);
                return;
            case 6:
                PriceFragment$start$go$1.finishGo((Context) obj, (PriceFragment) obj2, (JSONObject) obj3);
                return;
            case 7:
                // Arguments are passed as second, first, third.
                AccountActivity.loadAndDeliver((Function0) obj2, (AccountActivity) obj, (Function1) obj3);
                return;
            case 8:
                AccountActivity.deliverIfAlive((AccountActivity) obj, (Function1) obj2, (Api.Resp) obj3);
                return;
            case 9:
                AuthActivity.onResendResult((Api.Resp) obj, (AuthActivity) obj2, (MaterialButton) obj3);
                return;
            case 10:
                // Reads third before second, matching the swapped storage in the kind 10
                // constructor.
                Billing.cancelWithMessage((Function0) obj, (Activity) obj3, (String) obj2);
                return;
            case 11:
                Billing.cancelWithDetail((Function0) obj, (Activity) obj2, (Api.Resp) obj3);
                return;
            case 12:
                BookFinderFragment.applySettings((BookFinderFragment) obj, (JSONObject) obj2, (JSONObject) obj3);
                return;
            case 13:
                CheckerService$tick$1.updateFromStatus((CheckerService) obj, (CheckerService$tick$1) obj2, (JSONObject) obj3);
                return;
            case 14:
                // The second argument is passed on uncast, as a plain Object.
                InvoiceFragment.onSendFinished((InvoiceFragment) obj, obj2, (androidx.fragment.app.E_2) obj3);
                return;
            case 15:
                MainActivity$poll$1.applyStatus((JSONObject) obj, (MainActivity) obj2, (MainActivity$poll$1) obj3);
                return;
            case 16:
                PdfCheckFragment.launchAfterCredit((PdfCheckFragment) obj, (Context) obj2, (JSONObject) obj3);
                return;
            case 17:
                PdfCheckFragment.handlePickedFile((PdfCheckFragment) obj, (Context) obj2, (File) obj3);
                return;
            case 18:
                PdfCheckFragment.clearPdfState((PdfCheckFragment) obj, (String) obj2, (Context) obj3);
                return;
            case 19:
                PdfCheckFragment.finishPickedFile((PdfCheckFragment) obj, (Serializable) obj2, (File) obj3);
                return;
            case 20:
                PdfCheckFragment.showResultsState((PdfCheckFragment) obj, (JSONObject) obj2, (JSONObject) obj3);
                return;
            case 21:
                PriceFragment.applySettings((PriceFragment) obj, (JSONObject) obj2, (JSONObject) obj3);
                return;
            case 22:
                PriceFragment.deliverResult((PriceFragment) obj, obj2, (Function1) obj3);
                return;
            case 23:
                PriceFragment.runInBackground((Function0) obj, (PriceFragment) obj2, (Function1) obj3);
                return;
            // Kind 24 and any unlisted value run the search task, so they need a Context, a List
            // and a ProFragment.
            default:
                ProFragment.runSearchTask((Context) obj, (List) obj2, (ProFragment) obj3);
                return;
        }
    }
}
