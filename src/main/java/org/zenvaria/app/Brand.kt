package org.zenvaria.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

/** Brand tokens + theme-aware palette for light and dark mode. */
object Brand {
    /**
     * These are kept as hex strings for Color.parseColor and for the matching in darkText.
     */
    const val PRIMARY = "#1D4ED8"
    const val PRIMARY_DEEP = "#1E3A8A"
    const val ACCENT = "#06B6D4"
    const val DANGER = "#DC2626"
    const val SUCCESS = "#059669"
    const val TEXT = "#0F172A"
    const val MUTED = "#64748B"
    const val BG = "#F1F5F9"
    const val SURFACE = "#FFFFFF"
    const val PRIMARY_DARK = "#0F172A"

    /** Dark mode detection */
    fun isDark(ctx: Context): Boolean {
        // uiMode also carries the device type bits, so only the night bits are compared.
        val mode = ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /** Returns true when running on a tablet layout (min width >= 600dp) */
    fun isTablet(ctx: Context): Boolean {
        // smallestScreenWidthDp does not change on rotation, so a phone in landscape still counts
        // as a phone.
        val sw = ctx.resources.configuration.smallestScreenWidthDp
        return sw >= 600
    }

    /** Max content width in dp for centered tablet layout */
    const val MAX_CONTENT_DP = 560

    /**
     * Wraps [child] in a horizontally-centred [FrameLayout] whose width is
     * capped to [MAX_CONTENT_DP] dp on wide screens (tablets), and full-width
     * on phones.
     */
    fun contentShell(ctx: Context, child: View): FrameLayout {
        // This converts dp to px. For example, 560 dp at density 2.0 gives 1120 px.
        val maxPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, MAX_CONTENT_DP.toFloat(), ctx.resources.displayMetrics
        ).toInt()
        return FrameLayout(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // On tablets the width is fixed at maxPx. That fits, since sw >= 600 dp is wider than
            // 560 dp. Height follows the child.
            addView(child, FrameLayout.LayoutParams(
                if (isTablet(ctx)) maxPx else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL
            ))
        }
    }

    /** Page background */
    fun pageBg(ctx: Context): Int = if (isDark(ctx)) Color.parseColor("#0F172A") else Color.parseColor("#F1F5F9")

    /** Card background */
    fun cardBg(ctx: Context): Int = if (isDark(ctx)) Color.parseColor("#1E293B") else Color.WHITE

    /** Header gradient: primary-dark → primary-deep → primary */
    fun headerGradient(ctx: Context): GradientDrawable {
        val dark = isDark(ctx)
        val colors = if (dark) intArrayOf(
            Color.parseColor("#0F172A"),
            Color.parseColor("#1E3A8A"),
            Color.parseColor("#2563EB")
        ) else intArrayOf(
            Color.parseColor("#0F172A"),
            Color.parseColor("#1E3A8A"),
            Color.parseColor("#1D4ED8")
        )
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
    }

    /** Maps a light-mode color to its dark-mode counterpart; other colors pass through. */
    fun darkText(c: String): String {
        // Locale.ROOT keeps case mapping independent of the device locale, so "#1d4ed8" matches.
        // An unmatched input is returned in its original case.
        val dark = when (c.uppercase(Locale.ROOT)) {
            "#0F172A", "#1E293B","#334155" -> "#E2E8F0"
            "#64748B", "#475569"     -> "#94A3B8"
            "#1D4ED8", "#2563EB", "#1E40AF" -> "#93C5FD"
            else -> c
        }
        return dark
    }

    /** Primary text color */
    fun textColor(ctx: Context): Int = if (isDark(ctx)) Color.parseColor("#F8FAFC") else Color.parseColor("#0F172A")

    /** Muted text color */
    fun mutedColor(ctx: Context): Int = if (isDark(ctx)) Color.parseColor("#94A3B8") else Color.parseColor("#64748B")

    /**
     * Returns null if the font cannot be loaded.
     */
    fun semi(ctx: Context): Typeface? = ResourcesCompat.getFont(ctx, R.font.inter_semibold)

    /** Inter regular, or bold when [bold] is set. */
    fun typeface(ctx: Context, bold: Boolean = false): Typeface? =
        ResourcesCompat.getFont(ctx, if (bold) R.font.inter_bold else R.font.inter_regular)
}
