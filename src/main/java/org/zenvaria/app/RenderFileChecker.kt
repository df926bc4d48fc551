/*
 * Checks a picked file for InvoiceFragment: it deletes the file and shows an alert if the name
 * fails InvoiceRules.fileOk or the size exceeds 10 MiB (10,485,760 bytes); otherwise it stores the
 * file as extra and renders it.
 */
package org.zenvaria.app

import java.io.File

class RenderFileChecker(private val fragment: InvoiceFragment) : (File) -> Unit {
    override fun invoke(file: File) {
        when {
            !InvoiceRules.fileOk(file.name) -> {
                file.delete()
                fragment.ui.alert(fragment.getString(R.string.error), fragment.getString(R.string.inv_err_file_type))
            }
            file.length() > 10 * 1024 * 1024 -> {
                file.delete()
                fragment.ui.alert(fragment.getString(R.string.error), fragment.getString(R.string.inv_err_file_size))
            }
            else -> {
                fragment.extra = file
                fragment.renderFile()
            }
        }
    }
}
