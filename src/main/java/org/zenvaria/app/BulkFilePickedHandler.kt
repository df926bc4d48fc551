/*
 * Passes a picked file straight to the fragment's bulk scan.
 */
package org.zenvaria.app

import java.io.File

internal class BulkFilePickedHandler(
    private val fragment: PdfCheckFragment,
) : Function1<File, Unit> {
    override fun invoke(f: File) {
                fragment.scanBulk(f)
    }
}
