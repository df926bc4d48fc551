/*
 * Builds and shows a scrollable settings dialog with a language choice, a dark-theme switch and a
 * Google API key field with save and test actions. Language and theme changes go straight to
 * AppCompatDelegate, and key operations call Py.bridge(). Save and test run on a new thread
 * through bg, and runWork hands each outcome back to the UI thread as a Result for
 * showResultToast.
 */
package org.zenvaria.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

object SettingsDialog {

    fun show(ctx: Context) {
        val ui = Ui(ctx)
        val root = ui.vbox(16)

        ui.label(root, ctx.getString(R.string.settings_language), 14f, "#1E40AF")
        val currentTag = AppCompatDelegate.getApplicationLocales()
        // When no per-app locale is set, the tag string does not start with "hi", so English
        // starts highlighted.
        val isHindi = currentTag.toLanguageTags().startsWith("hi")

        val langRow = ui.hbox()
        root.addView(langRow)
        // These are lateinit so paint can refer to both buttons, but paint must not run until both
        // are assigned.
        lateinit var enB: MaterialButton
        lateinit var hiB: MaterialButton

        // Highlights the button of the selected language
        fun paint(hi: Boolean) {
            enB.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (!hi) "#1E40AF" else "#CBD5E1"))
            hiB.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (hi) "#1E40AF" else "#CBD5E1"))
        }

        enB = ui.button(langRow, ctx.getString(R.string.lang_english)) {
            setLocale("en")
            paint(false)
        }
        hiB = ui.button(langRow, ctx.getString(R.string.lang_hindi)) {
            setLocale("hi")
            paint(true)
        }
        paint(isHindi)

        // The switch starts from the LocalStore value, and each toggle stores the choice and
        // switches night mode at once.
        val darkSwitch = ui.check(root, ctx.getString(R.string.theme_dark), LocalStore.dark(ctx))
        darkSwitch.setOnCheckedChangeListener { _, checked ->
            applyDarkThemeToggle(ctx, checked)
        }

        ui.label(root, ctx.getString(R.string.settings_google_key), 14f, "#1E40AF")
        // If the bridge call or JSON parsing fails, an empty object is used, so the key field
        // starts blank.
        val s = runCatching { JSONObject(Py.bridge().callAttr("get_settings").toString()) }.getOrDefault(JSONObject())
        val key = ui.field(root, ctx.getString(R.string.settings_google_key), s.optString("google_api_key", ""), password = true)
        val brow = ui.hbox()
        root.addView(brow)
        ui.button(brow, ctx.getString(R.string.save), fill = true) {
            // The field text is read at click time, so whatever the user has typed by then is what
            // gets saved.
            bg(ui) { Py.bridge().callAttr("save_google_key", key.text.toString()).toString() }
        }
        ui.button(brow, ctx.getString(R.string.test), fill = true) {
            // Only the reply's "msg" field is shown, and a reply that is not JSON is reported
            // through its exception message.
            bg(ui) { JSONObject(Py.bridge().callAttr("test_google_key", key.text.toString()).toString()).optString("msg") }
        }

        val sc = NestedScrollView(ctx)
        sc.addView(root)
        MaterialAlertDialogBuilder(ctx).apply {
            setTitle(ctx.getString(R.string.settings))
            setView(sc)
            // A null listener still dismisses the dialog, so OK only closes it.
            setPositiveButton(ctx.getString(R.string.ok), null)
            show()
        }
    }

    private fun setLocale(code: String) {
        val tag = LocaleListCompat.forLanguageTags(code)
        AppCompatDelegate.setApplicationLocales(tag)
    }

    @JvmStatic fun applyDarkThemeToggle(ctx: Context, dark: Boolean) {
        LocalStore.setDark(ctx, dark)
        AppCompatDelegate.setDefaultNightMode(if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    // Runs the work off the main thread, then toasts its result or error message
    private fun bg(ui: Ui, fn: () -> String) {
        Thread { runWork(fn, ui) }.start()
    }

    @JvmStatic fun runWork(fn: () -> String, ui: Ui) {
        // A thrown exception becomes a failed Result. If ui.ctx is not an Activity, the result is
        // dropped.
        val r = runCatching(fn)
        (ui.ctx as? Activity)?.runOnUiThread { showResultToast(ui, r) }
    }

    /** [r] is the kotlin.Result of the work. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun showResultToast(ui: Ui, r: Any?) {
        // A failure shows its exception message, or "Error" when that message is null.
        ui.toast((r as Result<String>).getOrElse { it.message ?: "Error" })
    }
}
