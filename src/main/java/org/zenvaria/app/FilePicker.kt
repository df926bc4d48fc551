/*
 * Lets a fragment pick any document and turns it into a copy in the cache's "picked" folder. pick
 * stores the two callbacks and then launches the content chooser. onLauncherResult takes a picker
 * and the returned uri, copies the document on a new thread and posts the result back to the main
 * thread. The result is dropped if the fragment has been removed in the meantime.
 */
package org.zenvaria.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Picks a document and hands it on as a cache File with the document's own name. Build it while
 * the fragment is created (it registers the launcher).
 */
class FilePicker(private val fragment: Fragment) {
    /**
     * These are the callbacks from the latest pick; a new pick replaces them, so only the last
     * caller gets the result.
     */
    private var onFile: ((File) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.GetContent(), FileCallback(this))

    fun pick(onFile: (File) -> Unit, onError: (String) -> Unit) {
        this.onFile = onFile
        this.onError = onError
        try {
            launcher.launch("*/*")
        } catch (e: Exception) {
            onError(fragment.getString(R.string.cannot_open))
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** Copies [uri] off the main thread; a null uri (cancelled) does nothing. */
        @JvmStatic
        fun onLauncherResult(p: FilePicker, uri: Uri?) {
            // onFile is null until the first pick, and the context is null once the fragment is
            // detached; either way nothing is delivered.
            val onFile = p.onFile ?: return
            val ctx = p.fragment.context?.applicationContext ?: return
            if (uri == null) return
            Thread {
                val r = runCatching { copy(ctx, uri) }
                main.post {
                    // If the fragment was removed while copying, neither callback runs, and the
                    // copy stays in the cache.
                    if (!p.fragment.isAdded) return@post
                    r.onSuccess(onFile).onFailure { p.onError?.invoke(ctx.getString(R.string.file_read_failed)) }
                }
            }.start()
        }

        private fun copy(ctx: Context, uri: Uri): File {
            val cr = ctx.contentResolver
            // The name comes from the provider's display name, then the uri's last path segment,
            // then "file"; errors from the query are swallowed.
            val name = runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull() ?: uri.lastPathSegment ?: "file"
            val dir = File(ctx.cacheDir, "picked").apply { mkdirs() }
            // Only the part after the last slash is kept, so "a/b.pdf" becomes "b.pdf". A later
            // pick with the same name overwrites the earlier copy.
            val out = File(dir, name.substringAfterLast('/').ifEmpty { "file" })
            (cr.openInputStream(uri) ?: throw java.io.IOException("no stream")).use { i ->
                out.outputStream().use { i.copyTo(it) }
            }
            return out
        }
    }
}
