/*
 * Shows a message from the checker flow as a fragment toast.
 */
package org.zenvaria.app

internal class CheckerToastHandler(
    private val fragment: PdfCheckFragment,
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
                fragment.ui.toast(msg)
    }
}
