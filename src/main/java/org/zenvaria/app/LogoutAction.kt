/*
 * Logs out on a background thread and clears the stored session. It then starts the sign-in screen
 * as a fresh task and closes this activity.
 */
package org.zenvaria.app

import android.content.Intent

class LogoutAction(private val activity: AccountActivity) : Function0<Unit> {
    override fun invoke() {
        Thread { logoutInBackground(activity) }.start()
    }

    companion object {
        fun logoutInBackground(activity: AccountActivity) {
            // Any failure of the server call is swallowed, so the local session is cleared
            // regardless.
            runCatching { Api.call(activity, "POST", "/api/v1/auth/logout") }
            Api.clearSession(activity)
            activity.mainHandler.post { navigateToAuth(activity) }
        }

        fun navigateToAuth(activity: AccountActivity) {
            activity.startActivity(
                Intent(activity, AuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        }
    }
}
