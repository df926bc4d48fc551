/*
 * Charges or refunds a download on the server by key, retrying with growing pauses and flagging
 * CreditsCache dirty when the balance may have changed.
 */
package org.zenvaria.app

import org.json.JSONObject

object CreditGate {

    /**
     * Returns empty on success or when there is no context; otherwise it returns a message for the
     * user.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun chargeDownload(key: String): String {
        val ctx = CheckerApp.getCtx() ?: return ""
        if (!Api.isSignedIn(ctx)) return ctx.getString(R.string.sign_in_required)
        var r: Api.Resp? = null
        var i = 0
        while (i < 4) {
            r = runCatching { Api.call(ctx, "POST", "/api/v1/downloads/charge", JSONObject().put("key", key)) }.getOrNull()
            if (r?.ok == true) {
                if (r.json().optDouble("charged", 0.0) > 0) CreditsCache.dirty = true
                return ""
            }
            // A 4xx or 503 stops retrying; a thrown call leaves r null and is retried.
            if (r != null && (r.code in 400..499 || r.code == 503)) break
            i++
            Thread.sleep(2000L * i)
        }
        val d = r ?: return ctx.getString(R.string.server_unreachable)
        // A 4xx or 503 shows Lang.detail's text, or the no-credits message when that text is
        // empty.
        if (d.code == 0 || (d.code >= 500 && d.code != 503)) return ctx.getString(R.string.server_unreachable)
        return Lang.detail(ctx, d).ifEmpty { ctx.getString(R.string.no_credits) }
    }

    /**
     * Counts any 4xx as settled, and returns empty even when all three tries fail.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun refundDownload(key: String): String {
        val ctx = CheckerApp.getCtx() ?: return ""
        var i = 0
        while (i < 3) {
            val r = runCatching { Api.call(ctx, "POST", "/api/v1/downloads/refund", JSONObject().put("key", key)) }.getOrNull()
            if (r?.ok == true) { CreditsCache.dirty = true; return "" }
            if (r != null && r.code in 400..499) { CreditsCache.dirty = true; return "" }
            i++
            Thread.sleep(2000L * i)
        }
        return ""
    }
}
