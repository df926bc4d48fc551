/*
 * Sets the selected plan to this plan's id, or 0 if the id is missing, then has the activity
 * create an order with the referenced button.
 */
package org.zenvaria.app

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ProPlanSelectAction(private val activity: AccountActivity, private val p: JSONObject, private val btn: Ref.ObjectRef<MaterialButton>) : Function0<Unit> {
    override fun invoke() {
        activity.selectedPlan = p.optInt("id")
        activity.createOrder(btn.element, p)
    }
}
