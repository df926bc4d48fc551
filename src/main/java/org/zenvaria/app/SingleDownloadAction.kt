/*
 * Queues one link as a bulk row and downloads it. Bridge calls run on a background thread, and
 * every UI update is posted back through the fragment's handler. The handler side checks that the
 * view still exists before showing anything.
 */
package org.zenvaria.app

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

internal class SingleDownloadAction(
    private val fragment: PdfCheckFragment,
    private val link: String,
    private val info: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
                Thread { downloadSingle(fragment, link, info) }.start()
    }

    companion object {
        /** Adds the link as a row to the bulk queue and starts a download job for the
         *  newest row. If the service is busy, only its busy message is shown. */
        fun downloadSingle(fragment: PdfCheckFragment, link: String, info: JSONObject) {
            // Returns from the thread before any row is built, so nothing is queued.
            Jobs.busyMessage(fragment.requireContext(), "download")?.let {
                fragment.handler.post { alertDownload(fragment, it) }
                return
            }
            File(fragment.requireContext().cacheDir, "single_dl_${System.currentTimeMillis()}.json")
            // Missing info fields become empty strings through optString, so the row always
            // carries all five keys.
            val row = JSONObject().put("link", link)
                .put("title", info.optString("title"))
                .put("isbn", info.optString("isbn"))
                .put("year", info.optString("year"))
                .put("pages", info.optString("pages"))
            // A bridge or parse failure is shown in place of the toast and refresh.
            val queued = runCatching {
                Py.bridge().callAttr("bulk_add_one", row.toString())
                // If the response has no rows array, this yields null.
                val all = JSONObject(Py.bridge().callAttr("bulk_list").toString()).optJSONArray("rows")
                // The last listed row is taken as the one just added; for rows with ids 4, 7 and
                // 9, the job gets id 9.
                val newest = all?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } }?.lastOrNull()
                if (newest != null) {
                    // If the rows array is null or empty, no job starts, yet the result still
                    // counts as success.
                    Jobs.start(CheckerApp.getCtx(), "download",
                        JSONObject().put("ids", JSONArray().put(newest.optInt("id"))))
                }
            }
            fragment.handler.post {
                // On failure, the alert shows the exception's toString, which is its class name
                // and message.
                if (queued.isSuccess) toastAndRefresh(fragment) else alertDownload(fragment, queued.exceptionOrNull().toString())
            }
        }

        fun alertDownload(fragment: PdfCheckFragment, message: String) {
            if (fragment.view != null) {
                fragment.ui.alert(fragment.getString(R.string.download_this), message)
            }
        }

        fun toastAndRefresh(fragment: PdfCheckFragment) {
            if (fragment.view == null) return
            fragment.ui.toast(fragment.getString(R.string.download_this))
            fragment.refreshBulk()
        }
    }
}
