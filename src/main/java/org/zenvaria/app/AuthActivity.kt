/*
 * Runs an email one-time-code sign-in and sign-up flow whose screens are built in code. onCreate
 * sends the user to onboarding or straight to MainActivity when those cases apply, and otherwise
 * shows the login page. Each page call replaces the whole content view and returns the card's
 * inner column, which the ui field and button helpers fill. Network calls run on plain threads,
 * and their results come back to the main thread through mainHandler, which clears the busy state
 * and shows the next page or an alert. emailForOtp carries the address from login or register into
 * the verify and resend steps, and resendTimer holds the current cooldown.
 */
package org.zenvaria.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Email-OTP sign in / sign up. On success hands the user to MainActivity. */
class AuthActivity : AppCompatActivity() {
    /**
     * Assigned only after the onboarding and signed-in checks pass, so on those early exits it
     * stays uninitialized and any access would throw.
     */
    private lateinit var ui: Ui
    /**
     * Cancelled before a new cooldown starts and again in onDestroy, so an old timer stops
     * updating its button.
     */
    private var resendTimer: CountDownTimer? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The onboarding check runs first, so a signed-in user who has not finished onboarding is
        // still sent to onboarding.
        if (!LocalStore.onboardingDone(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        if (Api.isSignedIn(this)) {
            goMain()
            return
        }
        ui = Ui(this)
        showLogin()
    }

    override fun onDestroy() {
        resendTimer?.cancel()
        super.onDestroy()
    }

    // ---------- screens ----------

    private fun showLogin() {
        val card = page(getString(R.string.sign_in), getString(R.string.otp_hint))
        val email = ui.field(card, getString(R.string.hint_email), email = true)
        // Declared before assignment so the click lambda can refer to the button it is being
        // passed into.
        lateinit var btn: MaterialButton
        btn = ui.button(card, getString(R.string.send_code), "#1D4ED8") {
            val e = email.text.toString().trim()
            // Only checks for a non-empty value containing '@', so "a@" passes.
            if (e.isEmpty() || !e.contains('@')) { ui.toast(getString(R.string.need_email)); return@button }
            if (!Net.online(this)) { ui.alert(getString(R.string.sign_in), getString(R.string.offline_body)); return@button }
            setBusy(btn, true)
            // The button stays disabled until onLoginResult re-enables it on the main thread.
            Thread { requestLogin(e, btn) }.start()
        }
        ui.label(card, getString(R.string.create_account_prompt), 13f, "#64748B")
        ui.button(card, getString(R.string.create_account), secondary = true) { showRegister() }
    }

    fun requestLogin(e: String, btn: MaterialButton) {
                // netFail turns an exception into null and posts its own alert, so a null result
                // means the user has already been told.
                val r = runCatching { Api.requestOtp(this, e) }.getOrElse { netFail(it) }
                mainHandler.post { onLoginResult(btn, r, e) }
    }

    fun onLoginResult(btn: MaterialButton, r: Api.Resp?, e: String) {
                    setBusy(btn, false)
                    // A 404 shows the response detail as it is, even when empty. Other failures go
                    // through friendly, which swaps in the unreachable message for empty or
                    // server-side errors.
                    if (r != null) {
                        if (r.ok) { emailForOtp = e; showOtp() }
                        else if (r.code == 404) ui.alert(getString(R.string.sign_in), r.detail())
                        else ui.alert(getString(R.string.sign_in), friendly(r))
                    }
    }

    /**
     * Set only after a code request or registration succeeds, before showOtp reads it for the
     * subtitle, verify and resend.
     */
    private var emailForOtp = ""

    internal fun showOtp() {
        val card = page(getString(R.string.enter_code), getString(R.string.code_sent_to, emailForOtp))
        val code = ui.field(card, getString(R.string.hint_otp), numeric = true)
        lateinit var verBtn: MaterialButton
        verBtn = ui.button(card, getString(R.string.verify), "#1D4ED8") {
            val c = code.text.toString().trim()
            // Codes shorter than 4 characters are rejected here, and there is no upper limit.
            if (c.length < 4) { ui.toast(getString(R.string.need_code)); return@button }
            if (!Net.online(this)) { ui.alert(getString(R.string.enter_code), getString(R.string.offline_body)); return@button }
            setBusy(verBtn, true)
            Thread { requestVerify(c, verBtn) }.start()
        }
        // Created with an empty action. Its listener is replaced below so that clicks go through
        // resendClicked.
        val resend = ui.button(card, getString(R.string.resend_code), secondary = true) {}
        // The cooldown starts at once because a code was just sent.
        startResendCooldown(resend)
        resend.setOnClickListener { resendClicked(resend) }
        ui.button(card, getString(R.string.sign_in), secondary = true) { showLogin() }
    }

    fun requestVerify(c: String, verBtn: MaterialButton) {
                val r = runCatching { Api.verifyOtp(this, emailForOtp, c) }.getOrElse { netFail(it) }
                mainHandler.post { onVerifyResult(verBtn, r) }
    }

    fun onVerifyResult(verBtn: MaterialButton, r: Api.Resp?) {
                    setBusy(verBtn, false)
                    if (r == null) return
                    // Success does not navigate yet. finishVerify runs only after loadProfile's
                    // attempt has finished.
                    if (r.ok) {
                        // Refresh the cached credits before entering the main screen; failures are ignored.
                        Thread { loadProfile() }.start()
                    } else ui.alert(getString(R.string.enter_code), friendly(r))
    }

    fun loadProfile() {
                            // Any failure, including a null body hitting !!, is swallowed, and
                            // navigation on the next line still happens.
                            runCatching { CreditsCache.update(this, Api.me(this).json()!!) }
                            mainHandler.post { finishVerify() }
    }

    fun finishVerify() { goMain() }

    fun resendClicked(resend: MaterialButton) {
        // Ignores clicks while the cooldown keeps the button disabled.
        if (!resend.isEnabled) return
        Thread { requestResend(resend) }.start()
    }

    fun requestResend(resend: MaterialButton) {
            val r = runCatching { Api.requestOtp(this, emailForOtp) }
                .getOrElse { netFail(it) }
            mainHandler.post { onResendResult(r, resend) }
    }

    fun onResendResult(r: Api.Resp?, resend: MaterialButton) {
        if (r == null) return
        ui.toast(if (r.ok) getString(R.string.code_resent) else friendly(r))
        // A failed resend leaves the button enabled so the user can retry at once. A successful
        // one restarts the 30-second cooldown.
        if (r.ok) startResendCooldown(resend)
    }

    private fun startResendCooldown(resend: MaterialButton) {
        resendTimer?.cancel()
        resend.isEnabled = false
        resendTimer = object : CountDownTimer(30_000, 1_000) {
            override fun onTick(ms: Long) {
                // Whole seconds are truncated, so 29,400 ms left shows 29.
                resend.text = getString(R.string.resend_in, (ms / 1000).toInt())
            }
            override fun onFinish() {
                resend.isEnabled = true
                resend.text = getString(R.string.resend_code)
            }
        }.start()
    }

    private fun showRegister() {
        val card = page(getString(R.string.create_account), getString(R.string.otp_hint))
        val name = ui.field(card, getString(R.string.hint_name))
        val email = ui.field(card, getString(R.string.hint_email), email = true)
        val mobile = ui.field(card, getString(R.string.hint_mobile), numeric = true)
        val ref = ui.field(card, getString(R.string.hint_referral))
        lateinit var regBtn: MaterialButton
        regBtn = ui.button(card, getString(R.string.send_code), "#059669") {
            val n = name.text.toString().trim(); val e = email.text.toString().trim(); val m = mobile.text.toString().trim()
            // Needs a name of at least 2 characters, an email containing '@' and a mobile of at
            // least 10 characters. The referral is optional, so "Al", "a@b", "0123456789" passes.
            if (n.length < 2 || e.isEmpty() || !e.contains('@') || m.length < 10) {
                ui.toast(getString(R.string.fill_required)); return@button
            }
            if (!Net.online(this)) { ui.alert(getString(R.string.create_account), getString(R.string.offline_body)); return@button }
            setBusy(regBtn, true)
            Thread { requestRegister(n, e, m, ref, regBtn) }.start()
        }
        ui.button(card, getString(R.string.sign_in), secondary = true) { showLogin() }
    }

    fun requestRegister(n: String, e: String, m: String, ref: TextInputEditText, regBtn: MaterialButton) {
                val r = runCatching {
                    // Read on the worker thread. An empty value becomes null, so no referral code
                    // is sent.
                    val referral = ref.text.toString().trim()
                    Api.register(this, n, e, m, if (referral.isEmpty()) null else referral)
                }.getOrElse { netFail(it) }
                mainHandler.post { onRegisterResult(regBtn, r, e) }
    }

    fun onRegisterResult(regBtn: MaterialButton, r: Api.Resp?, e: String) {
                    setBusy(regBtn, false)
                    if (r == null) return
                    if (r.ok) { emailForOtp = e; showOtp() }
                    else ui.alert(getString(R.string.create_account), friendly(r))
    }

    // ---------- plumbing ----------

    private fun page(title: String, sub: String): LinearLayout {
        // Each call rebuilds and sets the whole content view, so switching screens throws away the
        // previous page's fields.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Brand.headerGradient(this@AuthActivity)
        }
        root.addView(TextView(this).apply { text = getString(R.string.app_name); setTextColor(Color.WHITE)
            textSize = 28f; typeface = Brand.typeface(this@AuthActivity, true); gravity = Gravity.CENTER
            setPadding(0, ui.dp(48), 0, ui.dp(6)) })
        root.addView(TextView(this).apply { text = sub; setTextColor(Color.parseColor("#BFDBFE")); textSize = 14f
            typeface = Brand.typeface(this@AuthActivity); gravity = Gravity.CENTER
            setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(28)) })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Brand.pageBg(this@AuthActivity))
            isFillViewport = true
            // A height of 0 with weight 1 makes the scroll area fill all space left below the two
            // header texts.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        val card = MaterialCardView(this).apply {
            radius = ui.dp(20).toFloat(); cardElevation = ui.dp(6).toFloat()
            setCardBackgroundColor(Brand.cardBg(this@AuthActivity))
            // The negative 16dp top margin pulls the card up toward the header.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(ui.dp(20), ui.dp(-16), ui.dp(20), ui.dp(24)) }
        }
        val inner = ui.vbox(20)
        inner.addView(TextView(this).apply { text = title; textSize = 22f
            typeface = Brand.semi(this@AuthActivity); setTextColor(Brand.textColor(this@AuthActivity)) })
        card.addView(inner)
        scroll.addView(Brand.contentShell(this,
            LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(card) }))
        root.addView(scroll)
        setContentView(root)
        return inner
    }

    internal fun setBusy(btn: MaterialButton, busy: Boolean) {
        // While a request runs, the button is disabled and dimmed to 60% opacity.
        btn.isEnabled = !busy; btn.alpha = if (busy) .6f else 1f
    }

    internal fun friendly(r: Api.Resp): String {
        // A code of 0, or any code of 500 or higher, always shows the generic unreachable message.
        // Other codes show the detail, or that same message when the detail is empty.
        if (r.code == 0 || r.code >= 500) return getString(R.string.server_unreachable)
        return r.detail().ifEmpty { getString(R.string.server_unreachable) }
    }

    /**
     * Called on worker threads, so the alert is posted to the main thread. A DNS failure, a
     * refused connection or a timeout maps to the unreachable message, while other exceptions show
     * their own message when they have one.
     */
    private fun netFail(e: Throwable): Api.Resp? {
        val msg = when (e) {
            is UnknownHostException, is ConnectException,
            is SocketTimeoutException -> getString(R.string.server_unreachable)
            else -> e.message ?: getString(R.string.server_unreachable)
        }
        mainHandler.post { showNetFailure(msg) }
        return null
    }

    fun showNetFailure(msg: String) { ui.alert(getString(R.string.app_name), msg) }

    internal fun goMain() {
        // The new-task and clear-task flags empty the back stack, so Back from MainActivity does
        // not return here.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Posts worker results to the UI thread. It is initialized with the instance, so it exists
     * before onCreate starts any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
