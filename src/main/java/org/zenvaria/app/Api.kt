package org.zenvaria.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

/**
 * Client for the app's server: blocking calls that never throw on network failure, and the
 * signed-in session kept in SharedPreferences.
 */
object Api {
    /** A server answer; code 0 means the server was not reached (body {"detail": …}). */
    class Resp(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299

        /** The body as an object; arrays, empty and non-JSON bodies give an empty one. */
        fun json(): JSONObject = try { JSONObject(body) } catch (e: Exception) { JSONObject() }

        /** The server's message, or a short plain-text body, or "". */
        fun detail(): String {
            val j = json()
            val d = j.opt("detail")
            if (d is String) return d
            if (d != null && d != JSONObject.NULL) return d.toString()
            val m = j.optString("message")
            if (m.isNotEmpty()) return m
            val t = body.trim()
            return if (t.length in 1..200 && !t.startsWith("{") && !t.startsWith("[") && !t.startsWith("<")) t else ""
        }
    }

    /** The stand-in or test server, when set; otherwise the built-in server. */
    private fun base(): String =
        (System.getProperty("zenvaria.api")?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE_URL).trimEnd('/')

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- session ----------

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("bf_session", Context.MODE_PRIVATE)

    fun isSignedIn(ctx: Context): Boolean = access(ctx).isNotEmpty()

    /** The stored user as JSON text; "{}" when there is none. */
    fun userJson(ctx: Context): String = prefs(ctx).getString("user", null) ?: "{}"

    fun access(ctx: Context): String = prefs(ctx).getString("access", null) ?: ""

    fun refresh(ctx: Context): String = prefs(ctx).getString("refresh", null) ?: ""

    fun saveSession(ctx: Context, access: String, refresh: String, user: JSONObject) {
        prefs(ctx).edit().putString("access", access).putString("refresh", refresh)
            .putString("user", user.toString()).apply()
    }

    fun clearSession(ctx: Context) {
        prefs(ctx).edit().remove("access").remove("refresh").remove("user").apply()
    }

    /** Stores the tokens (and user) of a sign-in or refresh answer; missing parts keep their old value. */
    private fun store(ctx: Context, j: JSONObject) {
        val a = j.optString("access_token")
        if (a.isEmpty()) return
        val u = j.optJSONObject("user") ?: JSONObject(userJson(ctx))
        saveSession(ctx, a, j.optString("refresh_token").ifEmpty { refresh(ctx) }, u)
    }

    /**
     * Gets a new access token after a 401. Only one thread refreshes at a time; a thread that
     * waited finds the token already changed and just retries. A refused refresh ends the session.
     */
    @Synchronized
    private fun renew(ctx: Context, used: String): Boolean {
        val now = access(ctx)
        if (now != used) return now.isNotEmpty()
        val rt = refresh(ctx)
        if (rt.isEmpty()) return false
        val r = send("POST", "/api/v1/auth/refresh", JSONObject().put("refresh_token", rt), null, null, "")
        if (r.ok && r.json().optString("access_token").isNotEmpty()) { store(ctx, r.json()); return true }
        if (r.code in 400..499) clearSession(ctx)
        return false
    }

    // ---------- transport ----------

    /**
     * One request to [path] under the base URL. With [fields] or [file] the body is multipart,
     * otherwise JSON ([json], or {} for a body-less POST). With [auth] the bearer token is sent and a
     * 401 refreshes it once and repeats the call. Network failures come back as code 0.
     */
    fun call(
        ctx: Context,
        method: String,
        path: String,
        json: JSONObject? = null,
        fields: Map<String, String>? = null,
        file: Pair<String, File>? = null,
        auth: Boolean = true,
    ): Resp {
        val token = if (auth) access(ctx) else ""
        val r = send(method, path, json, fields, file, token)
        if (r.code == 401 && token.isNotEmpty() && renew(ctx, token)) {
            return send(method, path, json, fields, file, access(ctx))
        }
        return r
    }

