/*
 * Starts a download job for this row alone, with its id as the only entry of the ids array.
 */
package org.zenvaria.app

import org.json.JSONArray
import org.json.JSONObject

internal class BulkRowDownloadAction(
    private val fragment: PdfCheckFragment,
    private val rowId: Int,
) : Function0<Unit> {
    override fun invoke() {
                Jobs.start(fragment.requireContext(), "download",
            JSONObject().put("ids", JSONArray().put(rowId)))
    }
}
