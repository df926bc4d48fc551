/*
 * Renders the response of a ticket list request into a container. It draws either a red error
 * label or one card per ticket, each showing number, subject, status and update time. Tapping a
 * card navigates to that ticket through openTicket.
 */
package org.zenvaria.app

import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class TicketListCallback(
    private val activity: AccountActivity,
    private val container: LinearLayout,
) : (Api.Resp) -> Unit {
    override fun invoke(resp: Api.Resp) {
        // On failure only the error label is added and no cards are built.
        if (!resp.ok) {
            activity.ui.label(
                container,
                Lang.detail(activity, resp),
                13f,
                "#B91C1C",
            )
            return
        }
        // A missing items array counts as empty, so the no-cases label appears and the loop does
        // nothing.
        val items = resp.json().optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) {
            activity.ui.label(container, activity.getString(R.string.no_cases))
        }
        var i = 0
        val n = items.length()
        while (i < n) {
            val it = items.getJSONObject(i)
            val c = activity.ui.card(container, "")
            val row = activity.ui.hbox()
            c.addView(row)
            activity.ui.label(
                row,
                it.optString("number") + "  ·  " + it.optString("subject"),
                14.5f,
            ).layoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            activity.statusPill(row, it.optString("status"))
            activity.ui.label(
                c,
                activity.getString(
                    R.string.updated_at,
                    activity.ts(it.optDouble("updated")),
                ),
                12f,
                "#64748B",
            )
            // The whole card (the parent of the content box) opens the ticket.
            (c.parent as View).setOnClickListener { v -> openTicket(activity, it, v) }
            i++
        }
    }

    companion object {
        /**
         * optInt yields 0 when the ticket has no id, so go then receives 0.
         */
        fun openTicket(
            a: AccountActivity,
            t: JSONObject,
            v: View,
        ) {
            a.go("ticket", t.optInt("id"))
        }
    }
}
