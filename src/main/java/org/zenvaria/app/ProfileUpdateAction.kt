/*
 * Sends the trimmed name and mobile number on a background thread. On the main thread it either
 * stores the returned user in the session and confirms with a toast, or shows the error detail in
 * an alert.
 */
package org.zenvaria.app

import com.google.android.material.textfield.TextInputEditText

class ProfileUpdateAction(
    private val activity: AccountActivity,
    private val name: TextInputEditText,
    private val mobile: TextInputEditText
) : Function0<Unit> {
    override fun invoke() {
        Thread { updateProfile(activity, name, mobile) }.start()
    }

    companion object {
        fun updateProfile(activity: AccountActivity, name: TextInputEditText, mobile: TextInputEditText) {
            val r = Api.updateProfile(
                activity,
                name.text.toString().trim(),
                mobile.text.toString().trim()
            )
            activity.mainHandler.post { onProfileResult(activity, r) }
        }

        fun onProfileResult(activity: AccountActivity, r: Api.Resp) {
            if (r.ok) {
                val u = r.json().optJSONObject("user")
                // The existing access and refresh tokens are saved again alongside the new user
                // object. If the response has no user, the session is left unchanged.
                if (u != null) Api.saveSession(activity, Api.access(activity), Api.refresh(activity), u)
                activity.ui.toast(activity.getString(R.string.save_profile))
            } else {
                activity.ui.alert(activity.getString(R.string.profile), r.detail())
            }
        }
    }
}
