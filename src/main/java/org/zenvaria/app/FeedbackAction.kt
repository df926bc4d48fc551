/*
 * Sends an app rating and a trimmed comment on a background thread, then shows the outcome in an
 * alert once the response is posted back to the main thread.
 */
package org.zenvaria.app

import com.google.android.material.textfield.TextInputEditText

class FeedbackAction(
    private val rating: TextInputEditText,
    private val activity: AccountActivity,
    private val comment: TextInputEditText
) : Function0<Unit> {
    override fun invoke() {
        // Empty or non-numeric input falls back to 5, and numbers are clamped, so 9 becomes 5 and
        // 0 becomes 1.
        val rate = rating.text.toString().toIntOrNull()?.coerceIn(1, 5) ?: 5
        Thread { submitFeedback(activity, rate, comment) }.start()
    }

    companion object {
        fun submitFeedback(activity: AccountActivity, rate: Int, comment: TextInputEditText) {
            val r = Api.feedback(activity, rate, comment.text.toString().trim())
            activity.mainHandler.post { showFeedbackResult(activity, r) }
        }

        fun showFeedbackResult(activity: AccountActivity, r: Api.Resp) {
            activity.ui.alert(
                activity.getString(R.string.rate_app),
                if (r.ok) activity.getString(R.string.thanks_feedback) else r.detail()
            )
        }
    }
}
