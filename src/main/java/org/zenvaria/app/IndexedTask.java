/*
 * Runnable that pairs an int with an owner object. Kind 0 starts an invoice fetch on an
 * AccountActivity for that index. Any other kind treats the owner as a Kotlin Function1 and
 * invokes it with the index.
 */
package org.zenvaria.app;

import kotlin.jvm.functions.Function1;

public final class IndexedTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;

    public IndexedTask(int i, int kind, Object obj) {
        this.kind = kind;
        this.owner = obj;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InvoiceOpener.Companion.startInvoiceFetch((AccountActivity) this.owner, this.index);
                break;
            default:
                ((Function1) this.owner).invoke(this.index);
                break;
        }
    }
}
