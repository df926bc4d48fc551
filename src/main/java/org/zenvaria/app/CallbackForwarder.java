package org.zenvaria.app;

import kotlin.jvm.functions.Function1;

public final class CallbackForwarder implements Z0.g {
    // Selects which callback receives the result
    public final int mode;
    public final Function1 callback;

    /**
     * Mode 0 forwards results to AccountActivity, and any other mode to Scanner.
     */
    public CallbackForwarder(Function1 function1, int i) {
        this.mode = i;
        this.callback = function1;
    }

    @Override // Z0.g
    public final void q(Object obj) {
        switch (this.mode) {
            case 0:
                AccountActivity.invokeCallback(this.callback, obj);
                return;
            default:
                Scanner.dispatchScanResult(this.callback, obj);
                return;
        }
    }
}
