/*
 * Builds every secondary screen of the signed-in app inside one activity: onCreate reads the
 * "page" extra and draws that page into the scrolling column that body() returns. Most pages fetch
 * from Api or Api34 on a plain background thread and post the response back through the shared
 * main Handler before building views; load() can also take a response already carried in the
 * "data" extra. The plan pages share couponField, payBox, order and orderTick, so picking a plan
 * creates an order, draws a QR code and shows a pay form with a live expiry countdown. A picked
 * payment screenshot is copied into the cache and read by on-device text recognition to prefill
 * the UTR, amount and date fields, which must already exist; a case photo is copied the same way
 * into ticketPhoto.
 */
package org.zenvaria.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the signed-in secondary screens in one activity; the page is chosen
 * by the "page" intent extra and built with [Ui].
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any page is built; every page and helper reads it, so nothing may
     * touch it earlier.
     */
    lateinit var ui: Ui
    /**
     * Id of the last plan button tapped on the plans page; stays 0 until a plan is chosen.
     */
    var selectedPlan = 0
    /**
     * Assigned by both showPlans and showProPlans; createOrder reads it, so it exists only after
     * one of those pages has been built.
     */
    lateinit var couponField: TextInputEditText
    /**
     * Holds the current order's progress note or pay form; createOrder and showPayForm clear it
     * before drawing, so only one order shows at a time.
     */
    private lateinit var payBox: LinearLayout

    /**
     * Handler on the main looper: worker threads post their results here, and onDestroy and
     * showPayForm remove the countdown runnable from it.
     */
    val main = Handler(Looper.getMainLooper())
    val mainHandler get() = main
    /**
     * Takes seconds since the epoch, possibly fractional, and turns them into milliseconds, e.g.
     * 1.5 becomes 1500 ms. Zero, negative or NaN input (optDouble gives NaN for a missing field,
     * and NaN > 0 is false) returns an empty string.
     */
    fun ts(s: Double) =
        if (s > 0) dfmt.format(Date((s * 1000).toLong())) + " IST" else ""

    /**
     * Opens a fresh copy of this activity on the named page; the current screen stays below it on
     * the back stack. id defaults to 0, which showTicket also receives when the extra is missing.
     */
    fun go(page: String, id: Int = 0) =
        startActivity(
            Intent(this, AccountActivity::class.java)
                .putExtra("page", page).putExtra("id", id)
        )

    /**
     * A missing "page" extra and any unknown name both fall through to the account page. "help"
     * and "chat" reuse the ticket list, while "privacy" and "terms" hand the address to a viewer
     * and close this activity through openUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the when below, since each show* call draws through ui.
        ui = Ui(this)
        when (intent.getStringExtra("page") ?: "account") {
            "dashboard" -> showDashboard()
            "plans" -> showPlans()
            "pro_plans" -> showProPlans()
            "notifications" -> showNotifications()
            "payments" -> showPayments()
            "ledger" -> showLedger()
            "tickets" -> showTickets()
            "ticket" -> showTicket(intent.getIntExtra("id", 0))
            "new_ticket" -> showNewTicket()
            "profile" -> showProfile()
            "referral" -> showReferral()
            "feedback" -> showFeedback()
            "history" -> showHistory()
            "offline" -> showOffline()
            "privacy" -> openUrl("https://site.example".trimEnd('/') + "/privacy")
            "terms" -> openUrl("https://site.example".trimEnd('/') + "/terms")
            "help" -> showTickets()
            "chat" -> showTickets()
            else -> showAccount()
        }
    }

    // Stop the pay-form countdown when the screen goes away.
    override fun onDestroy() {
        // orderTick is null unless a pay form was shown; removing it stops the countdown from
        // running against views of a finished screen.
        orderTick?.let { main.removeCallbacks(it) }
        super.onDestroy()
    }

    // ---- shell ----
    private fun body(): LinearLayout {
        // A whole new view tree is built and set as content on every call, so calling body() again
        // replaces whatever page was shown before.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Brand.pageBg(this@AccountActivity))
        }
        // Header bar carrying the app name over the brand gradient.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Brand.headerGradient(this@AccountActivity)
            setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(14))
            addView(TextView(this@AccountActivity).apply {
                text = getString(R.string.app_name)
                setTextColor(Color.WHITE); textSize = 18f
                typeface = Brand.semi(this@AccountActivity)
                // Zero width with weight 1 lets the title take all the width the header has left.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
        })
        val scroll = ScrollView(this)
        // The inner column that pages add their views to; it is the value body() returns.
        val content = ui.vbox(16)
        scroll.addView(Brand.contentShell(this, content))
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        root.addView(
            scroll,
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        setContentView(root)
        return content
    }

    // Dates are shown in IST, labelled as such.
    private val dfmt: SimpleDateFormat
        get() = SimpleDateFormat(
            "d MMM yyyy, h:mm a",
            Locale(if (Lang.hi(this)) "hi" else "en", "IN")
        ).apply {
            // A new formatter is made on each read of dfmt, so the language check through Lang.hi
            // runs every time; the fixed zone shows India time whatever the device zone is.
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }

    // Fetches on a background thread unless the intent already carries the
    // response in "data"; a failed call becomes a no-internet response.
    private fun load(fetch: () -> Api.Resp, done: (Api.Resp) -> Unit) {
        // A "data" extra holds a preloaded raw response body; when present, done runs at once on
        // the calling thread with status 200 and no fetch is made.
        val data = intent.getStringExtra("data")
        if (data != null) return done(Api.Resp(200, data))
        Thread { loadAndDeliver(fetch, done) }.start()
    }

    /**
     * Runs on the worker thread. Any exception thrown by fetch becomes status 0 with a JSON body
     * whose detail is the localized no-internet text, so callbacks handle it through r.ok like any
     * other failed response.
     */
    fun loadAndDeliver(fetch: () -> Api.Resp, done: (Api.Resp) -> Unit) {
            val r = runCatching { fetch() }.getOrElse {
                Api.Resp(0, "{\"detail\":\"" + getString(R.string.no_internet) + "\"}")
            }
            // Moves delivery onto the main thread, where the callback is free to build views.
            main.post { deliverIfAlive(done, r) }
    }

    /**
     * Skips the callback once the activity is finishing, so no views are added after the user has
     * left the page.
     */
    fun deliverIfAlive(done: (Api.Resp) -> Unit, r: Api.Resp) {
        if (!isFinishing) done(r)
    }

    // ---- account home ----
    private fun showAccount() {
        // Account home: identity, credit summary and a button for every other page.
        val u = body()
        ui.label(u, getString(R.string.account), 20f, "#1D4ED8")
        // Reads the cached user JSON; absent fields print as empty strings through optString.
        val me = JSONObject(Api.userJson(this))
        ui.label(
            u,
            "${me.optString("name")}\n${me.optString("email")}\n${me.optString("mobile")}"
        )
        // CreditsCache holds values from its last update; the refresh at the end of this method
        // does not redraw these labels.
        val cred = CreditsCache.text
        ui.label(u, "$cred · ${CreditsCache.plan}", 14f, "#16A34A")
        // The free-today and purchased breakdown only makes sense for a limited plan, so unlimited
        // users see the plan line alone.
        if (!CreditsCache.unlimited) {
            ui.label(
                u,
                getString(
                    R.string.free_today,
                    CreditsCache.fmtCredit(CreditsCache.freeLeft),
                    CreditsCache.fmtCredit(CreditsCache.freeTotal)
                ) + "  ·  " +
                    getString(R.string.purchased_credits,
                        CreditsCache.fmtCredit(CreditsCache.purchased)),
                13f, "#64748B"
            )
        }
        ui.label(
            u, getString(R.string.referral_code, me.optString("referral_code")),
            13f, "#64748B"
        )
        // Same as go() but without the id extra; both open a new copy of this activity on the
        // named page.
        fun to(p: String) = startActivity(
            Intent(this, AccountActivity::class.java).putExtra("page", p))
        ui.button(u, getString(R.string.pro_dashboard), "#1D4ED8") { to("dashboard") }
        ui.button(u, getString(R.string.view_plans), "#1D4ED8") { to("plans") }
        ui.button(u, getString(R.string.buy_pro_credits), "#7C3AED") { to("pro_plans") }
        ui.button(u, getString(R.string.notifications), outline = true) { to("notifications") }
        ui.button(u, getString(R.string.profile), outline = true) { to("profile") }
        ui.button(u, getString(R.string.support_cases), outline = true) { go("tickets") }
        ui.button(u, getString(R.string.credit_history), outline = true) { go("ledger") }
        ui.button(u, getString(R.string.invite_friends), outline = true) { go("referral") }
        ui.button(u, getString(R.string.rate_app), outline = true) { to("feedback") }
        ui.button(u, getString(R.string.payment_history), outline = true) { go("payments") }
        ui.button(u, getString(R.string.search_history), outline = true) { to("history") }
        // The help-link button appears only when HelpButton.telegram() returns a non-empty
        // address.
        if (HelpButton.telegram().isNotEmpty()) {
            ui.button(u, getString(R.string.telegram), outline = true) {
                openUrl(HelpButton.telegram())
            }
        }
        // night is read once, when the page is built; the click stores the opposite value, applies
        // the matching night mode and calls recreate() so the page is rebuilt in the new theme.
        val night = LocalStore.dark(this)
        ui.button(u, getString(if (night) R.string.theme_light else R.string.theme_dark),
            outline = true) {
            LocalStore.setDark(this, !night)
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                if (night) androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
                else androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
            recreate()
        }
        ui.button(u, getString(R.string.privacy_policy), outline = true) {
            openUrl("https://site.example".trimEnd('/') + "/privacy")
        }
        ui.button(u, getString(R.string.terms), outline = true) {
            openUrl("https://site.example".trimEnd('/') + "/terms")
        }
        ui.button(u, getString(R.string.sign_out), "#DC2626") {
            // LogoutAction receives this activity; signing out is handled there.
            LogoutAction(this).invoke()
        }
        // Refresh profile silently (stale-safe: failure keeps the cache).
        Thread { refreshCredits() }.start()
    }

    /**
     * Runs on a worker thread. Only an ok response updates CreditsCache, so a failure leaves the
     * old values; new numbers show the next time the account page is built.
     */
    fun refreshCredits() {
            val fresh = Api.me(this)
            if (fresh.ok) {
                CreditsCache.update(this, fresh.json())
            }
    }

    // ---- Pro dashboard ----
    private fun showDashboard() {
        val u = body()
        ui.label(u, getString(R.string.pro_dashboard), 20f, "#1D4ED8")
        // The remote banner line is added only when it is not empty.
        val banner = RemoteConfig.banner()
        if (banner.isNotEmpty()) ui.label(u, banner, 13f, "#64748B")
        Thread { fetchDashboard(u) }.start()
    }

    /**
     * Blocking fetch on the worker thread started by showDashboard; the response goes to
     * renderDashboard on the main thread.
     */
    fun fetchDashboard(u: LinearLayout) {
            val r = Api.dashboard(this)
            main.post { renderDashboard(r, u) }
    }

    /**
     * A failed response shows an alert and nothing else. Otherwise the plan line, today's usage by
     * kind and a text bar chart are added under the heading.
     */
    fun renderDashboard(r: Api.Resp, u: LinearLayout) {
                if (!r.ok) {
                    ui.alert(getString(R.string.pro_dashboard), r.detail())
                    return
                }
                val j = r.json()
                // A missing credits object becomes an empty one, so the plan prints as an empty
                // string.
                val cr = j.optJSONObject("credits") ?: JSONObject()
                ui.label(
                    u,
                    cr.optString("plan") + " · " +
                        if (cr.optBoolean("unlimited")) getString(R.string.credits_unlimited)
                        else getString(R.string.credits_left,
                            CreditsCache.fmtCredit(cr.optDouble("left"))),
                    16f, "#16A34A"
                )
                ui.label(u, getString(R.string.today_usage), 16f)
                val today = j.optJSONArray("today") ?: JSONArray()
                for (i in 0 until today.length()) {
                    val t = today.getJSONObject(i)
                    ui.label(u, "${t.optString("kind")}: ${t.optInt("n")}", 13f)
                }
                // Per-day bar chart drawn with text blocks, scaled to the busiest day.
                ui.label(u, getString(R.string.chart_14d), 16f)
                val chart = j.optJSONArray("chart") ?: JSONArray()
                // Largest day's credits; an empty chart gives null, which falls back to 1.
                val max = (0 until chart.length()).maxOfOrNull {
                    chart.getJSONObject(it).optInt("credits") } ?: 1
                for (i in 0 until chart.length()) {
                    val d = chart.getJSONObject(i)
                    val c = d.optInt("credits")
                    // Bar length out of 20 blocks: with a busiest day of 40 credits, a day of 10
                    // gets 10*20/40 = 5 blocks and the busiest gets 20. maxOf(max, 1) keeps the
                    // divisor at least 1 when every day is zero, and coerceIn clamps negative
                    // counts to 0 blocks.
                    val w = (c * 20.0 / maxOf(max, 1)).toInt().coerceIn(0, 20)
                    ui.label(u, "${d.optString("day")} ${"█".repeat(w)} $c",
                        11f, "#475569")
                }
    }

    // ---- plans + exact-amount UPI payment form ----
    private fun showPlans() {
        val u = body()
        ui.label(u, getString(R.string.view_plans), 20f, "#1D4ED8")
        ui.label(u, getString(R.string.pay_exact_amount), 12f, "#64748B")
        // Read later by createOrder when a plan button is tapped.
        couponField = ui.field(u, getString(R.string.hint_coupon))
        // box holds the plan buttons; payBox below it receives the order progress and the pay
        // form.
        val box = ui.vbox().also { u.addView(it) }
        payBox = ui.vbox().also { u.addView(it) }
        Thread { fetchPlans(box) }.start()
    }

    fun fetchPlans(box: LinearLayout) {
            val r = Api.plans(this)
            main.post { renderPlans(r, box) }
    }

    /**
     * On failure an alert is shown and no buttons are drawn. The body must be a top-level JSON
     * array; a body that fails to parse gives an empty list and so no buttons.
     */
    fun renderPlans(r: Api.Resp, box: LinearLayout) {
                if (!r.ok) {
                    ui.alert(getString(R.string.view_plans), r.detail())
                    return
                }
                val arr = try { JSONArray(r.body) } catch (e: Exception) { JSONArray() }
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    if (p.optDouble("price") <= 0) continue   // free plans aren't bought
                    val cpd = p.optInt("credits_per_day")
                    val days = p.optInt("duration_days")
                    // A negative credits_per_day means unlimited. For example cpd -1 with 30 days
                    // reads as unlimited for 30 days, cpd 50 with 0 days reads as 50 a day with no
                    // expiry.
                    val rule = when {
                        cpd < 0 && days > 0 ->
                            getString(R.string.plan_unlimited_valid, days)
                        cpd < 0 -> getString(R.string.credits_unlimited)
                        days > 0 -> getString(R.string.plan_credits_valid, cpd, days)
                        else -> getString(R.string.plan_credits_no_expiry, cpd)
                    }
                    // Pro credits the plan also grants.
                    val pc = p.optInt("pro_credits")
                    // Negative pro_credits reads as unlimited Pro credits, a positive count is
                    // shown, and zero adds no note.
                    val proNote = when {
                        pc < 0 -> getString(R.string.pro_credits_unlimited)
                        p.optInt("pro_credits") > 0 ->
                            getString(R.string.pro_plan_credits, p.optInt("pro_credits"))
                        else -> ""
                    }
                    // Price is shown as whole rupees through toInt, e.g. 149.0 prints as 149; the
                    // Pro note, when present, is joined after the rule with a dot separator.
                    val text = getString(R.string.plan_price_line,
                        p.optString("name"), p.optDouble("price").toInt()) +
                        "\n$rule" + if (proNote.isNotEmpty()) "  ·  $proNote" else ""
                    // lateinit lets the click lambda pass along the very button that ui.button
                    // returns.
                    lateinit var btn: MaterialButton
                    btn = ui.button(box, text, "#1D4ED8") {
                        // The plan id is recorded before the order request starts.
                        selectedPlan = p.optInt("id")
                        createOrder(btn, p)
                    }
                }
    }

    /**
     * Runs on the main thread: the button is disabled, payBox shows a progress note, and the
     * coupon text is read and trimmed here, before the request moves to a worker thread.
     */
    fun createOrder(btn: MaterialButton, plan: JSONObject) {
        btnBusy(btn, true)
        payBox.removeAllViews()
        ui.label(payBox, getString(R.string.creating_order), 13f, "#64748B")
        val coupon = couponField.text.toString().trim()
        Thread { fetchOrder(plan, coupon, btn) }.start()
    }

    /**
     * Runs on the worker thread: creates the order, then tries to build a QR image before anything
     * is shown.
     */
    fun fetchOrder(plan: JSONObject, coupon: String, btn: MaterialButton) {
            val r = Api.createOrder(this, plan.optInt("id"), coupon)
            // o stays null for any failed order, which the posted block below turns into an alert.
            val o = if (r.ok) r.json() else null
            // QR drawn from the UPI link through the Python bridge; failing
            // that, the site's static QR image.
            val upiQr: Bitmap? = o?.optString("upi_uri")
                ?.takeIf { it.isNotEmpty() && o.optString("vpa").isNotEmpty() }
                ?.let {
                    // Both upi_uri and vpa must be non-empty. Any exception from the bridge call
                    // or from qrBitmap leaves upiQr null and falls through to the static image.
                    runCatching {
                        qrBitmap(Py.bridge().callAttr("qr_matrix", it).toString())
                    }.getOrNull()
                }
            // The static QR is downloaded only when no UPI QR was drawn and the order carries a
            // static_qr path, which is appended to the site's base address; a failed download
            // leaves it null and the form shows no image.
            var staticQr: Bitmap? = null
            if (upiQr == null && o != null && o.optString("static_qr").isNotEmpty()) {
                staticQr = runCatching {
                    BitmapFactory.decodeStream(
                        URL(
                            "https://site.example".trimEnd('/') + o.optString("static_qr")
                        ).openStream()
                    )
                }.getOrNull()
            }
            // The button is re-enabled before either outcome, so the user can retry after a failed
            // order.
            main.post {
                btnBusy(btn, false)
                if (o == null) {
                    payBox.removeAllViews()
                    ui.alert(getString(R.string.view_plans), r.detail())
                    return@post
                }
                // The current order is kept in the order field from here on.
                order = o
                // The drawn UPI QR is preferred; the static image is used only when it is null.
                showPayForm(plan, o, upiQr ?: staticQr)
            }
    }

    // On-device OCR fills UTR, amount and date from the payment screenshot;
    // the fields stay editable.
    private var photoLbl: TextView? = null
    /**
     * Cached copy of the last picked payment screenshot; showPayForm clears it for each new form.
     */
    var shotFile: File? = null
    /**
     * Cached copy of the photo picked on the new-case page; set only after a successful copy.
     */
    var ticketPhoto: File? = null
    /**
     * Full recognized text of the latest screenshot; cleared for each new pay form.
     */
    var ocrText: String = ""

    /**
     * Expects newline-separated rows, one per matrix row, each at least as long as the row count;
     * any character other than '1' is white. A 25-row matrix gives a 300x300 bitmap, and pixel
     * (37, 5) reads row 0, column 3. A short row makes indexing throw, which the runCatching in
     * fetchOrder turns into no QR.
     */
    private fun qrBitmap(matrix: String): Bitmap {
        // Each '1' cell of the text matrix becomes a 12x12 black block.
        val rows = matrix.split("\n")
        val n = rows.size; val scale = 12; val side = n * scale
        val bmp = Bitmap.createBitmap(
            side, side, Bitmap.Config.RGB_565)
        // All pixels are filled in one array and written with a single setPixels call.
        val px = IntArray(side * side)
        for (y in 0 until side) for (x in 0 until side) {
            px[y * side + x] =
                if (rows[y / scale][x / scale] == '1') 0xFF000000.toInt()
                else 0xFFFFFFFF.toInt()
        }
        bmp.setPixels(px, 0, side, 0, 0, side, side)
        return bmp
    }

    /**
     * Assigned only when showPayForm runs; ocrAndShow checks utrField.isInitialized before writing
     * into these three fields.
     */
    lateinit var utrField: TextInputEditText
    lateinit var amtField: TextInputEditText
    lateinit var dateField: TextInputEditText
    /**
     * The order being paid, set by fetchOrder or from a preloaded order on the Pro page.
     */
    private var order: JSONObject? = null
    /**
     * The countdown runnable now posted on main, kept so the next form or onDestroy can remove it.
     */
    private var orderTick: Runnable? = null

    /**
     * Clears the previous form, screenshot state and countdown first, so that only one order's
     * timer ticks at a time.
     */
    private fun showPayForm(plan: JSONObject, o: JSONObject, qrBmp: Bitmap?) {
        payBox.removeAllViews()
        shotFile = null
        ocrText = ""
        orderTick?.let { main.removeCallbacks(it) }
        // Locale.US with two decimals always gives a point separator, e.g. 149 becomes "149.00";
        // the same string titles the card and prefills the amount field.
        val amt = String.format(Locale.US, "%.2f", o.optDouble("amount"))
        val c = ui.card(payBox, getString(R.string.pay_order_title, amt))
        ui.label(c, plan.optString("name"), 14f)
        if (qrBmp != null) {
            c.addView(ImageView(this).apply {
                setImageBitmap(qrBmp)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(ui.dp(240), ui.dp(240)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(8)
            })
        }
        ui.label(c, getString(R.string.pay_order_code, o.optString("code")),
            15f, "#1D4ED8")
        if (o.optString("vpa").isNotEmpty()) {
            ui.label(c, getString(R.string.upi_id_label, o.optString("vpa")), 13f)
        }
        // Live countdown to the order's expiry, measured against the device
        // clock's offset from the order's creation time. An expired order
        // shows an expired note and stops ticking.
        val clock = ui.label(c, "", 13f, "#B45309")
        // expires_at is in seconds; times 1000 gives milliseconds, matching
        // System.currentTimeMillis.
        val expiresMs = (o.optDouble("expires_at") * 1000).toLong()
        // Device clock minus the order's creation time: a device reading 1,000,005,000 ms for an
        // order created at 1,000,000 s gives an offset of 5000 ms.
        val offset = System.currentTimeMillis() - (1000 * o.optDouble("created")).toLong()
        // PayTimerTick gets the expiry, the offset, the label it writes to and this activity; it
        // is posted once here.
        val tick = PayTimerTick(expiresMs, offset, clock, this)
        orderTick = tick
        main.post(tick)
        // UpiLaunchAction receives the order JSON and this activity.
        ui.button(c, getString(R.string.pay_with_upi_app), "#16A34A") {
            UpiLaunchAction(o, this).invoke()
        }
        ui.label(c, getString(R.string.pay_after_hint), 12f, "#64748B")
        // The picked image comes back through pickShot to onShotPicked.
        ui.button(c, getString(R.string.upload_screenshot), outline = true) { pickShot.launch("image/*") }
        utrField = ui.field(c, getString(R.string.hint_utr))
        amtField = ui.field(c, getString(R.string.hint_amount), amt, true)
        dateField = ui.field(c, getString(R.string.hint_paid_date))
        // lateinit lets the click lambda wrap its own button in a Ref.ObjectRef for PaymentAction
        // along with the order.
        lateinit var submit: MaterialButton
        submit = ui.button(c, getString(R.string.submit_payment), "#1D4ED8") {
            PaymentAction(this, Ref.ObjectRef<MaterialButton>().also { it.element = submit }, o).invoke()
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the activity result API requires; a cancelled pick delivers a null uri.
     */
    private val pickShot = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> onShotPicked(uri) }

    /**
     * A null uri, meaning the pick was cancelled, does nothing; otherwise copying and OCR start on
     * a worker thread.
     */
    fun onShotPicked(uri: Uri?) {
        if (uri != null) Thread { copyShotAndOcr(uri) }.start()
    }

    /**
     * Copies the picked content into a cache file named with the current milliseconds. A null
     * input stream counts as a failed copy; on failure a toast is posted and shotFile keeps its
     * earlier value.
     */
    fun copyShotAndOcr(uri: Uri) {
            val f = File(cacheDir, "pay_${System.currentTimeMillis()}.jpg")
            val copied = runCatching {
                (contentResolver.openInputStream(uri) ?: throw java.io.IOException("no stream")).use { i ->
                    f.outputStream().use { o -> i.copyTo(o) }
                }
            }
            // An image that can't be read is not attached.
            if (copied.isFailure) { main.post { ui.toast(getString(R.string.file_read_failed)) }; return }
            // Set on the worker thread before OCR is posted to the main thread.
            shotFile = f
            main.post { ocrAndShow(f) }
    }

    /**
     * Runs on the main thread. InputImage.fromFilePath can throw; the catch below shows that
     * exception's message in a toast.
     */
    fun ocrAndShow(f: File) {
        ui.toast(getString(R.string.reading_screenshot))
        try {
            val image = InputImage.fromFilePath(this, Uri.fromFile(f))
            val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Recognition runs asynchronously; the success and failure listeners are called back
            // later, after this method has returned.
            client.process(image)
                .addOnSuccessListener { vt ->
                    val txt = vt.text
                    ocrText = txt
                    // A 12-digit run (not part of a longer number) wins;
                    // otherwise the longest alphanumeric token with a digit.
                    val m12 = Pattern.compile("(?<!\\d)(\\d{12})(?!\\d)").matcher(txt)
                    var utr: String = if (m12.find()) m12.group(1) else ""
                    // Tokens of 10 to 22 letters or digits; a token without a digit, such as
                    // "PAYMENTSUCCESS", is skipped, and because of >= the later of two equally
                    // long tokens wins.
                    val tokens = Pattern.compile("\\b([0-9A-Za-z]{10,22})\\b").matcher(txt)
                    var longest = ""
                    while (tokens.find()) {
                        val s = tokens.group(1)
                        if (s.length >= longest.length && s.any { it.isDigit() }) longest = s
                    }
                    // Amount after ₹, Rs, Rs. or INR in any case, with at most two decimals: "INR
                    // 250.5" gives 250.5.
                    val mAmt = Pattern.compile("(?:₹|Rs\\.?|INR)\\s*([0-9]+(?:\\.[0-9]{1,2})?)",
                        Pattern.CASE_INSENSITIVE).matcher(txt)
                    val amt: String = if (mAmt.find()) mAmt.group(1) else ""
                    // First date written as day, month and year with / or -, such as 05/03/2024 or
                    // 5-3-24; it is copied as found, with no reformatting.
                    val mDate = Pattern.compile(
                        "\\b(\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4})\\b"
                    ).matcher(txt)
                    val date: String = if (mDate.find()) mDate.group(1) else ""
                    // Only fill the fields that OCR found.
                    if (::utrField.isInitialized) {
                        // Without a clean 12-digit run, the longest digit-bearing token stands in
                        // as the UTR.
                        if (utr.isEmpty()) utr = longest
                        if (utr.isNotEmpty()) utrField.setText(utr)
                        if (amt.isNotEmpty()) amtField.setText(amt)
                        if (date.isNotEmpty()) dateField.setText(date)
                    }
                    // Shown even when none of the three values was found.
                    ui.toast(getString(R.string.ocr_done))
                }
                .addOnFailureListener { onOcrFailed(it) }
        } catch (e: Exception) {
            ui.toast(e.message ?: "OCR")
        }
    }

    /**
     * The exception is ignored; the user only sees the generic failure text.
     */
    fun onOcrFailed(@Suppress("UNUSED_PARAMETER") e: Exception) {
                    ui.toast(getString(R.string.ocr_failed))
    }

    // ---- Pro wallet + Pro plans ----
    private fun showProPlans() {
        val u = body()
        ui.label(u, getString(R.string.pro_plans_title), 20f, "#7C3AED")
        ui.label(u, getString(R.string.pro_plans_note), 12.5f, "#64748B")
        // Balance fills in once the wallet response arrives.
        val balance = ui.label(u, getString(R.string.pro_balance_loading), 15f, "#8B5CF6")
            .apply { typeface = Brand.semi(this@AccountActivity) }
        // Same shared fields as the plans page, so createOrder and showPayForm work here too.
        couponField = ui.field(u, getString(R.string.hint_coupon))
        val box = ui.vbox().also { u.addView(it) }
        payBox = ui.vbox().also { u.addView(it) }
        // A "data" extra here is an object that may carry wallet, plans and order.
        val preload = intent.getStringExtra("data")?.let { JSONObject(it) }
        val thread = Thread { loadProPlans(preload, box, balance) }
        // With preload, thread.run() calls loadProPlans directly on the main thread and no thread
        // starts, so the page is complete before onCreate returns; otherwise the fetch runs on a
        // new worker thread.
        if (preload != null) thread.run() else thread.start()
    }

    /**
     * A failed wallet response leaves the loading placeholder. A failed plans response shows an
     * alert and stops before any button or preloaded order is drawn.
     */
    fun renderProPlans(walletResp: Api.Resp, plansResp: Api.Resp, box: LinearLayout, preload: JSONObject?, balance: TextView) {
            if (walletResp.ok) {
                // The balance changes only when the response has a "pro" object; unlimited wins
                // over the total.
                walletResp.json().optJSONObject("pro")?.let { pro ->
                    balance.text = if (pro.optBoolean("unlimited"))
                        getString(R.string.pro_balance_unlimited)
                    else getString(R.string.pro_balance,
                        CreditsCache.fmtCredit(pro.optDouble("total")))
                }
            }
            if (!plansResp.ok) {
                ui.alert(getString(R.string.pro_plans_title), plansResp.detail())
                return
            }
            // The body must be a top-level JSON array; a body that fails to parse gives an empty
            // list, which ends up as the no-plans note.
            val arr = try { JSONArray(plansResp.body) } catch (e: Exception) { JSONArray() }
            // Counts priced plans only; zero of them adds the no-plans note.
            var paid = 0
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                if (p.optDouble("price") <= 0) continue
                paid += 1
                val credits = p.optInt("pro_credits")
                // Negative pro_credits reads as unlimited. A plan with 100 credits, 20 bonus, no
                // offer and 30 days gives three parts: credits, bonus and days.
                val rules = mutableListOf(
                    if (credits < 0) getString(R.string.pro_plan_unlimited)
                    else getString(R.string.pro_plan_credits, credits)
                )
                if (p.optInt("pro_bonus_credits") > 0)
                    rules.add(getString(R.string.pro_plan_bonus,
                        p.optInt("pro_bonus_credits")))
                if (p.optInt("pro_offer_credits") > 0)
                    rules.add(getString(R.string.pro_plan_offer,
                        p.optInt("pro_offer_credits")))
                rules.add(if (p.optInt("duration_days") > 0)
                    getString(R.string.pro_plan_days, p.optInt("duration_days"))
                else getString(R.string.pro_plan_no_expiry))
                // Label text chosen by language through Lang.pick; blank text and the literal
                // "null" that optString returns for a JSON null are both dropped.
                val special = Lang.pick(this,
                    p.optString("label"), p.optString("label_hi"))
                    .takeIf { it.isNotBlank() && it != "null" }
                val text = getString(R.string.pro_plan_line,
                    p.optString("name"), p.optDouble("price").toInt()) +
                    (if (special != null) "  ·  $special" else "") + "\n" +
                    rules.joinToString("  ·  ")
                lateinit var btn: MaterialButton
                btn = ui.button(box, text, "#7C3AED") {
                    // ProPlanSelectAction receives this activity, the plan and a Ref holding the
                    // plan's own button.
                    ProPlanSelectAction(this, p, Ref.ObjectRef<MaterialButton>().also { it.element = btn }).invoke()
                }
            }
            if (paid == 0) ui.label(box, getString(R.string.no_pro_plans), 13.5f, "#64748B")
            // A preloaded order opens its pay form straight away.
            preload?.optJSONObject("order")?.let { o ->
                order = o
                // A preloaded order uses the first entry of the plans array for the pay form title
                // and shows no QR image.
                showPayForm(arr.getJSONObject(0), o, null)
            }
    }

    /**
     * With preload, both responses are built as status 200 from its wallet object and plans array,
     * defaulting to "{}" and "[]"; otherwise Api34.wallet and Api.plans with "pro" are blocking
     * calls made on the worker thread.
     */
    fun loadProPlans(preload: JSONObject?, box: LinearLayout, balance: TextView) {
            val wallet = if (preload != null)
                Api.Resp(200, preload.optJSONObject("wallet")?.toString() ?: "{}")
                else Api34.wallet(this)
            val plans = if (preload != null)
                Api.Resp(200, preload.optJSONArray("plans")?.toString() ?: "[]")
                else Api.plans(this, "pro")
            // Preloaded data is shown synchronously; fetched data goes back
            // to the main thread.
            val post: (Runnable) -> Unit = { r -> if (preload != null) r.run() else main.post(r) }
            // With preload this renders right away on the current thread (the main thread, through
            // thread.run()); otherwise it is posted to main.
            post(Runnable { renderProPlans(wallet, plans, box, preload, balance) })
    }

    // ---- history / notifications / payments / ledger / tickets ----
    private fun showHistory() {
        val u = body()
        ui.label(u, getString(R.string.search_history), 20f, "#1D4ED8")
        // Local search history; when it is empty, the page shows a note and no clear button.
        val hist = LocalStore.history(this)
        if (hist.length() == 0) {
            ui.label(u, getString(R.string.history_empty)); return
        }
        for (i in 0 until hist.length()) {
            val h = hist.getJSONObject(i)
            val q = h.optString("q")
            // Only kind "books" gets the books label; any other kind shows as a search.
            val kind = getString(if (h.optString("kind") == "books")
                R.string.tab_books else R.string.search)
            ui.label(u, "$kind: $q", 13f).run {
                // Extra vertical padding enlarges the tap area of each row.
                setPadding(0, ui.dp(8), 0, ui.dp(8))
                isClickable = true
                // Tap a past search to copy it.
                setOnClickListener { copySearchText(q, it) }
            }
        }
        ui.button(u, getString(R.string.history_clear), outline = true) {
            LocalStore.clearHistory(this)
            // recreate() rebuilds this same page, which is now empty.
            ui.toast(getString(R.string.history_cleared)); recreate()
        }
    }

    /**
     * If the clipboard service comes back null, nothing is copied but the toast still shows.
     */
    fun copySearchText(q: String, @Suppress("UNUSED_PARAMETER") v: View) {
                    getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("search", q))
                    ui.toast(getString(R.string.copied_value, q))
    }

    private fun showOffline() {
        val u = body()
        ui.label(u, getString(R.string.offline_title), 20f, "#DC2626")
        ui.label(u, getString(R.string.offline_body), 14f, "#64748B")
        // MainActivity checks the network itself and comes back here while it is still off.
        ui.button(u, getString(R.string.retry), "#1D4ED8") { startActivity(Intent(this, MainActivity::class.java)); finish() }
        ui.button(u, getString(R.string.search_history), outline = true) {
            startActivity(Intent(this, AccountActivity::class.java)
                .putExtra("page", "history"))
            // Finishing here likewise keeps the offline screen off the back stack.
            finish()
        }
    }

    private fun showNotifications() {
        val u = body()
        ui.label(u, getString(R.string.notifications), 20f, "#1D4ED8")
        // Fetched on a worker thread and posted back to renderNotifications.
        Thread { fetchNotifications(u) }.start()
    }

    fun fetchNotifications(u: LinearLayout) {
            val r = Api.notifications(this)
            main.post { renderNotifications(r, u) }
    }

    fun renderNotifications(r: Api.Resp, u: LinearLayout) {
                if (!r.ok) {
                    ui.alert(getString(R.string.notifications), r.detail())
                    return
                }
                // A missing notifications array is treated as empty, which shows the
                // no-notifications note.
                val arr = r.json().optJSONArray("notifications") ?: JSONArray()
                if (arr.length() == 0) ui.label(u, getString(R.string.no_notifications))
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i)
                    ui.label(u, n.optString("title"), 14f, "#1D4ED8")
                    ui.label(u, n.optString("body"), 12f, "#64748B")
                }
    }

    /**
     * Starts a worker that fetches Api.payments and renders into the given parent through
     * renderPayments.
     */
    private fun loadPayments(b: LinearLayout) {
        Thread { fetchPayments(b) }.start()
    }

    fun fetchPayments(b: LinearLayout) {
            val r = Api.payments(this)
            main.post { renderPayments(r, b) }
    }

    /**
     * The body is read as a top-level array, and a body that fails to parse yields an empty list;
     * each row shows id, plan, amount, status and UTR, and approved rows get an invoice button.
     */
    fun renderPayments(r: Api.Resp, b: LinearLayout) {
                if (!r.ok) {
                    ui.alert(getString(R.string.payment_history), r.detail())
                    return
                }
                val box = ui.card(b, getString(R.string.payment_history))
                r.json()
                val arr = try { JSONArray(r.body) } catch (e: Exception) { JSONArray() }
                if (arr.length() == 0) ui.label(box, getString(R.string.no_payments))
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    ui.label(box,
                        "#${p.optInt("id")} ${p.optString("plan")} ₹${p.optDouble("amount")} — ${p.optString("status")}\nUTR ${p.optString("utr")}", 12f)
                    if (p.optString("status") == "approved") {
                        val pid = p.optInt("id")   // capture (p is loop-scoped)
                        ui.button(box, getString(R.string.open_invoice),
                            outline = true) {
                            // InvoiceOpener receives this activity and the payment id.
                            InvoiceOpener(this, pid).invoke()
                        }
                    }
                }
    }

    private fun showPayments() {
        val u = body()
        ui.label(u, getString(R.string.payment_history), 20f, "#1D4ED8")
        ui.label(u, getString(R.string.payment_history_note), 13f, "#64748B")
        // Going through load means a "data" extra replaces the Api34.payHistory call.
        load({ Api34.payHistory(this) }) { r ->
            if (!r.ok) {
                // Failures appear inline in red text through Lang.detail rather than in a dialog.
                ui.label(u, Lang.detail(this, r), 13f, "#B91C1C")
                return@load
            }
            val arr = r.json().optJSONArray("items") ?: JSONArray()
            if (arr.length() == 0) ui.label(u, getString(R.string.no_payments))
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                val card = ui.card(u, "")
                val row = ui.hbox()
                card.addView(row)
                // Pro purchases get a Pro pool prefix; an empty plan name reads as a credit pack.
                val prefix = if (p.optBoolean("is_pro"))
                    getString(R.string.pool_pro) + "  ·  " else ""
                val plan = p.optString("plan").ifEmpty { getString(R.string.credit_pack) }
                val amount = p.optDouble("amount")
                // Whole amounts drop decimals, others keep two: 149.0 shows "149", 149.5 shows
                // "149.50".
                val amountText = if (amount % 1.0 == 0.0) amount.toInt().toString()
                    else String.format(Locale.US, "%.2f", amount)
                val title = ui.label(row, prefix + plan + "  ·  ₹" + amountText, 15f)
                title.typeface = Brand.semi(this)
                // Weight 1 pushes the status pill to the right end of the row.
                title.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                statusPill(row, p.optString("status"))
                // Without an order code the id stands in, e.g. id 42 shows "#42".
                ui.label(card, getString(R.string.order_utr,
                    p.optString("order_code").ifEmpty { "#" + p.optInt("id") },
                    p.optString("utr")), 12.5f, "#64748B")
                ui.label(card, ts(p.optDouble("created")), 12.5f, "#64748B")
                if (p.optString("status") == "approved") {
                    // For an approved non-Pro payment the credits line always shows, even at 0;
                    // for a Pro one it shows only when some regular credits came with it.
                    if (p.optInt("credits_received") > 0 || !p.optBoolean("is_pro")) {
                        ui.label(card, getString(R.string.credits_received,
                            p.optInt("credits_received")), 13.5f, "#166534")
                    }
                    if (p.optInt("pro_credits_received") > 0) {
                        ui.label(card, getString(R.string.pro_credits_received,
                            p.optInt("pro_credits_received")), 13.5f, "#6D28D9")
                    }
                }
                val note = p.optString("note")
                // Blank notes and the literal "null" produced by a JSON null are not shown.
                if (!note.isBlank() && p.optString("note") != "null") {
                    ui.label(card, p.optString("note"), 12.5f, "#92400E")
                }
            }
        }
    }

    private fun showLedger() {
        val u = body()
        ui.label(u, getString(R.string.credit_history), 20f, "#1D4ED8")
        ui.label(u, getString(R.string.ledger_note), 13f, "#64748B")
        // Ledger entries through load, so a "data" extra skips the Api34.ledger call.
        load({ Api34.ledger(this) }) { r ->
            if (!r.ok) {
                ui.label(u, Lang.detail(this, r), 13f, "#B91C1C")
                return@load
            }
            val arr = r.json().optJSONArray("items") ?: JSONArray()
            if (arr.length() == 0) ui.label(u, getString(R.string.ledger_empty))
            // One card holds every entry, with each row split into a text column and a delta
            // figure.
            val box = ui.card(u, "")
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val row = ui.hbox()
                box.addView(row)
                val col = ui.vbox()
                col.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                row.addView(col)
                // Reason text chosen by language through Lang.pick.
                ui.label(col, Lang.pick(this, e.optString("reason"), e.optString("reason_hi")), 14f)
                ui.label(col,
                    (if (e.optString("pool") == "pro") getString(R.string.pool_pro) + "  ·  " else "") +
                        ts(e.optDouble("ts")), 11.5f, "#64748B")
                // Positive deltas get a "+": 5 shows "+5", -3 shows "-3", and 0 shows "0" in
                // green.
                val delta = e.optInt("delta")
                ui.label(row, (if (delta > 0) "+" else "") + delta, 16f,
                    if (delta >= 0) "#16A34A" else "#DC2626").typeface = Brand.semi(this)
                // A 1-pixel divider goes between rows but not after the last one.
                if (i < arr.length() - 1) {
                    box.addView(View(this).apply {
                        setBackgroundColor(Color.parseColor("#E2E8F0"))
                        layoutParams = LinearLayout.LayoutParams(-1, 1)
                    })
                }
            }
        }
    }

    private fun showTickets() {
        val u = body()
        ui.label(u, getString(R.string.support_cases), 20f, "#1D4ED8")
        ui.label(u, getString(R.string.support_cases_note), 13f, "#64748B")
        ui.button(u, getString(R.string.new_case), "#1D4ED8") {
            go("new_ticket")
        }
        if (HelpButton.telegram().isNotEmpty()) {
            ui.button(u, getString(R.string.telegram), outline = true) { openUrl(HelpButton.telegram()) }
        }
        // TicketListCallback receives this activity and the column, and builds the list from the
        // response.
        load({ Api34.tickets(this) }, TicketListCallback(this, u))
    }

    private fun showTicket(id: Int) {
        val u = body()
        // id comes from the "id" extra, 0 when it is missing.
        load({ Api34.ticket(this, id) }) { r ->
            if (!r.ok) {
                ui.label(u, Lang.detail(this, r), 13f, "#B91C1C")
                return@load
            }
            val t = r.json()
            val head = ui.hbox()
            u.addView(head)
            // Weight 1 on the ticket number leaves the status pill at the right edge.
            ui.label(head, t.optString("number"), 20f, "#1D4ED8").layoutParams =
                LinearLayout.LayoutParams(0, -2, 1f)
            statusPill(head, t.optString("status"))
            ui.label(u, t.optString("subject"), 15f).typeface = Brand.semi(this)
            if (t.optBoolean("has_photo")) {
                ui.label(u, getString(R.string.photo_attached), 12.5f, "#64748B")
            }
            val msgs = t.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                // Only sender "user" counts as the user's own message; every other sender is shown
                // as the support team.
                val mine = m.optString("sender") == "user"
                // Chat bubble: own messages indented from the left, support's from the right.
                val bubble = ui.vbox(12)
                bubble.background = GradientDrawable().apply {
                    cornerRadius = ui.dp(14).toFloat()
                    setColor(Color.parseColor(if (mine) "#DBEAFE" else "#F1F5F9"))
                }
                // Own bubbles get a 40dp left margin and support bubbles a 40dp right margin, so
                // the two sides are offset.
                bubble.layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    setMargins(if (mine) ui.dp(40) else 0, ui.dp(6),
                        if (mine) 0 else ui.dp(40), ui.dp(2))
                }
                u.addView(bubble)
                ui.label(bubble, getString(if (mine) R.string.you else R.string.support_team),
                    11.5f, "#475569")
                ui.label(bubble, m.optString("body"), 14f, "#0F172A")
                ui.label(bubble, ts(m.optDouble("created")), 11f, "#64748B")
            }
            // The reply field and send button are drawn only when the status is not "closed".
            if (t.optString("status") != "closed") {
                val reply = ui.field(u, getString(R.string.type_reply))
                ui.button(u, getString(R.string.send_message), "#1D4ED8") {
                    // TicketReplyAction receives the reply field, this activity and the ticket id.
                    TicketReplyAction(reply, this, id).invoke()
                }
            }
        }
    }

    private fun showNewTicket() {
        val u = body()
        ui.label(u, getString(R.string.new_case), 20f, "#1D4ED8")
        val subject = ui.field(u, getString(R.string.hint_subject))
        // Multi-line message box, at least four lines tall.
        val msg = ui.field(u, getString(R.string.hint_message)).apply {
            isSingleLine = false; minLines = 4
        }
        // Optional photo for the case.
        ui.button(u, getString(R.string.attach_photo), outline = true) {
            pickTicketPhoto.launch("image/*")
        }
        // Kept so markPhotoSelected can change this label after a photo is copied.
        photoLbl = ui.label(u, getString(R.string.photo_optional), 12.5f, "#64748B")
        ui.button(u, getString(R.string.submit_case), "#1D4ED8") {
            // NewTicketAction receives both fields and this activity; the photo, if any, sits in
            // ticketPhoto.
            NewTicketAction(subject, msg, this).invoke()
        }
    }

    // Copies the picked case photo into the cache; a failed copy attaches nothing.
    private val pickTicketPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> onTicketPhotoPicked(uri) }

    fun onTicketPhotoPicked(uri: Uri?) {
        // A cancelled pick does nothing; otherwise the copy runs on a worker thread.
        if (uri != null) Thread { copyTicketPhoto(uri) }.start()
    }

    fun copyTicketPhoto(uri: Uri) {
            // Cache file named with the current milliseconds; a null input stream counts as a
            // failed copy.
            val f = File(cacheDir, "case_${System.currentTimeMillis()}.jpg")
            val copied = runCatching {
                (contentResolver.openInputStream(uri) ?: throw java.io.IOException("no stream")).use { i ->
                    f.outputStream().use { o -> i.copyTo(o) }
                }
            }
            if (copied.isFailure) { main.post { ui.toast(getString(R.string.file_read_failed)) }; return }
            // Set only after a successful copy, so a failed pick keeps any photo chosen before.
            ticketPhoto = f
            main.post { markPhotoSelected() }
    }

    fun markPhotoSelected() {
        // The ?. does nothing when photoLbl was never set, meaning the new-case page was not
        // built.
        photoLbl?.text = getString(R.string.photo_selected)
    }

    private fun showReferral() {
        val u = body()
        ui.label(u, getString(R.string.invite_friends), 20f, "#1D4ED8")
        load({ Api34.referral(this) }) { r ->
            if (!r.ok) {
                ui.label(u, Lang.detail(this, r), 13f, "#B91C1C")
                return@load
            }
            val j = r.json()
            // Friend and own bonus amounts from the response; missing values print as 0.
            ui.label(u, getString(R.string.referral_explain,
                j.optInt("friend_bonus"), j.optInt("your_bonus")), 14f)
            ui.label(u, getString(R.string.referral_code,
                j.optString("code")), 18f, "#7C3AED")
            ui.label(u, getString(R.string.referral_stats,
                j.optInt("joined"), j.optInt("rewarded")),
                13f, "#64748B")
            ui.button(u, getString(R.string.share), "#7C3AED") {
                // ReferralShare receives the whole referral response.
                ReferralShare(this, j).invoke()
            }
        }
    }

    private fun showProfile() {
        val u = body()
        ui.label(u, getString(R.string.profile), 20f, "#1D4ED8")
        // Fields are prefilled from the cached user JSON, not from a fresh fetch.
        val me = JSONObject(Api.userJson(this))
        val name = ui.field(u, getString(R.string.hint_name), me.optString("name"))
        val mobile = ui.field(u, getString(R.string.hint_mobile), me.optString("mobile"), true)
        ui.button(u, getString(R.string.save_profile), "#1D4ED8") {
            // ProfileUpdateAction receives both fields and reads them when the button is tapped.
            ProfileUpdateAction(this, name, mobile).invoke()
        }
        // Reason field passed to DeleteAccountAction, which runs only after the confirm dialog is
        // accepted.
        val del = ui.field(u, getString(R.string.delete_reason))
        ui.button(u, getString(R.string.delete_account), "#DC2626") {
            ui.confirm(getString(R.string.delete_account),
                getString(R.string.delete_window_note)) {
                DeleteAccountAction(this, del).invoke()
            }
        }
    }

    private fun showFeedback() {
        val u = body()
        ui.label(u, getString(R.string.rate_app), 20f, "#1D4ED8")
        // Rating field prefilled with "5"; FeedbackAction receives the raw rating and message
        // fields.
        val rating = ui.field(u, "1–5", "5", true)
        val note = ui.field(u, getString(R.string.hint_message))
        ui.button(u, getString(R.string.submit_feedback), "#16A34A") {
            FeedbackAction(rating, this, note).invoke()
        }
    }

    // ---- helpers ----
    fun statusPill(parent: LinearLayout, status: String) {
        // Any status not listed, including an empty one, shows the pending text.
        val text = when (status) {
            "open" -> getString(R.string.st_open); "answered" -> getString(R.string.st_answered)
            "closed" -> getString(R.string.st_closed)
            "approved" -> getString(R.string.st_approved)
            "rejected" -> getString(R.string.st_rejected)
            else -> getString(R.string.st_pending)
        }
        // closed, answered and approved share the green colors, rejected is red, and every other
        // status uses amber.
        val (bg, fg) = when (status) {
            "closed", "answered", "approved" -> "#DCFCE7" to "#166534"
            "rejected" -> "#FEE2E2" to "#991B1B"
            else -> "#FEF3C7" to "#92400E"
        }
        // The pill is appended at the end of the parent, which puts it at the right of the rows
        // built above.
        parent.addView(TextView(this).apply {
            this.text = text; textSize = 11.5f
            typeface = Brand.semi(this@AccountActivity)
            setTextColor(Color.parseColor(fg))
            background = GradientDrawable().apply {
                cornerRadius = ui.dp(10).toFloat()
                setColor(Color.parseColor(bg))
            }
            setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2))
        })
    }

    /**
     * Only toggles enabled state: createOrder passes true before the request, and fetchOrder
     * passes false once the result is posted.
     */
    fun btnBusy(view: View, busy: Boolean) {
        view.isEnabled = !busy
    }

    /**
     * The page is finished right after the viewer opens, so opening privacy or terms from the
     * account page also closes that page.
     */
    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        finish()
    }
}
