/*
 * Opens the order's UPI payment link in whichever app handles it, showing a toast if no app
 * accepts it or launching throws.
 */
package org.zenvaria.app

import android.content.Intent
import android.net.Uri
import org.json.JSONObject

class UpiLaunchAction(private val o: JSONObject, private val activity: AccountActivity) : Function0<Unit> {
    override fun invoke() {
        val i = Intent("android.intent.action.VIEW", Uri.parse(o.optString("upi_uri")))
        try {
            activity.startActivity(i)
        } catch (e: Exception) {
            activity.ui.toast(activity.getString(R.string.no_upi_app))
        }
    }
}
