/*
 * Builds and posts two kinds of notifications: a job-finished alert under one fixed id, and server
 * bulletins fetched by pollAndShow. Each path creates both channels before posting and routes taps
 * to MainActivity through open, with an optional "tab" extra. pollAndShow keeps a "last_id"
 * watermark in the "bf_notif" preferences. It sends the watermark to Api.poll, posts what comes
 * back only when a watermark already existed, saves the server's new value, and queues an invoice
 * reload on the main thread. Exceptions from building or posting are discarded in post.
 */
package org.zenvaria.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts job-completion alerts and the notifications polled from the server.
 */
object Notifier {

    /**
     * runCatching drops any exception, so callers never see a failed post.
     */
    private fun post(context: Context, notifId: Int, builder: NotificationCompat.Builder) {
        runCatching { NotificationManagerCompat.from(context).notify(notifId, builder.build()) }
    }

    /** Fire an alert for a just-finished job. */
    fun jobDone(
        ctx: Context,
        kind: String,
        title: String,
        done: Int,
        failed: Int,
        total: Int,
        stoppedEarly: Boolean,
        result: JSONObject?,
        error: String? = null,
    ) {
        // On Android O and later a notification needs its channel to exist before it is posted.
        channels(ctx)
        // An error outranks stoppedEarly when the title is chosen.
        val head = when {
            error != null -> ctx.getString(R.string.job_failed_title, title)
            stoppedEarly -> ctx.getString(R.string.job_stopped_title, title)
            else -> ctx.getString(R.string.job_done_title, title)
        }
        var body = ctx.getString(R.string.job_done_body, done, total, failed)
        if (result != null) {
            body += "\n" + ctx.getString(R.string.result_saved,
                result.optString("name"), result.optString("location"))
        }
        // Only the first 300 characters of the error are kept.
        if (error != null) body += "\n" + error.take(300)

        val nb = NotificationCompat.Builder(ctx, CH_DONE)
        nb.setSmallIcon(R.drawable.ic_stat)
        nb.setContentTitle(head)
        nb.setContentText(body)
        nb.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        nb.setAutoCancel(true)
        // "download" jobs open the "pdf" tab; any other kind is passed through as the tab name.
        nb.setContentIntent(open(ctx, if (kind == "download") "pdf" else kind, 3))
        // Shortcut straight into the file when we know it.
        if (result != null) {
            // The Open action is added only when Results.openIntent returns an intent for this
            // result.
            Results.openIntent(ctx, result)?.let { intent ->
                nb.addAction(0, ctx.getString(R.string.open),
                    PendingIntent.getActivity(ctx, 5, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }
        // Every job alert uses ID_DONE, so a new one replaces the previous one.
        post(ctx, ID_DONE, nb)
    }

    /** Poll the server for new bulletins and show them. Returns the server's last_id. */
    @Throws(JSONException::class)
    fun pollAndShow(ctx: Context): Int {
        val prefs = ctx.getSharedPreferences("bf_notif", Context.MODE_PRIVATE)
        // -1 means never polled; the server is still sent max(-1, 0) = 0.
        val sinceId = prefs.getInt("last_id", -1)
        val result = Api.poll(ctx, max(sinceId, 0))
        // On a failed call the watermark is left unsaved and returned unchanged.
        if (!result.ok) return sinceId
        val data = result.json()
        data.optJSONObject("pro")?.let { ProStatus.update(ctx, it) }
        // If the response lacks last_id, the old watermark is kept.
        val lastId = data.optInt("last_id", sinceId)
        // First poll ever: just record the watermark, don't dump an inbox of old posts.
        if (sinceId >= 0) {
            channels(ctx)
            val list = data.optJSONArray("notifications")
            for (i in 0 until (list?.length() ?: 0)) {
                val n = list!!.getJSONObject(i)
                // optString returns "" when a key is absent, so a missing or blank title_hi falls
                // back to title; body works the same way.
                val title = (if (hindi(ctx)) n.optString("title_hi") else "").ifEmpty { n.optString("title") }
                val body = (if (hindi(ctx)) n.optString("body_hi") else "").ifEmpty { n.optString("body") }
                // Offset by 1000 to keep clear of the job-done alert id.
                val nb = NotificationCompat.Builder(ctx, CH_ALERTS)
                nb.setSmallIcon(R.drawable.ic_stat)
                nb.setContentTitle(title)
                nb.setContentText(body)
                nb.setStyle(NotificationCompat.BigTextStyle().bigText(body))
                nb.setAutoCancel(true)
                // The priority applies on devices before O; from O onward the channel's importance
                // applies.
                nb.priority = NotificationCompat.PRIORITY_HIGH
                // Invoice bulletins open the "invoice" tab with request code 6; all others open
                // MainActivity without a tab extra, using code 4.
                nb.setContentIntent(if (n.optString("kind") == "invoice") open(ctx, "invoice", 6)
                    else open(ctx, null, 4))
                // Example: id 7 maps to 1007, and id 5007 also maps to 1007, so ids 5000 apart
                // share a slot and the later one replaces the earlier.
                post(ctx, 1000 + n.optInt("id") % 5000, nb)
            }
        }
        // This is saved on the first poll as well, so the next poll only returns newer bulletins.
        prefs.edit().putInt("last_id", lastId).apply()
        // Reload the open Invoices tab when any notification concerns invoices.
        for (i in 0 until (data.optJSONArray("notifications")?.length() ?: 0)) {
            if (data.optJSONArray("notifications")!!.optJSONObject(i)?.optString("kind") == "invoice") {
                // Posted to the main looper, at most once per poll because of the break.
                Handler(Looper.getMainLooper()).post(DispatchRunnable(0))
                break
            }
        }
        return lastId
    }

    /**
     * Does nothing when there is no current activity or no InvoiceFragment tagged "invoice".
     */
    @JvmStatic
    fun reloadInvoiceFragment() {
        (MainActivity.getCurrent()?.supportFragmentManager?.findFragmentByTag("invoice") as? InvoiceFragment)?.load()
    }

    /**
     * Only the first, primary locale is checked.
     */
    private fun hindi(context: Context) =
        context.resources.configuration.locales[0].language == "hi"

    /**
     * The request codes differ (3, 4, 5, 6) because PendingIntent matching ignores extras. With
     * the same code, FLAG_UPDATE_CURRENT would overwrite the tab extra of an earlier notification.
     */
    private fun open(context: Context, tab: String?, code: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (tab != null) intent.putExtra("tab", tab)
        return PendingIntent.getActivity(context, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun channels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an id that already exists does not add a duplicate, so calling
        // this before every post is harmless.
        nm.createNotificationChannel(NotificationChannel(CH_DONE, context.getString(R.string.channel_done), NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(CH_ALERTS, context.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH))
    }


    const val CH_DONE = "booktools_done"
    const val CH_ALERTS = "booktools_alerts"
    /**
     * Fixed id for job alerts, below the 1000 offset used for bulletins with non-negative ids.
     */
    private const val ID_DONE = 12
}