    private fun send(
        method: String,
        path: String,
        json: JSONObject?,
        fields: Map<String, String>?,
        file: Pair<String, File>?,
        token: String,
    ): Resp = try {
        val conn = URL(base() + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            conn.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (fields != null || file != null) {
                val b = "----zv" + System.nanoTime()
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
                conn.outputStream.use { o ->
                    fun w(s: String) = o.write(s.toByteArray(Charsets.UTF_8))
                    fields?.forEach { (k, v) -> w("--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n") }
                    file?.let { (k, f) ->
                        val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                        w("--$b\r\nContent-Disposition: form-data; name=\"$k\"; filename=\"${f.name}\"\r\nContent-Type: $type\r\n\r\n")
                        f.inputStream().use { it.copyTo(o) }
                        w("\r\n")
                    }
                    w("--$b--\r\n")
                }
            } else if (method != "GET") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write((json ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val s = (if (code >= 400) conn.errorStream else conn.inputStream)
            Resp(code, s?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Resp(0, JSONObject().put("detail", e.message ?: e.javaClass.simpleName).toString())
    }

    // ---------- sign-in ----------

    fun requestOtp(ctx: Context, email: String) =
        call(ctx, "POST", "/api/v1/auth/otp/request", JSONObject().put("email", email), auth = false)

    /** On success the returned tokens and user become the session. */
    fun verifyOtp(ctx: Context, email: String, code: String): Resp {
        val r = call(ctx, "POST", "/api/v1/auth/otp/verify", JSONObject().put("email", email).put("code", code), auth = false)
        if (r.ok) store(ctx, r.json())
        return r
    }

    fun register(ctx: Context, name: String, email: String, mobile: String, referral: String?) =
        call(
            ctx, "POST", "/api/v1/auth/register",
            JSONObject().put("name", name).put("email", email).put("mobile", mobile)
                .put("referral", referral ?: JSONObject.NULL),
            auth = false,
        )

    // ---------- account ----------

    fun me(ctx: Context) = call(ctx, "GET", "/api/v1/me")

    fun config(ctx: Context) = call(ctx, "GET", "/api/v1/config", auth = false)

    fun authenticatedConfig(ctx: Context) = call(ctx, "GET", "/api/v1/me/config")

    fun heartbeat(ctx: Context) =
        call(
            ctx, "POST", "/api/v1/heartbeat",
            JSONObject().put("version_name", BuildConfig.VERSION_NAME).put("version_code", BuildConfig.VERSION_CODE),
        )

    /** Sent from the crash handler, maybe on the main thread, so it runs on its own thread for at most 5 s. */
    fun reportError(ctx: Context, kind: String, message: String, stack: String) {
        val t = Thread {
            call(ctx, "POST", "/api/v1/errors", JSONObject().put("kind", kind).put("message", message).put("stack", stack))
        }
        t.start()
        t.join(5000)
    }

    fun poll(ctx: Context, sinceId: Int) = call(ctx, "GET", "/api/v1/notifications/poll?since_id=$sinceId")

    fun jobComplete(ctx: Context, kind: String, ok: Int, failed: Int, total: Int, fileName: String, stopped: Boolean) =
        call(
            ctx, "POST", "/api/v1/jobs/complete",
            JSONObject().put("kind", kind).put("ok", ok).put("failed", failed).put("total", total)
                .put("file", fileName).put("stopped", stopped),
        )

    /** Charges one [kind] use; null when allowed, else the message for the user. */
    fun requireCredit(ctx: Context, kind: String): String? {
        if (!isSignedIn(ctx)) return ctx.getString(R.string.sign_in_required)
        val r = call(ctx, "POST", "/api/v1/credits/consume", JSONObject().put("kind", kind))
        if (r.ok) return null
        if (r.code == 0 || r.code >= 500) return ctx.getString(R.string.server_unreachable)
        return Lang.detail(ctx, r).ifEmpty { ctx.getString(R.string.no_credits) }
    }

    fun dashboard(ctx: Context) = call(ctx, "GET", "/api/v1/dashboard")

    fun plans(ctx: Context, pool: String = "main") = call(ctx, "GET", "/api/v1/plans?pool=" + enc(pool))

    fun createOrder(ctx: Context, planId: Int, coupon: String) =
        call(ctx, "POST", "/api/v1/orders", JSONObject().put("plan_id", planId).put("coupon", coupon))

    /** For an order made by [createOrder]; [extra] goes out as the note. */
    fun submitPayment(
        ctx: Context,
        orderId: Int,
        utr: String,
        extra: String,
        amount: String,
        paidDate: String,
        ocrText: String,
        screenshot: File,
    ) = call(
        ctx, "POST", "/api/v1/payments",
        fields = mapOf(
            "order_id" to orderId.toString(), "utr" to utr, "note" to extra, "amount" to amount,
            "paid_date" to paidDate, "ocr_text" to ocrText,
        ),
        file = "screenshot" to screenshot,
    )

    /** For a plan, naming the order by its code. */
    fun submitPayment(
        ctx: Context,
        planId: Int,
        utr: String,
        amount: Double,
        paidDate: String,
        coupon: String,
        screenshot: File,
        orderCode: String,
        ocrText: String,
    ) = call(
        ctx, "POST", "/api/v1/payments",
        fields = mapOf(
            "plan_id" to planId.toString(), "utr" to utr, "amount" to amount.toString(),
            "paid_date" to paidDate, "coupon" to coupon, "order_code" to orderCode, "ocr_text" to ocrText,
        ),
        file = "screenshot" to screenshot,
    )

    fun notifications(ctx: Context) = call(ctx, "GET", "/api/v1/notifications")

    fun payments(ctx: Context) = call(ctx, "GET", "/api/v1/payments")

    fun createTicket(ctx: Context, subject: String, message: String, photo: File?) =
        Api34.newTicket(ctx, subject, message, photo)

    fun updateProfile(ctx: Context, name: String, mobile: String) =
        call(ctx, "POST", "/api/v1/me", JSONObject().put("name", name).put("mobile", mobile))

    fun deleteAccount(ctx: Context, reason: String) =
        call(ctx, "POST", "/api/v1/account/delete", JSONObject().put("reason", reason))

    fun deleteRequest(ctx: Context, reason: String) = deleteAccount(ctx, reason)

    fun feedback(ctx: Context, rating: Int, comment: String) =
        call(ctx, "POST", "/api/v1/feedback", JSONObject().put("rating", rating).put("comment", comment))
}
