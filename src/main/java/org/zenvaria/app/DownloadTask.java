/*
 * Runnable that carries the arguments for one of three download-related calls, on
 * ProDownloadProgress, InvoiceFragment or Updater. Each constructor fixes kind and fills the
 * generic first, second and third slots plus an int, so the constructor overload chosen decides
 * which branch run takes. The slot order differs between constructors, and run casts each slot
 * back to the type its branch expects.
 */
package org.zenvaria.app;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int index;

    /**
     * Kind 0: first holds the fragment, second the text and third the detail string.
     */
    public DownloadTask(ProFragment fragment, String text, int index, String detail) {
        this.kind = 0;
        this.first = fragment;
        this.second = text;
        this.index = index;
        this.third = detail;
    }

    /**
     * Kind 1: the slots hold the activity, the invoice and the fragment, in that order.
     */
    public DownloadTask(FragmentActivity activity, JSONObject invoice, InvoiceFragment fragment, int index) {
        this.kind = 1;
        this.first = activity;
        this.second = invoice;
        this.third = fragment;
        this.index = index;
    }

    /**
     * Kind 2: first holds the progress indicator, second the TextView and third the Activity, and
     * the int goes into index.
     */
    public DownloadTask(LinearProgressIndicator progress, int value, TextView view, Activity activity) {
        this.kind = 2;
        this.first = progress;
        this.index = value;
        this.second = view;
        this.third = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int value = this.index;
        Object obj = this.first;
        Object obj2 = this.second;
        Object obj3 = this.third;
        // The constructors only ever set kind to 0, 1 or 2, so the default branch serves kind 2.
        switch (kind) {
            case 0:
                ProDownloadProgress.onDownloadProgress((ProFragment) obj, (String) obj2, value, (String) obj3);
                return;
            case 1:
                InvoiceFragment.downloadInBackground((FragmentActivity) obj, (JSONObject) obj2, (InvoiceFragment) obj3, value);
                return;
            default:
                Updater.onDownloadProgress((LinearProgressIndicator) obj, value, (TextView) obj2, (Activity) obj3);
                return;
        }
    }
}
