/*
 * Checks a support case's subject and message, then creates the ticket with the activity's
 * attached photo on a background thread. On success it reports the case number, opens the tickets
 * screen and finishes the activity. Otherwise it shows an alert.
 */
package org.zenvaria.app

import com.google.android.material.textfield.TextInputEditText

class NewTicketAction(
    private val sub: TextInputEditText,
    private val msg: TextInputEditText,
    private val activity: AccountActivity
) : Function0<Unit> {
    override fun invoke() {
        val subText = sub.text.toString().trim()
        val msgText = msg.text.toString().trim()
        // Lengths are checked after trimming, so a subject of "  ab " counts as 2 characters and
        // is rejected.
        if (subText.length < 3 || msgText.length < 5) {
            activity.ui.toast(activity.getString(R.string.case_need_text))
        } else {
            Thread { createTicket(activity, subText, msgText) }.start()
        }
    }

    companion object {
        fun createTicket(activity: AccountActivity, subText: String, msgText: String) {
            val r = Api34.newTicket(activity, subText, msgText, activity.ticketPhoto)
            activity.mainHandler.post { onTicketCreated(activity, r) }
        }

        fun onTicketCreated(activity: AccountActivity, r: Api.Resp) {
            if (!r.ok) {
                activity.ui.alert(
                    activity.getString(R.string.support_cases),
                    Lang.detail(activity, r)
                )
                return
            }
            // The case number is read from the response's "number" field and is empty when that
            // field is absent.
            activity.ui.toast(activity.getString(R.string.case_created, r.json().optString("number")))
            activity.go("tickets")
            activity.finish()
        }
    }
}
