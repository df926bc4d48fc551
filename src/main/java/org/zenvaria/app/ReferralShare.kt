/*
 * Builds a plain-text share message from the referral code in the given JSON and opens the system
 * chooser, all when the object is invoked as a function.
 */
package org.zenvaria.app

import android.content.Intent
import org.json.JSONObject

class ReferralShare(
    private val activity: AccountActivity,
    private val json: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // A null chooser title lets the system pick its own heading.
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(
                        R.string.referral_share,
                        json.optString("code"),
                        "https://app.example",
                    ),
                ),
                null,
            ),
        )
    }
}
