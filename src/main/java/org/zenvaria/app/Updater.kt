/*
 * Checks for an app update on a worker thread and, when the response reports one, shows a Material
 * dialog on the main thread that can download and install it. Control runs check → runCheck →
 * (posted) checkOnMainThread → show; the update button leads to download, whose callback calls
 * install. The showing flag is shared between threads and keeps a second dialog from opening.
 * mainHandler carries every UI change made from worker threads.
 */
package org.zenvaria.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal object Updater {

    /** True while the update dialog is on-screen (so we don't stack a second one). */
    @Volatile private var showing = false

    /**
     * Bound to the main looper, so anything posted here may touch views; the worker threads below
     * never change views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Ping the endpoint; if an update exists, show the dialog on the main thread. */
    fun check(activity: Activity) {
        Thread { runCheck(activity) }.start()
    }

    @JvmStatic fun runCheck(activity: Activity) {
            // A thrown exception or a null result ends the check silently, as do a non-ok response
            // and an "available" flag that is false or absent.
            val resp = runCatching { Api34.update(activity) }.getOrNull() ?: return
            if (!resp.ok) return
            val json = resp.json()
            if (!json.optBoolean("available")) return
            mainHandler.post { checkOnMainThread(activity, json) }
    }

    @JvmStatic fun checkOnMainThread(activity: Activity, json: JSONObject) {
        // Checked again on the main thread because the activity may have begun finishing, or
        // another dialog may have opened, while the request ran.
        if (!activity.isFinishing && !showing) show(activity, json)
    }

    fun show(activity: Activity, json: JSONObject): AlertDialog {
        showing = true
        val required = json.optBoolean("required")
        val ui = Ui(activity)
        val box = ui.vbox(20)
        // Falls back to version_code when version_name is missing or empty, e.g. name absent and
        // code 42 shows "42".
        ui.label(box, activity.getString(R.string.update_version, json.optString("version_name").ifEmpty { json.optInt("version_code").toString() }), 15f)
        val notes = Lang.pick(activity, json.optString("changelog_en"), json.optString("changelog_hi"))
        if (notes.isNotBlank()) {
            ui.label(box, activity.getString(R.string.whats_new), 13f, "#64748B")
            ui.label(box, notes, 14f)
        }
        if (required) ui.label(box, activity.getString(R.string.update_required_note), 13f, "#B91C1C")
        // Hidden until a download starts; max 100 matches the percent values download reports.
        val bar = ui.progress(box).apply { visibility = View.GONE; max = 100 }
        val status = ui.label(box, "", 12f, "#64748B")

        // A required update is not cancelable and gets no Later button, so the update button is
        // its only action.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(if (required) R.string.update_required_title else R.string.update_available_title))
            .setView(box)
            .setCancelable(!required)
            .setPositiveButton(activity.getString(R.string.update_now), null) // override below to prevent auto-dismiss
            .apply { if (!required) setNegativeButton(activity.getString(R.string.later)) { d, w -> clearShowingOnClick(d, w) } }
            .create()

        // getButton returns the button only once the dialog is showing, which is why the listener
        // is installed here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { btn -> onDownloadButtonClick(bar, activity, json, status, btn) }
        }
        // Runs on every dismissal, not only Later, so showing is reset however the dialog closes.
        dialog.setOnDismissListener { clearShowingOnDismiss(it) }
        dialog.show()
        return dialog
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic fun clearShowingOnClick(d: DialogInterface?, w: Int) {
        showing = false
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic fun clearShowingOnDismiss(d: DialogInterface?) {
        showing = false
    }

    @JvmStatic fun onDownloadButtonClick(bar: LinearProgressIndicator, activity: Activity, json: JSONObject, status: TextView, btn: View) {
                // Disabled so a second tap cannot start another download into the same .part file;
                // the callback re-enables it after success or failure, allowing a retry.
                btn.isEnabled = false
                bar.visibility = View.VISIBLE
                download(activity, json.optString("url"), json.optInt("version_code"), bar, status) { file ->
                    btn.isEnabled = true
                    if (file != null) install(activity, file)
                }
    }

    @JvmStatic fun onDownloadProgress(bar: LinearProgressIndicator, pct: Int, status: TextView, activity: Activity) {
        bar.setProgressCompat(pct, true); status.text = activity.getString(R.string.downloading_pct, pct)
    }

    @JvmStatic fun showRetrying(status: TextView, activity: Activity) {
        status.text = activity.getString(R.string.retrying)
    }

    private fun download(activity: Activity, url: String, versionCode: Int, bar: LinearProgressIndicator, status: TextView, done: (File?) -> Unit) {
        Thread {
            val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
            // Files from other versions are deleted, while this version's .part and finished .apk
            // are kept for resuming or reuse.
            dir.listFiles()?.filterNot { it.name.startsWith("bookfinder_$versionCode") }?.forEach { it.delete() }
            val part = File(dir, "bookfinder_$versionCode.apk.part")
            val finalFile = File(dir, "bookfinder_$versionCode.apk")

            fun attempt() {
                // A non-empty .part file means an earlier attempt stopped partway, so a Range
                // request asks only for the remaining bytes.
                var existing = part.length()
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                if (existing > 0) conn.setRequestProperty("Range", "bytes=$existing-")
                val code = conn.responseCode
                val resumed = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) error("HTTP $code")
                // A 206 reply's length covers only the remainder, so bytes already on disk are
                // added, e.g. 4 MB on disk plus 6 MB remaining gives total 10 MB. A 200 reply
                // means the server ignored the Range, so the file is truncated and written from
                // zero.
                val total = if (resumed) existing + conn.contentLengthLong else conn.contentLengthLong
                RandomAccessFile(part, "rw").use { out ->
                    if (resumed) out.seek(existing) else { out.setLength(0); existing = 0 }
                    val buf = ByteArray(65536)
                    conn.inputStream.use { input ->
                        var n = input.read(buf)
                        while (n >= 0) {
                            out.write(buf, 0, n); existing += n
                            // Unknown length (-1) gives 0. Example: 5,000,000 of 10,000,000 bytes
                            // gives 50. One update is posted per chunk of up to 64 KiB.
                            val pct = if (total > 0) (existing * 100 / total).toInt() else 0
                            mainHandler.post { onDownloadProgress(bar, pct, status, activity) }
                            n = input.read(buf)
                        }
                    }
                }
                // Renamed only after the stream reached its end, which the reuse check below
                // relies on.
                part.renameTo(finalFile)
            }

            // A previously completed download is reused without fetching again.
            var ok = finalFile.exists() && finalFile.length() > 0L
            var tries = 0
            // Up to five attempts. A failed attempt keeps its partial bytes, so the next one
            // resumes. The waits grow as 2, 4, 6, 8 and 10 seconds, and a wait follows the fifth
            // failure as well.
            while (!ok && tries < 5) {
                tries++
                ok = runCatching { attempt() }.isSuccess
                if (!ok) { mainHandler.post { showRetrying(status, activity) }; Thread.sleep(2000L * tries) }
            }
            // Posted so done runs on the main thread, where it changes the button.
            mainHandler.post {
                if (ok) { status.text = activity.getString(R.string.download_done); done(finalFile) }
                else { status.text = activity.getString(R.string.download_failed); done(null) }
            }
        }.start()
    }

    private fun install(activity: Activity, apk: File) {
        // From Android O the app needs the user's unknown-sources permission. Without it the user
        // is sent to settings, and the update button must be tapped again; the finished file is
        // then reused without downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            MaterialAlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.allow_install))
                .setPositiveButton(activity.getString(R.string.open_settings)) { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
                .show()
            return
        }
        // The authority must match a FileProvider configured for this app whose paths include the
        // updates cache directory, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        // The read grant lets the package installer open the content URI.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
