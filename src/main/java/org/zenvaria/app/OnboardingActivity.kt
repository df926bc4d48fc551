/*
 * Shows four title/body pages on a gradient screen with Skip and Next buttons. It then opens
 * MainActivity or AuthActivity, depending on sign-in, in a cleared task. page indexes titles and
 * bodies together, and paint refreshes the title, body, step line and button label from it. The
 * done flag in LocalStore suppresses the tour unless the activity is started with a "page" extra.
 */
package org.zenvaria.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import androidx.appcompat.app.AppCompatActivity

/**
 * A brief, skippable walkthrough of four pages.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Index shared by titles and bodies; Next changes it, or the "page" extra sets it.
     */
    private var page = 0
    private lateinit var ui: Ui
    private lateinit var titleTv: TextView
    private lateinit var bodyTv: TextView
    private lateinit var stepTv: TextView
    private lateinit var nextBtn: MaterialButton

    /**
     * titles and bodies must match in length and order; titles.size sets the step count and the
     * last-page test.
     */
    private val titles = listOf(
        R.string.onboard_1_title, R.string.onboard_2_title, R.string.onboard_3_title, R.string.onboard_4_title,
    )
    private val bodies = listOf(
        R.string.onboard_1_body, R.string.onboard_2_body, R.string.onboard_3_body, R.string.onboard_4_body,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A "page" extra opens the tour at that page; without it the tour shows only until completed.
        val startAt = intent.getIntExtra("page", -1)
        // Returning before setContentView means the activity finishes without showing anything.
        if (startAt < 0 && LocalStore.onboardingDone(this)) { goAuth(); return }
        if (startAt >= 0) page = startAt

        ui = Ui(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Brand.headerGradient(this@OnboardingActivity)
            setPadding(ui.dp(28), ui.dp(56), ui.dp(28), ui.dp(28))
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.app_name); setTextColor(Color.WHITE); textSize = 26f
            typeface = Brand.typeface(this@OnboardingActivity, true); gravity = Gravity.CENTER
        })
        titleTv = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 22f; typeface = Brand.semi(this@OnboardingActivity)
            gravity = Gravity.CENTER; setPadding(0, ui.dp(48), 0, ui.dp(12))
        }
        root.addView(titleTv)
        stepTv = TextView(this).apply {
            setTextColor(Color.parseColor("#BFDBFE")); textSize = 13f; gravity = Gravity.CENTER
            typeface = Brand.semi(this@OnboardingActivity)
        }
        root.addView(stepTv)
        bodyTv = TextView(this).apply {
            setTextColor(Color.parseColor("#DBEAFE")); textSize = 15f
            typeface = Brand.typeface(this@OnboardingActivity); gravity = Gravity.CENTER
            // Height 0 with weight 1 lets the body take the leftover space and keeps the buttons
            // at the bottom.
            setLineSpacing(0f, 1.25f); layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        root.addView(bodyTv)

        val nav = ui.hbox()
        // Skip records completion exactly as finishing the last page does.
        ui.button(nav, getString(R.string.skip), outlined = true) { finishOnboard() }.apply {
            setTextColor(Color.WHITE)
            strokeColor = ColorStateList.valueOf(Color.WHITE)
        }
        nextBtn = ui.button(nav, getString(R.string.next), "#06B6D4") {
            // On the last page Next acts as Get started and ends the tour.
            if (page < titles.lastIndex) { page++; paint() } else finishOnboard()
        }
        root.addView(nav)
        setContentView(root)
        paint()
    }

    private fun paint() {
        titleTv.text = getString(titles[page])
        bodyTv.text = getString(bodies[page])
        // Example: page 1 of four gives step_of(2, 4) followed by "○ ● ○ ○".
        stepTv.text = getString(R.string.step_of, page + 1, titles.size) + "   " +
            (0..titles.lastIndex).joinToString(" ") { if (it == page) "●" else "○" }
        nextBtn.text = getString(if (page == titles.lastIndex) R.string.get_started else R.string.next)
    }

    /**
     * Completion is stored before leaving so that a plain launch skips the tour next time.
     */
    private fun finishOnboard() { LocalStore.setOnboarded(this); goAuth() }

    private fun goAuth() {
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to the tour.
        startActivity(Intent(this, if (Api.isSignedIn(this)) MainActivity::class.java else AuthActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
