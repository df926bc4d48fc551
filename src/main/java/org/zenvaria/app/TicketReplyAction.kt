/*
 * Sends a support-ticket reply when invoked. The message is trimmed and posted on a background
 * thread, and the result is handled on the main thread through mainHandler. A successful reply
 * recreates the activity; a failure shows an alert with the error detail.
 */
package org.zenvaria.app

import com.google.android.material.textfield.TextInputEditText

class TicketReplyAction(
    private val msg: TextInputEditText,
    private val activity: AccountActivity,
    private val id: Int,
) : () -> Unit {
    companion object {
        fun onReplyResult(
            activity: AccountActivity,
            resp: Api.Resp,
        ) {
            // recreate rebuilds the screen, so the new reply appears without any manual list
            // update.
            if (resp.ok) {
                activity.recreate()
            } else {
                activity.ui.alert(
                    activity.getString(R.string.support_cases),
                    Lang.detail(activity, resp),
                )
            }
        }

        fun sendReply(
            activity: AccountActivity,
            id: Int,
            body: String,
        ) {
            val r = Api34.replyTicket(activity, id, body)
            activity.mainHandler.post { onReplyResult(activity, r) }
        }
    }

    override fun invoke() {
        val body = msg.text.toString().trim()
        // Blank or whitespace-only input returns without any request.
        if (body.isEmpty()) {
            return
        }
        // The request runs off the main thread; the result is posted back to it.
        Thread { sendReply(activity, id, body) }.start()
    }
}
