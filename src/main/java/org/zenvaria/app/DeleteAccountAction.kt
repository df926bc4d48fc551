/*
 * Sends an account deletion request with the trimmed reason text on a background thread. The
 * result is then posted back through the activity's main handler, which shows an alert with either
 * a confirmation or the response's detail text.
 */
package org.zenvaria.app

import com.google.android.material.textfield.TextInputEditText

class DeleteAccountAction(private val activity: AccountActivity, private val reason: TextInputEditText) : Function0<Unit> {
    override fun invoke() {
        Thread { deleteAccount(activity, reason) }.start()
    }

    companion object {
        fun deleteAccount(activity: AccountActivity, reason: TextInputEditText) {
            val r = Api.deleteRequest(activity, reason.text.toString().trim())
            activity.mainHandler.post { onDeleteResult(activity, r) }
        }

        fun onDeleteResult(activity: AccountActivity, r: Api.Resp) {
            activity.ui.alert(
                activity.getString(R.string.delete_account),
                if (r.ok) activity.getString(R.string.delete_submitted) else r.detail()
            )
        }
    }
}
