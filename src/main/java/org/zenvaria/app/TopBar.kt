package org.zenvaria.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The header over the tabs: brand, credits, plan, reset countdown, plans, account and sign out. */
class TopBar(private val act: MainActivity) {
    private val ui = Ui(act)
    val view: View
    private val brand: TextView
    private val credits: TextView
    private val detail: TextView
    private val reset: TextView
    private val pro: TextView
    private val testing: TextView
    private val offer: TextView

    init {
        val root = ui.vbox()
        root.background = Brand.headerGradient(act)
        root.setPadding(ui.dp(16), ui.dp(10), ui.dp(12), ui.dp(10))
        val row = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        root.addView(row)
        brand = text(row, 18f, Color.WHITE).apply { typeface = Brand.semi(act) }
        brand.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        row.addView(Chip(act).apply {
            text = act.getString(R.string.view_plans)
            setOnClickListener(ClickDispatcher(2, this@TopBar))
        })
        link(row, act.getString(R.string.account), 1) { Billing.open(act, "account") }
        link(row, act.getString(R.string.sign_out), 2) {
            MaterialAlertDialogBuilder(act).setMessage(act.getString(R.string.sign_out_confirm))
                .setPositiveButton(act.getString(R.string.sign_out), DialogClickListener(2, this))
                .setNegativeButton(act.getString(R.string.cancel), null).show()
        }
        credits = text(root, 16f, Color.WHITE).apply { typeface = Brand.semi(act) }
        detail = text(root, 12f, 0xFFCBD5E1.toInt())
        reset = text(root, 12f, 0xFFCBD5E1.toInt())
        pro = text(root, 12f, 0xFFDDD6FE.toInt())
        testing = text(root, 12f, 0xFFFCD34D.toInt()).apply { text = act.getString(R.string.testing_account) }
        offer = text(root, 12f, 0xFFA7F3D0.toInt())
        view = root
        render()
    }

    private fun text(parent: LinearLayout, size: Float, color: Int) = TextView(act).apply {
        textSize = size
        setTextColor(color)
        parent.addView(this)
    }

    /** A white text button; kind 1 is an action button, 2 a small one (FunctionClickListener). */
    private fun link(parent: LinearLayout, label: String, kind: Int, onClick: () -> Unit) {
        text(parent, 13f, Color.WHITE).apply {
            text = label
            typeface = Brand.semi(act)
            setPadding(ui.dp(10), ui.dp(8), ui.dp(4), ui.dp(8))
            setOnClickListener(FunctionClickListener(onClick, kind))
        }
    }

    /** Redraws from RemoteConfig and CreditsCache; MainActivity calls it every second. */
    fun render() {
        val c = CreditsCache
        brand.text = RemoteConfig.INSTANCE.brandName(act)
        credits.text = c.text
        val fmt = { v: Double -> CreditsCache.fmtCredit(v) }
        val plan = c.plan.takeIf { it.isNotEmpty() && !it.equals("free", true) } ?: act.getString(R.string.plan_free)
        detail.text = if (c.unlimited) "${act.getString(R.string.plan_label)}: $plan"
            else "${act.getString(R.string.plan_label)}: $plan · ${act.getString(R.string.plan_free)} " +
                "${fmt(c.freeLeft)}/${fmt(c.freeTotal)} · ${act.getString(R.string.credits_bonus)} ${fmt(c.purchased)}"
        detail.visibility = if (c.hasData) View.VISIBLE else View.GONE
        val left = c.resetsAt - System.currentTimeMillis() / 1000
        reset.visibility = if (c.hasData && !c.unlimited && left > 0) View.VISIBLE else View.GONE
        if (left > 0) reset.text = "${act.getString(R.string.free_resets_at)} " +
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(c.resetsAt * 1000)) + " (${countdown(left)})"
        pro.visibility = if (c.hasData && (c.isPro || c.proUnlimited || c.proLeft > 0)) View.VISIBLE else View.GONE
        pro.text = "${act.getString(R.string.pro_credits_of)}: ${CreditsCache.fmtCredit(c.proLeft, c.proUnlimited)}"
        testing.visibility = if (c.testing) View.VISIBLE else View.GONE
        val o = c.offers.opt(0)
        val line = ((o as? org.json.JSONObject)?.let { it.str("text").ifEmpty { it.str("title") } } ?: o as? String).orEmpty()
        offer.text = "${act.getString(R.string.offer_line)}: $line"
        offer.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        /** Seconds as H:MM:SS. */
        internal fun countdown(secs: Long): String =
            String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)

        @JvmStatic
        fun onPlansClicked(bar: TopBar, v: View) {
            Billing.open(bar.act, "plans")
        }

        @JvmStatic
        fun onSignOutConfirmed(bar: TopBar, d: DialogInterface, which: Int) {
            Thread(TopBarTask(bar.act, 0)).start()
        }

        @JvmStatic
        fun runActionButtonClick(fn: () -> Unit, v: View) {
            fn()
        }

        @JvmStatic
        fun runSmallButtonClick(fn: () -> Unit, v: View) {
            fn()
        }

        /** LogoutAction's flow: server logout (failure ignored), session cleared, then sign-in. */
        fun runSignOutRequest(activity: Activity) {
            runCatching { Api.call(activity, "POST", "/api/v1/auth/logout") }
            Api.clearSession(activity)
            activity.runOnUiThread(TopBarTask(activity, 1))
        }

        fun redirectToAuth(activity: Activity) {
            activity.startActivity(Intent(activity, AuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}
