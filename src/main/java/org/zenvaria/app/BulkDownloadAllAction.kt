/*
 * Starts a download job with an empty ids array and records the request in the fragment log.
 */
package org.zenvaria.app

import org.json.JSONArray
import org.json.JSONObject

internal class BulkDownloadAllAction(
    private val fragment: PdfCheckFragment,
) : Function0<Unit> {
    override fun invoke() {
                Jobs.start(fragment.requireContext(), "download",
            JSONObject().put("ids", JSONArray()))
        fragment.log.add(fragment.getString(R.string.download_all))
    }
}
