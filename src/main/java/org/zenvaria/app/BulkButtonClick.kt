/*
 * Clears the bulk queue unless a download job is active, emptying the on-screen list at once while
 * the bridge-side clear runs on its own thread.
 */
package org.zenvaria.app

internal class BulkButtonClick(
    private val fragment: PdfCheckFragment,
) : Function0<Unit> {
    override fun invoke() {
                // Only a running download blocks clearing; other job kinds do not.
                if (CheckerService.active && CheckerService.currentKind == "download") {
            fragment.ui.alert(fragment.getString(R.string.bulk_title),
                fragment.getString(R.string.job_busy, fragment.getString(R.string.bulk_title)))
            return
        }
        Thread { clearBulk(fragment) }.start()
        fragment.bulkRows.clear()
        fragment.bulkAdapter.notifyDataSetChanged()
        fragment.bulkInfo.text = fragment.getString(R.string.bulk_empty)
    }

    companion object {
        fun clearBulk(fragment: PdfCheckFragment) {
            runCatching { Py.bridge().callAttr("bulk_clear") }
        }
    }
}
