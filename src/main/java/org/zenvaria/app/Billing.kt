package org.zenvaria.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Credit billing for checks: reserve credits before a job, offer plans on a
 * shortfall, then settle the unused part of the reservation.
 */
object Billing {
    /**
     * Dialogs and callbacks are posted here from worker threads, so the UI is only touched on the
     * main thread.
     */
    internal val main = Handler(Looper.getMainLooper())

    /** Shows [msg] in a plain OK dialog. */
    internal fun err(act: Activity, msg: String) {
        MaterialAlertDialogBuilder(act).setMessage(msg).setPositiveButton(act.getString(R.string.ok), null).show()
    }

    /** No credits left — offers the plans page. */
    fun noCredits(act: Activity) {
        MaterialAlertDialogBuilder(act)
            .setTitle(act.getString(R.string.shortfall_title))
            .setMessage(act.getString(R.string.no_credits_msg))
            .setPositiveButton(act.getString(R.string.buy_credits)) { _, _ -> open(act, "plans") }
            .setNegativeButton(act.getString(R.string.cancel), null).show()
    }

    /** No Pro credits left — offers the Pro plans page. */
    fun noProCredits(act: Activity) {
        MaterialAlertDialogBuilder(act)
            .setTitle(act.getString(R.string.shortfall_title))
            .setMessage(act.getString(R.string.no_pro_credits_msg))
            .setPositiveButton(act.getString(R.string.buy_pro_credits)) { _, _ ->
                open(act, "pro_plans")
            }
            .setNegativeButton(act.getString(R.string.cancel), null).show()
    }

    /** Checks that no [jobKind] job is running, prechecks the cost of [requested]
     *  units of [kind] and reserves them (or the affordable part) before calling
     *  [onGo]. Every refusal calls [onCancel] first. */
    fun reserveFlow(act: Activity, jobKind: String, kind: String, requested: Int, onGo: (Int) -> Unit, onCancel: () -> Unit) {
        // The job check and precheck run off the main thread. Every result, including refusals, is
        // posted back to main.
        Thread {
            val busy = Jobs.busyMessage(act, jobKind)
            // The busy check comes before the precheck, so nothing is priced or reserved while a
            // job of this kind is running.
            if (busy != null) { main.post { cancelWithMessage(onCancel, act, busy) }; return@Thread }
            val info = Api34.precheck(act, "main", kind, requested)
            if (!info.ok) { main.post { cancelWithDetail(onCancel, act, info) }; return@Thread }
            val j = info.json()
            val doReserve = BillingDoReserve(j, act, kind, onGo, onCancel, jobKind)
            main.post {
                // On a shortfall, offer to run with what is affordable.
                val affordable = j.optInt("affordable")
                // doReserve is called on the main thread but starts its own worker thread, so this
                // post does not block on the reservation.
                if (!j.optBoolean("short")) doReserve(requested)
                else if (affordable <= 0) { onCancel(); noCredits(act) }
                else shortfall(act, requested, affordable,
                    onYes = { doReserve(affordable) },
                    onNo = onCancel)
            }
        }.start()
    }

    @JvmStatic fun cancelWithMessage(onCancel: () -> Unit, act: Activity, msg: String) {
        onCancel(); err(act, msg)
    }

    @JvmStatic fun cancelWithDetail(onCancel: () -> Unit, act: Activity, info: Api.Resp) {
        onCancel(); err(act, Lang.detail(act, info))
    }

    /** Asks whether to continue with [affordable] of [requested] credits, with a
     *  button to the (Pro) plans page. */
    fun shortfall(
        act: Activity,
        requested: Int,
        affordable: Int,
        onYes: () -> Unit,
        onNo: () -> Unit,
        pro: Boolean = false,
    ): AlertDialog {
        val ui = Ui(act)
        val box = ui.vbox(20)
        ui.label(box, act.getString(R.string.shortfall_msg, requested, affordable), 15f)
        val row = ui.hbox()
        box.addView(row)
        // The button lambdas read d, which is assigned before show(), so no click can reach it
        // unset.
        lateinit var d: AlertDialog
        if (pro) {
            ui.button(row, act.getString(R.string.buy_pro_credits), "#7C3AED") {
                // dismiss() does not fire the cancel listener, so onNo is called explicitly and
                // runs once.
                d.dismiss()
                onNo()
                open(act, "pro_plans")
            }
        } else {
            ui.button(row, act.getString(R.string.buy_credits), outline = true) {
                d.dismiss()
                onNo()
                open(act, "plans")
            }
        }
        // Exactly one of onYes or onNo runs on every exit: a button press, or a back or outside
        // cancel.
        d = MaterialAlertDialogBuilder(act)
            .setTitle(act.getString(R.string.shortfall_title))
            .setView(box)
            .setPositiveButton(act.getString(R.string.yes_continue, affordable)) { _, _ -> onYes() }
            .setNegativeButton(act.getString(R.string.no)) { _, _ -> onNo() }
            .setOnCancelListener { onNo() }
            .create()
        d.show()
        return d
    }

    /** Opens the account screen on [page]. */
    fun open(act: Activity, page: String) {
        act.startActivity(Intent(act, AccountActivity::class.java).putExtra("page", page))
    }

    /** Settles a PDF reservation left behind by a check that is no longer running. */
    fun settleStale(ctx: Context) {
        // A live service means the check is running and its reservation is still in use.
        if (CheckerService.active) return
        val f = File(ctx.filesDir, "status.json")
        val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return
        // A status updated within the last 30 s still counts as running.
        if (j.optBoolean("running") && System.currentTimeMillis() / 1000.0 - j.optDouble("ts", 0.0) < 30.0) return
        // yes_new takes precedence over yes when present.
        val used = j.optInt(if (j.has("yes_new")) "yes_new" else "yes")
        // Any settle failure is swallowed here.
        runCatching { settleFor(ctx, "pdf", used) }
    }

    /** Settles the stored [jobKind] reservation with [used] credits, capped to the granted amount. */
    @Throws(JSONException::class)
    fun settleFor(ctx: Context, jobKind: String, used: Int) {
        // With no stored reservation there is nothing to settle.
        val r = Reservations.take(ctx, jobKind) ?: return
        val granted = r.optInt("granted")
        // For example, with granted 10, a used of 14 settles 10 and a used of -3 settles 0. A
        // missing granted caps the amount at 0.
        Api34.settle(ctx, r.optInt("id"), used.coerceIn(0, granted))
        CreditsCache.dirty = true
    }
}
