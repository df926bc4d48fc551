/*
 * Shows a payment order's remaining time as minutes:seconds, rescheduling itself every second
 * until the expiry passes.
 */
package org.zenvaria.app

import android.widget.TextView

class PayTimerTick(
    private val expires: Long,
    private val skew: Long,
    private val timer: TextView,
    private val activity: AccountActivity
) : Runnable {
    override fun run() {
        // Subtracting skew aligns the device clock with the expiry's clock. For example, 125000 ms
        // left displays as 2:05.
        val l = expires - (System.currentTimeMillis() - skew)
        if (l <= 0L) {
            timer.text = activity.getString(R.string.pay_order_expired)
        } else {
            timer.text = activity.getString(
                R.string.pay_order_expires,
                String.format("%d:%02d", l / 60000L, (l / 1000L) % 60)
            )
            activity.mainHandler.postDelayed(this, 1000L)
        }
    }
}
