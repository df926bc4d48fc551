/*
 * Hands a file picked for checking to the fragment's onPicked.
 */
package org.zenvaria.app

import java.io.File

internal class CheckerFilePickedHandler(
    private val fragment: PdfCheckFragment,
) : Function1<File, Unit> {
    override fun invoke(f: File) {
                fragment.onPicked(f)
    }
}
