/*
 * Adapts a Kotlin Function1 to a Play services success listener and passes the task result on,
 * either directly or through Scanner.dispatchScanResult.
 */
package org.zenvaria.app;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class CallbackForwarder implements OnSuccessListener<Object> {
    // Selects which callback receives the result
    public final int mode;
    public final Function1 callback;

    public CallbackForwarder(Function1 function1, int i) {
        this.mode = i;
        this.callback = function1;
    }

    @Override // OnSuccessListener
    public final void onSuccess(Object obj) {
        switch (this.mode) {
            case 0:
                this.callback.invoke(obj);
                return;
            // Scanner.dispatchScanResult only null-checks the function and then invokes it with
            // obj, so both modes reach the same callback.
            default:
                Scanner.dispatchScanResult(this.callback, obj);
                return;
        }
    }
}
