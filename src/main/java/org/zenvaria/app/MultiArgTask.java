/*
 * Runnable that carries up to three untyped arguments for one of 25 calls, on account, auth,
 * billing, PDF check, price, book finder, checker service, invoice, status and Pro screen classes;
 * kind picks the call. Run reads the three slots once and casts them per branch. Callers must
 * therefore store each argument in the slot and with the type its branch expects, otherwise a
 * ClassCastException is thrown only when the task runs. Instance-method branches mostly take their
 * receiver from first, but kinds 6, 9, 13 and 23 take it from second.
 */
package org.zenvaria.app;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class MultiArgTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes kind 10. The Activity goes into third and the string into second, which is the layout
     * case 10 reads when it calls cancelWithMessage.
     */
    public MultiArgTask(Function0 callback, Activity activity, String str) {
        this.kind = 10;
        this.first = callback;
        this.third = activity;
        this.second = str;
    }

    /**
     * General form for every other kind: the arguments land in first, second and third as given,
     * and the caller supplies the kind.
     */
    public MultiArgTask(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Fixes kind 7. The AccountActivity goes into first and the callback into second, so the
     * parameter order here differs from the slot order.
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
        // The two fixed-kind constructors produce kinds 7 and 10. Every other branch depends on
        // the caller passing the matching kind to the general constructor.
        switch (this.kind) {
            case 0:
                NewTicketAction.Companion.createTicket((AccountActivity) obj, (String) obj2, (String) obj3);
                return;
            case 1:
                PaymentAction.Companion.onPaymentResult((AccountActivity) obj, (kotlin.jvm.internal.Ref.ObjectRef) obj2, (Api.Resp) obj3);
                return;
            case 2:
                ProfileUpdateAction.Companion.updateProfile((AccountActivity) obj, (TextInputEditText) obj2, (TextInputEditText) obj3);
                return;
            // second must be an ObjectRef, and the button is taken from its element when the task
            // runs, not when the task was built.
            case 3:
                ((AuthActivity) obj).onVerifyResult((MaterialButton) ((kotlin.jvm.internal.Ref.ObjectRef) obj2).element, (Api.Resp) obj3);
                return;
            case 4:
                SingleDownloadAction.Companion.downloadSingle((PdfCheckFragment) obj, (String) obj2, (JSONObject) obj3);
                return;
            case 5:
                ((PriceFragment) obj).startGo((String) obj2, (JSONObject) obj3);
                return;
            case 6:
                ((PriceFragment) obj2).finishGo((Context) obj, (JSONObject) obj3);
                return;
            case 7:
                ((AccountActivity) obj).loadAndDeliver((Function0) obj2, (Function1) obj3);
                return;
            case 8:
                ((AccountActivity) obj).deliverIfAlive((Function1) obj2, (Api.Resp) obj3);
                return;
            case 9:
                ((AuthActivity) obj2).onResendResult((Api.Resp) obj, (MaterialButton) obj3);
                return;
            case 10:
                Billing.cancelWithMessage((Function0) obj, (Activity) obj3, (String) obj2);
                return;
            // Unlike kind 10, this branch takes the Activity from second and a response from
            // third.
            case 11:
                Billing.cancelWithDetail((Function0) obj, (Activity) obj2, (Api.Resp) obj3);
                return;
            case 12:
                ((BookFinderFragment) obj).applySettings((JSONObject) obj2, (JSONObject) obj3);
                return;
            case 13:
                ((CheckerService.Tick) obj2).update((JSONObject) obj3);
                return;
            // second is passed uncast as Object, so onSendFinished receives whatever value the
            // caller stored.
            case 14:
                InvoiceFragment.onSendFinished((InvoiceFragment) obj, obj2, (FragmentActivity) obj3);
                return;
            case 15:
                StatusPoll.applyStatus((JSONObject) obj, (MainActivity) obj2, (StatusPoll) obj3);
                return;
            case 16:
                ((PdfCheckFragment) obj).launchAfterCredit((Context) obj2, (JSONObject) obj3);
                return;
            case 17:
                ((PdfCheckFragment) obj).handlePickedFile((Context) obj2, (File) obj3);
                return;
            case 18:
                ((PdfCheckFragment) obj).clearPdfState((String) obj2, (Context) obj3);
                return;
            case 19:
                ((PdfCheckFragment) obj).finishPickedFile((Serializable) obj2, (File) obj3);
                return;
            case 20:
                ((PdfCheckFragment) obj).showResultsState((JSONObject) obj2, (JSONObject) obj3);
                return;
            case 21:
                ((PriceFragment) obj).applySettings((JSONObject) obj2, (JSONObject) obj3);
                return;
            case 22:
                ((PriceFragment) obj).deliverResult(obj2, (Function1) obj3);
                return;
            case 23:
                ((PriceFragment) obj2).runInBackground((Function0) obj, (Function1) obj3);
                return;
            // Kind 24, and any value above 23 or below 0, ends here and treats first as a Context,
            // second as a List and third as a ProFragment.
            default:
                ProFragment.runSearchTask((Context) obj, (List) obj2, (ProFragment) obj3);
                return;
        }
    }
}
