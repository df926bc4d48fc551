/*
 * Arranges two or more visible Button children of a horizontal row as a grid: all in one row when
 * their natural widths fit, two per row when every consecutive pair fits, otherwise one per row.
 * onMeasure picks the column count and the stretched cell widths and stores them in columns and
 * cellW. onLayout places the buttons from those stored values, so it depends on a measure pass
 * having run first. Every other case falls back to plain LinearLayout behaviour.
 */
package org.zenvaria.app

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class ButtonRow(context: Context) : LinearLayout(context) {

    /**
     * Zero means the last measure fell back to LinearLayout, and onLayout then falls back too.
     */
    var columns = 0; private set
    /**
     * Cell width of each button including its margins, indexed like buttons().
     */
    private var cellW = IntArray(0)

    /**
     * Null unless there are at least two non-GONE children and every one of them is a Button.
     */
    private fun buttons(): List<View>? {
        val views = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
        if (views.size < 2) return null
        if (!views.all { it is Button }) return null
        return views
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val btns = buttons()
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        if (btns == null || orientation != HORIZONTAL || widthMode == MeasureSpec.UNSPECIFIED) {
            columns = 0
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val avail = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        val nat = ArrayList<Int>(btns.size)
        for (b in btns) {
            b.measure(wrapSpec, wrapSpec)
            val lp = b.layoutParams as MarginLayoutParams
            nat.add(b.measuredWidth + lp.leftMargin + lp.rightMargin)
        }
        val n = btns.size
        val total = nat.sum()
        // Pairs are (0,1), (2,3) and so on; an odd last button is tested alone.
        var pairsFit = true
        var i = 0
        while (i < n) {
            val pair = nat[i] + (if (i + 1 < n) nat[i + 1] else 0)
            if (pair > avail) { pairsFit = false; break }
            i += 2
        }
        // All in one row if they fit, else two per row if every pair fits, else stacked
        columns = when {
            total <= avail -> n
            // With n at most 2 a pair is the whole row, which already failed. Example: avail 300
            // and widths 120, 100, 90 give a total of 310, but pairs 220 and 90 fit, so columns is
            // 2.
            n <= 2 || !pairsFit -> 1
            else -> 2
        }

        // Spread the leftover width of each row evenly over its cells
        cellW = IntArray(n)
        // Continuing the example: row one gets (300 - 220) / 2 = 40 extra, giving cells 160 and
        // 140, and the lone 90 gets a cell of 300. A single button wider than avail gets a
        // negative extra, which shrinks its cell to avail.
        var s = 0
        while (s < n) {
            val k = minOf(columns, n - s)
            val sum = (s until s + k).sumOf { nat[it] }
            val extra = (avail - sum) / k
            for (j in s until s + k) cellW[j] = nat[j] + extra
            s += k
        }

        // Buttons are re-measured at their exact cell width, so wrapped text decides the height;
        // each row is as tall as its tallest button plus margins.
        var height = paddingTop + paddingBottom
        var s2 = 0
        while (s2 < n) {
            val k = minOf(columns, n - s2)
            var rowH = 0
            for (j in s2 until s2 + k) {
                val b = btns[j]
                val lp = b.layoutParams as MarginLayoutParams
                val w = maxOf(0, cellW[j] - lp.leftMargin - lp.rightMargin)
                b.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wrapSpec)
                rowH = maxOf(rowH, b.measuredHeight + lp.topMargin + lp.bottomMargin)
            }
            height += rowH
            s2 += k
        }
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val btns = buttons()
        // A size mismatch means children changed visibility after the last measure.
        if (columns == 0 || btns == null || cellW.size != btns.size) {
            super.onLayout(changed, l, t, r, b)
            return
        }
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var rowTop = paddingTop
        var s = 0
        while (s < btns.size) {
            val kTotal = minOf(columns, btns.size - s)
            // In RTL, x starts at the right inner edge and moves leftwards.
            var x = if (rtl) (r - l) - paddingRight else paddingLeft
            var rowH = 0
            for (j in s until s + kTotal) {
                val b2 = btns[j]
                val lp = b2.layoutParams as MarginLayoutParams
                val left = (if (rtl) x - cellW[j] else x) + lp.leftMargin
                val top = rowTop + lp.topMargin
                b2.layout(left, top, left + b2.measuredWidth, top + b2.measuredHeight)
                x += if (rtl) -cellW[j] else cellW[j]
                rowH = maxOf(rowH, b2.measuredHeight + lp.topMargin + lp.bottomMargin)
            }
            rowTop += rowH
            s += kTotal
        }
    }
}
