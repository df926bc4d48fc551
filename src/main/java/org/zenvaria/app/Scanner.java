/*
 * Starts the Play services code scanner for book barcodes and passes the cleaned scanned value to
 * the caller's callback. scan builds options for three formats and attaches two listeners on the
 * main thread. The success listener routes through CallbackForwarder and dispatchScanResult into a
 * digit filter, and the failure listener is built from the context. Only errors thrown while
 * setting up the scan are caught here and shown as the scan_failed toast.
 */
package org.zenvaria.app;

import kotlin.Result;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function1;

public final class Scanner {
    public static final Scanner INSTANCE = new Scanner();

    private Scanner() {
    }

    public final void scan(Fragment fragment, Function1<? super String, Unit> function1) {
        GmsBarcodeScannerOptions build;
        Task<Barcode> startScan;
        Intrinsics.checkNotNullParameter(fragment, "f");
        Intrinsics.checkNotNullParameter(function1, "onIsbn");
        Context requireContext = fragment.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        // Stays null on success and becomes a Result failure if setup throws.
        Object obj = null;
        try {
            // EAN-13, EAN-8 and UPC-A
            build = new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A).build();
            Intrinsics.checkNotNullExpressionValue(build, "build(...)");
            // startScan returns a Task at once, and the scanned Barcode arrives later through the
            // listeners.
            startScan = GmsBarcodeScanning.getClient(requireContext, build).startScan();
            // Keeps only the digits and 'X' of the scanned value and passes them on
            Function1 isbnListener = new Function1() {
                public Object invoke(Object value) {
                    invoke((Barcode) value);
                    return Unit.INSTANCE;
                }

                public final void invoke(Barcode barcode) {
                    String rawValue = barcode.getRawValue();
                    if (rawValue != null) {
                        StringBuilder sb = new StringBuilder();
                        // Walks the raw value one character at a time, keeping the order of the
                        // kept characters.
                        int length = rawValue.length();
                        int i = 0;
                        while (i < length) {
                            char charAt = rawValue.charAt(i);
                            // Only uppercase 'X' survives besides digits, so "978-0-306-40615-7"
                            // becomes "9780306406157" and a lowercase x is dropped.
                            if (Character.isDigit(charAt) || charAt == 'X') {
                                sb.append(charAt);
                            }
                            i++;
                        }
                        String sb2 = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
                        // A value with no kept characters never reaches the callback and shows
                        // nothing.
                        String str = sb2.length() > 0 ? sb2 : null;
                        if (str != null) {
                            function1.invoke(str);
                        }
                    }
                }
            };
            // Mode 1 sends the Barcode through Scanner.dispatchScanResult into isbnListener.
            CallbackForwarder successListener = new CallbackForwarder(isbnListener, 1);
            Task<Barcode> task = startScan;
            // getClass() serves only as a null check on the task.
            task.getClass();
            // Both listeners run on the main thread.
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, successListener);
            task.addOnFailureListener(executor, new FileCallback(requireContext));
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        // A scan that fails after starting goes to the failure listener, not here.
        Throwable exceptionOrNull = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
        if (exceptionOrNull != null) {
            Ui ui = new Ui(requireContext);
            String string = requireContext.getString(R.string.scan_failed);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            ui.toast(string);
        }
    }

    /**
     * Shows the scan_failed toast, and the exception is only null-checked.
     */
    public static void reportScanFailure(Context context, Exception e) {
        Intrinsics.checkNotNullParameter(context, "$ctx");
        Intrinsics.checkNotNullParameter(e, "it");
        Ui ui = new Ui(context);
        String string = context.getString(R.string.scan_failed);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        ui.toast(string);
    }

    /**
     * Invokes the function with obj as given, and the isbnListener bridge casts it to Barcode.
     */
    public static void dispatchScanResult(Function1 function1, Object obj) {
        Intrinsics.checkNotNullParameter(function1, "$tmp0");
        function1.invoke(obj);
    }
}
