/*
 * Holds the user's credit balances and plan in process-wide volatile fields, which update and
 * updateWallet fill from two different server payload shapes. save persists them to the bf_session
 * preferences so that load can restore them at start-up. Each field is volatile on its own, so a
 * reader on another thread can see a mix of old and new values while an update is in progress.
 * text holds the ready-made balance label. CreditGate sets dirty after a charge or refund, and
 * only updateWallet clears it.
 */
package org.zenvaria.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object CreditsCache {
    /**
     * Stays at -1 until data arrives, and fmtCredit shows that as ∞.
     */
    @Volatile var left: Double = -1.0
    @Volatile var dailyLeft: Double = 0.0
    @Volatile var dailyLimit: Double = 0.0
    @Volatile var freeLeft: Double = 0.0
    @Volatile var freeTotal: Double = 0.0
    @Volatile var purchased: Double = 0.0
    @Volatile var bonus: Double = 0.0
    @Volatile var unlimited: Boolean = false
    @Volatile var plan: String = "Free"
    @Volatile var resetsAt: Long = 0
    @Volatile var proLeft: Double = 0.0
    @Volatile var proLimit: Double = 0.0
    @Volatile var proUnlimited: Boolean = false
    @Volatile var proFree: Double = 0.0
    @Volatile var proPurchased: Double = 0.0
    @Volatile var testing: Boolean = false
    @Volatile var isPro: Boolean = false
    @Volatile var hasData: Boolean = false
    @Volatile var dirty: Boolean = false
    @Volatile var text: String = "—"
    @Volatile var offers: JSONArray = JSONArray()
    @Volatile var costs: JSONObject = JSONObject()

    /**
     * Rounds to two decimals, prints whole numbers without a fraction and trims trailing zeros:
     * 2.5 becomes "2.50" and then "2.5", 1.234 becomes "1.23", and 3.0 becomes "3". Locale.US
     * keeps the dot as the decimal separator.
     */
    fun fmtCredit(v: Double, unlimited: Boolean = false): String {
        if (unlimited || v < 0) return "∞"
        val r = Math.rint(v * 100.0) / 100.0
        return if (kotlin.math.abs(r % 1.0) < 1e-9) r.toInt().toString()
               else String.format(Locale.US, "%.2f", r).trimEnd('0')
    }

    /**
     * text is always restored, but the numbers only when saved JSON exists. A parse failure is
     * swallowed and can leave some fields set while hasData stays false. offers and costs are
     * never saved, so they keep their current values.
     */
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("bf_session", Context.MODE_PRIVATE)
        text = p.getString("credits_text", "—") ?: "—"
        try {
            val s = p.getString("credits_json", null) ?: return
            val j = JSONObject(s)
            left = j.optDouble("left")
            dailyLeft = j.optDouble("dl")
            dailyLimit = j.optDouble("lim")
            bonus = j.optDouble("bonus")
            unlimited = j.optBoolean("unl")
            plan = j.optString("plan", "Free")
            resetsAt = j.optLong("reset")
            proLeft = j.optDouble("pl")
            proLimit = j.optDouble("plim")
            proUnlimited = j.optBoolean("punl")
            isPro = j.optBoolean("pro")
            freeLeft = j.optDouble("fl")
            freeTotal = j.optDouble("ft")
            purchased = j.optDouble("pur")
            proFree = j.optDouble("pf")
            proPurchased = j.optDouble("pp")
            testing = j.optBoolean("test")
            hasData = true
        } catch (e: Throwable) {}
    }

    /**
     * Falls back to dflt when the key is missing, holds JSON null or is not numeric.
     */
    fun num(o: JSONObject, key: String, dflt: Double = 0.0): Double =
        if (o.has(key) && !o.isNull(key)) o.optDouble(key, dflt) else dflt

    /**
     * Accepts either a wrapper with a credits object or the credits object itself; pro_credits and
     * is_pro are read from the outer object. Most missing keys keep their old values, but left
     * drops to 0 and unlimited to false.
     */
    fun update(ctx: Context, j: JSONObject) {
        val w = if (j.has("credits")) j.getJSONObject("credits") else j
        unlimited = w.optBoolean("unlimited")
        left = num(w, "left", 0.0)
        if (w.has("daily_limit")) dailyLimit = num(w, "daily_limit", dailyLimit)
        if (w.has("free_left")) {
            freeLeft = num(w, "free_left")
            freeTotal = num(w, "free_total")
            purchased = num(w, "purchased")
        }
        // Without daily_left, the value is computed from the limit that was just updated: a limit
        // of 10 with 12 used gives 0, not -2.
        if (w.has("daily_left")) dailyLeft = num(w, "daily_left")
        else if (w.has("used_today"))
            dailyLeft = maxOf(0.0, dailyLimit - num(w, "used_today"))
        if (w.has("bonus")) bonus = num(w, "bonus")
        plan = w.optString("plan", plan)
        // Read as a double and truncated to a whole Long.
        resetsAt = w.optDouble("resets_at", resetsAt.toDouble()).toLong()
        j.optJSONObject("pro_credits")?.let {
            proUnlimited = it.optBoolean("unlimited")
            proLeft = num(it, "left")
            proLimit = num(it, "daily_limit")
            if (it.has("free_left")) {
                proFree = num(it, "free_left")
                proPurchased = num(it, "purchased")
            }
        }
        if (j.has("is_pro")) isPro = j.optBoolean("is_pro")
        hasData = true
        // A negative left is shown as 0 here, unlike fmtCredit's ∞.
        text = if (unlimited) ctx.getString(R.string.credits_unlimited)
               else ctx.getString(R.string.credits_total, fmtCredit(maxOf(0.0, left)))
        save(ctx)
    }

    /**
     * In the wallet shape, main.total becomes left, and the daily and bonus fields mirror
     * free_left, free_total and purchased. Unlike in update, testing falls back to false when
     * absent, and dirty is cleared.
     */
    fun updateWallet(ctx: Context, w: JSONObject) {
        w.optJSONObject("main")?.let {
            freeLeft = num(it, "free_left")
            freeTotal = num(it, "free_total")
            purchased = num(it, "purchased")
            unlimited = it.optBoolean("unlimited")
            left = num(it, "total")
            dailyLeft = freeLeft
            dailyLimit = freeTotal
            bonus = purchased
        }
        w.optJSONObject("pro")?.let {
            proFree = num(it, "free_left")
            proPurchased = num(it, "purchased")
            proUnlimited = it.optBoolean("unlimited")
            proLeft = num(it, "total")
            // The pro daily limit takes the pro free_total.
            proLimit = num(it, "free_total")
        }
        testing = w.optBoolean("testing")
        if (w.has("resets_at")) resetsAt = w.optDouble("resets_at").toLong()
        // These are kept in memory only, because save does not write them.
        w.optJSONArray("offers")?.let { offers = it }
        w.optJSONObject("costs")?.let { costs = it }
        hasData = true
        dirty = false
        text = if (unlimited) ctx.getString(R.string.credits_unlimited)
               else ctx.getString(R.string.credits_total, fmtCredit(maxOf(0.0, left)))
        save(ctx)
    }

    /**
     * apply() writes asynchronously. plan is stored under its own key as well as inside the JSON
     * copy.
     */
    private fun save(ctx: Context) {
        ctx.getSharedPreferences("bf_session", Context.MODE_PRIVATE).edit()
            .putString("credits_text", text)
            .putString("plan", plan)
            .putString("credits_json", JSONObject()
                .put("left", left).put("dl", dailyLeft).put("lim", dailyLimit)
                .put("bonus", bonus).put("unl", unlimited).put("plan", plan)
                .put("reset", resetsAt)
                .put("pl", proLeft).put("plim", proLimit).put("punl", proUnlimited)
                .put("pro", isPro)
                .put("fl", freeLeft).put("ft", freeTotal).put("pur", purchased)
                .put("pf", proFree).put("pp", proPurchased)
                .put("test", testing)
                .toString())
            .apply()
    }
}
