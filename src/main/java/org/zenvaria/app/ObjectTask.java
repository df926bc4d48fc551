/*
 * Runnable carrying two untyped arguments for one of 22 calls on classes such as
 * DeleteAccountAction, ProIsbnFile, AccountActivity, AuthActivity, CheckerService, Downloads,
 * InvoiceFragment, HeartbeatLoop, StatusPoll, PdfCheckFragment, PollJob, ProFragment,
 * SettingsDialog and Updater. kind selects the branch, and run casts first and second to the types
 * that branch needs, so a wrong pairing fails with ClassCastException when the task runs. In most
 * branches first is the receiver or the leading argument, but kinds 7, 11 and 13 take their main
 * object from second.
 */
package org.zenvaria.app;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The parameter order is first, kind, second, so the kind sits between the two objects.
     */
    public ObjectTask(Object obj, int kind, Object second) {
        this.kind = kind;
        this.first = obj;
        this.second = second;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object obj = this.first;
        Object obj2 = this.second;
        switch (kind) {
            case 0:
                DeleteAccountAction.Companion.deleteAccount((AccountActivity) obj, (TextInputEditText) obj2);
                return;
            case 1:
                ProIsbnFile.onIsbnsLoaded((ProFragment) obj, (List) obj2);
                return;
            case 2:
                ProIsbnFile.readIsbnsTask((ProFragment) obj, (File) obj2);
                return;
            case 3:
                ((AccountActivity) obj).ocrAndShow((File) obj2);
                return;
            case 4:
                ((AuthActivity) obj).requestResend((MaterialButton) obj2);
                return;
            case 5:
                ((AuthActivity) obj).showNetFailure((String) obj2);
                return;
            case 6:
                CheckerService.pushOfflineIfLost((Function1) obj, (ConnectivityManager) obj2);
                return;
            // first is ignored here; only the Tick in second is used.
            case 7:
                ((CheckerService.Tick) obj2).fetchStatusAndPost();
                return;
            case 8:
                Downloads.processQueue((Context) obj, (Function3) obj2);
                return;
            case 9:
                InvoiceFragment.onListLoaded((InvoiceFragment) obj, (Api.Resp) obj2);
                return;
            case 10:
                InvoiceFragment.fetchInvoices((InvoiceFragment) obj, (Context) obj2);
                return;
            // first is ignored here, and the MainActivity comes from second.
            case 11:
                HeartbeatLoop.beat((MainActivity) obj2);
                return;
            case 12:
                StatusPoll.fetchStatus((MainActivity) obj, (StatusPoll) obj2);
                return;
            // The fragment is in second and the File in first, the reverse of kind 14, where the
            // fragment is in first.
            case 13:
                ((PdfCheckFragment) obj2).runBulkScan((File) obj);
                return;
            case 14:
                ((PdfCheckFragment) obj).applyBulkRows((JSONArray) obj2);
                return;
            case 15:
                PollJob.doStartJob((PollJob) obj, (JobParameters) obj2);
                return;
            case 16:
                ProFragment.onPricingLoaded((ProFragment) obj, (Api.Resp) obj2);
                return;
            // second is passed through uncast, so any result value reaches onSaveExcelResult
            // unchanged.
            case 17:
                ProFragment.onSaveExcelResult((ProFragment) obj, obj2);
                return;
            case 18:
                // showResultToast receives a Ui here, not a SettingsDialog.
                SettingsDialog.showResultToast((Ui) obj, obj2);
                return;
            case 19:
                SettingsDialog.runWork((Function0) obj, (Ui) obj2);
                return;
            case 20:
                Updater.checkOnMainThread((Activity) obj, (JSONObject) obj2);
                return;
            // Kind 21, and every value outside 0 to 20, treats first as a TextView and second as
            // an Activity.
            default:
                Updater.showRetrying((TextView) obj, (Activity) obj2);
                return;
        }
    }
}
