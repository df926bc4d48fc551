/*
 * Resumes one bulk row through the bridge off the main thread, then posts back to start a download
 * job for that row id.
 */
package org.zenvaria.app

import org.json.JSONArray
import org.json.JSONObject

internal class BulkRowAction(
    private val rowId: Int,
    private val fragment: PdfCheckFragment,
) : Function0<Unit> {
    override fun invoke() {
                // Any failure of the resume call is swallowed, so no job is posted.
                Thread { runCatching { resumeRow(rowId, fragment) } }.start()
    }

    companion object {
        fun resumeRow(i: Int, fragment: PdfCheckFragment) {
            Py.bridge().callAttr("bulk_resume_row", i)
            fragment.handler.post { startDownload(i, fragment) }
        }

        fun startDownload(i: Int, fragment: PdfCheckFragment) {
            // Skips the job if the fragment detached in the meantime, because requireContext would
            // throw.
            if (fragment.isAdded) {
                val ids = JSONArray().put(i)
                Jobs.start(fragment.requireContext(), "download", JSONObject().put("ids", ids))
            }
        }
    }
}
