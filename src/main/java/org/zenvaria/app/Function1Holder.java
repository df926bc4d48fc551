/*
 * Wraps a Kotlin Function1 callback in an object whose reference cannot be reassigned.
 */
package org.zenvaria.app;

import kotlin.jvm.functions.Function1;

public final class Function1Holder {
    public final Function1 callback;

    public Function1Holder(Function1 callback) {
        this.callback = callback;
    }
}
