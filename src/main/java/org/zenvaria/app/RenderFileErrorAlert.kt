/*
 * Shows the given message under the error title through the fragment's ui.alert.
 */
package org.zenvaria.app

class RenderFileErrorAlert(private val fragment: InvoiceFragment) : (String) -> Unit {
    override fun invoke(message: String) {
        fragment.ui.alert(fragment.getString(R.string.error), message)
    }
}
