package org.zenvaria.app

import android.app.Activity
import org.json.JSONObject

/** Reserves credits off the main thread, then starts the job with what was granted. */
internal class BillingDoReserve(
    private val json: JSONObject,
    private val act: Activity,
    private val kind: String,
    private val onGo: (Int) -> Unit,
    private val onCancel: () -> Unit,
    private val jobKind: String,
) : (Int) -> Unit {
    /**
     * Called on the main thread. The reservation runs on a worker thread, and onGo/onCancel are
     * always posted back to main.
     */
    override fun invoke(count: Int) {
        Thread {
            // Unlimited plans or a zero unit cost need no reservation.
            if (json.optBoolean("unlimited") || json.optInt("unit") == 0) { Billing.main.post { onGo(count) }; return@Thread }
            val challenge = Api34.reserve(act, kind, count)
            Billing.main.post { completeReserve(challenge, onCancel, act, jobKind, onGo) }
        }.start()
    }

    /**
     * Runs on the main thread, posted from invoke.
     */
    private companion object {
        /** Records a granted reservation and starts the job; a 402 offers plans, other errors are shown. */
        fun completeReserve(challenge: Api.Resp, onCancel: () -> Unit, act: Activity, jobKind: String, onGo: (Int) -> Unit) {
            if (!challenge.ok) {
                onCancel()
                if (challenge.code == 402) Billing.noCredits(act) else Billing.err(act, Lang.detail(act, challenge))
            } else {
                val reservation = challenge.json()
                Reservations.put(act, jobKind, reservation.optInt("reservation_id"), reservation.optInt("granted"))
                CreditsCache.dirty = true
                // granted may be less than the count asked for. onGo gets that amount, or 0 if the
                // field is missing.
                onGo(reservation.optInt("granted"))
            }
        }
    }
}
