package org.zenvaria.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The Pro tab's file queue: each bought file is linked through Api34.proLink and fetched into the
 * work folder's Pro folder (resuming a partial file), and once more from another node when the
 * first one fails.
 */
object Downloads {
    private class Item(val isbn: String, val kind: String, val label: String)

    private val queue = ConcurrentLinkedQueue<Item>()

    fun dir(ctx: Context) = File(Store.workDir(ctx), "Pro")

    /** Queues the [kind] file ("pdf" or "cover") of [isbn]; returns the label progress reports use. */
    fun add(isbn: String, kind: String): String {
        val label = "$isbn ${if (kind == "cover") "cover" else "PDF"}"
        queue.add(Item(isbn, kind, label))
        return label
    }

    /**
     * Fetches every queued file, reporting (label, percent, "") while it runs, (label, 100, path)
     * when saved and (label, -1, reason) when it failed on both nodes or could not be linked.
     */
    @JvmStatic
    fun processQueue(ctx: Context, progress: Function3<String, Int, String, Unit>) {
        while (true) {
            val item = queue.poll() ?: return
            var failed = ""
            var why = ""
            for (attempt in 1..2) {
                val r = Api34.proLink(ctx, item.isbn, item.kind, failed)
                if (!r.ok) { why = Lang.detail(ctx, r).ifEmpty { "HTTP ${r.code}" }; break }
                val j = r.json()
                val out = File(dir(ctx), j.str("name", item.isbn + if (item.kind == "cover") ".png" else ".pdf"))
                try {
                    fetch(j.str("url"), out, j.optLong("size"), item.label, progress)
                    progress(item.label, 100, out.absolutePath)
                    why = ""
                    break
                } catch (e: Exception) {
                    why = e.message ?: e.toString()
                    failed = j.str("node")
                }
            }
            if (why.isNotEmpty()) progress(item.label, -1, why)
        }
    }

    private fun fetch(url: String, out: File, size: Long, label: String, progress: (String, Int, String) -> Unit) {
        out.parentFile?.mkdirs()
        val part = File(out.path + ".part")
        if (size in 1..part.length()) part.delete()
        val have = if (part.exists()) part.length() else 0L
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 30000
        if (have > 0) c.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = c.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            var done = if (code == HttpURLConnection.HTTP_PARTIAL) have else 0L
            val total = if (size > 0) size else done + c.contentLengthLong
            var last = -1
            c.inputStream.use { inp ->
                FileOutputStream(part, code == HttpURLConnection.HTTP_PARTIAL).use { o ->
                    val buf = ByteArray(16384)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                        done += n
                        val p = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                        if (p != last) { last = p; progress(label, p, "") }
                    }
                }
            }
            if (size > 0 && done != size) { if (done > size) part.delete(); throw IOException("$done of $size bytes") }
        } finally {
            c.disconnect()
        }
        out.delete()
        if (!part.renameTo(out)) throw IOException("cannot save ${out.name}")
    }
}
