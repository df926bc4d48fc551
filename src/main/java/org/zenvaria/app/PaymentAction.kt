/*
 * Requires an existing screenshot file and a transaction reference of at least 6 characters. It
 * then marks the pay button busy and submits the payment with the form fields, order code and OCR
 * text on a background thread. The result clears the busy state and shows an alert.
 */
package org.zenvaria.app

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PaymentAction(
    private val activity: AccountActivity,
    private val payBtn: Ref.ObjectRef<MaterialButton>,
    private val o: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        val file = activity.shotFile
        if (file == null || !file.exists()) {
            activity.ui.toast(activity.getString(R.string.need_screenshot))
            return
        }
        val utrStr = activity.utrField.text.toString().trim()
        val amountStr = activity.amtField.text.toString()
        // An amount that does not parse as a number is sent as 0.0 rather than rejected.
        val amount = amountStr.toDoubleOrNull() ?: 0.0
        if (utrStr.length < 6) {
            activity.ui.toast(activity.getString(R.string.need_utr))
            return
        }
        activity.btnBusy(payBtn.element, true)
        Thread {
            val payPlan = activity.selectedPlan
            val payDate = activity.dateField.text.toString().trim()
            val payCoupon = activity.couponField.text.toString().trim()
            // The order code is taken from the order JSON and is empty if absent.
            val payCode = o.optString("code")
            val r = Api.submitPayment(
                activity,
                payPlan,
                utrStr,
                amount,
                payDate,
                payCoupon,
                file,
                payCode,
                activity.ocrText
            )
            activity.mainHandler.post { onPaymentResult(activity, payBtn, r) }
        }.start()
    }

    companion object {
        fun onPaymentResult(activity: AccountActivity, payBtn: Ref.ObjectRef<MaterialButton>, r: Api.Resp) {
            // This runs before the alert, so the button becomes usable again whether the request
            // succeeded or failed.
            activity.btnBusy(payBtn.element, false)
            activity.ui.alert(
                activity.getString(R.string.submit_payment),
                if (r.ok) activity.getString(R.string.payment_submitted) else r.detail()
            )
        }
    }
}
