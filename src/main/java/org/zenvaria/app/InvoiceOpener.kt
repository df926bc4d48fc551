/*
 * Fetches an invoice by id on a background thread. On the main thread it writes the response body
 * to an HTML file in the cache directory and hands that file to a viewer app through a content
 * URI. A failed request shows an alert instead.
 */
package org.zenvaria.app

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class InvoiceOpener(private val activity: AccountActivity, private val pid: Int) : Function0<Unit> {
    override fun invoke() {
        Thread { startInvoiceFetch(activity, pid) }.start()
    }

    companion object {
        fun startInvoiceFetch(activity: AccountActivity, pid: Int) {
            val r = Api.call(activity, "GET", "/api/v1/invoices/$pid")
            activity.mainHandler.post { onInvoiceResult(activity, r, pid) }
        }

        fun onInvoiceResult(activity: AccountActivity, r: Api.Resp, pid: Int) {
            if (!r.ok) {
                activity.ui.alert(
                    activity.getString(R.string.open_invoice),
                    r.detail()
                )
                return
            }
            // Each id maps to one file name, so fetching the same invoice again overwrites the
            // earlier copy.
            val f = File(activity.cacheDir, "invoice_$pid.html")
            f.writeText(r.body)
            // The authority must match a FileProvider declared for this package, and the
            // read-grant flag below lets the viewer open the file.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", f)
            try {
                activity.startActivity(
                    Intent("android.intent.action.VIEW").setDataAndType(
                        uri,
                        "text/html"
                    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (e: ActivityNotFoundException) {
                // Reached when no installed app handles HTML content.
                activity.ui.toast(activity.getString(R.string.cannot_open))
            }
        }
    }
}
