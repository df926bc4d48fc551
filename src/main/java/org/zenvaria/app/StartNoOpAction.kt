package org.zenvaria.app

/**
 * Shared callback for places that need a Function0 with no effect.
 */
internal object StartNoOpAction : Function0<Unit> {
    override fun invoke() {
                // intentionally does nothing
    }
}
