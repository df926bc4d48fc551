/*
 * Keeps a bounded list of log lines and shows them in a RecyclerView that it adds to the given
 * parent at 260dp tall. Lines arrive one at a time through add, or in batches through merge as
 * JSON [seq, text] pairs. Both paths go through push, which colours the whole line by keyword and
 * trims the list, then through redraw, which refreshes the adapter and scrolls to the newest row
 * after layout. lastSeq is shared by merge and clear and decides which batch entries count as new.
 */
package org.zenvaria.app

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

/**
 * Live log shown in a RecyclerView. Rows are coloured once when pushed and the list
 * keeps at most 500 of them.
 */
class LogView(val ui: Ui, parent: ViewGroup) {

    /**
     * Highest sequence number accepted by merge. Only entries above it are pushed, and clear or a
     * backwards jump resets it to 0.
     */
    var lastSeq = 0
    private val lines = ArrayList<CharSequence>()
    private val rv = RecyclerView(ui.ctx).apply {
        // stackFromEnd makes a short list sit at the bottom, next to where new rows appear.
        layoutManager = LinearLayoutManager(ui.ctx).apply { stackFromEnd = true }
        setBackgroundColor(Color.parseColor("#1E293B"))
        setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
        clipToPadding = false
        isNestedScrollingEnabled = true
    }
    private val adapter = object : RecyclerView.Adapter<Row>() {
        // There is one view type, a monospace TextView; the per-line colour comes from the span
        // stored in lines.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row = Row(TextView(ui.ctx).apply {
            setTextColor(Color.parseColor("#E2E8F0"))
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(false)
            setPadding(0, ui.dp(1), 0, ui.dp(1))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        // Binding only assigns the prebuilt span, so colouring costs nothing on scroll.
        override fun onBindViewHolder(holder: Row, position: Int) {
            (holder.itemView as TextView).text = lines[position]
        }
        override fun getItemCount() = lines.size
    }

    class Row(view: View) : RecyclerView.ViewHolder(view)

    init {
        rv.adapter = adapter
        parent.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)))
    }

    /**
     * Lines added here do not move lastSeq, so merge does not see them.
     */
    fun add(line: String) { push(line); redraw() }

    fun clear() {
        lines.clear()
        lastSeq = 0
        adapter.notifyDataSetChanged()
    }

    /**
     * Example: with lastSeq 5 and entries [[4,"a"],[6,"b"],[7,"c"]], the last seq 7 is not below
     * 5, so there is no reset; 4 is skipped, "b" and "c" are pushed, lastSeq ends at 7, and redraw
     * runs once. A missing or non-array entry reads as seq 0 in the reset test and is skipped in
     * the loop.
     */
    fun merge(entries: JSONArray?) {
        if (entries == null) return
        // The sequence went backwards: drop history and re-sync.
        if (entries.length() > 0 && (entries.optJSONArray(entries.length() - 1)?.optInt(0) ?: 0) < lastSeq) {
            lastSeq = 0
            lines.clear()
        }
        // Set only when a line was pushed, so a batch of old entries causes no redraw.
        var grew = false
        for (i in 0 until entries.length()) {
            val e = entries.optJSONArray(i) ?: continue
            val seq = e.optInt(0)
            if (seq <= lastSeq) continue
            lastSeq = seq
            push(e.optString(1))
            grew = true
        }
        if (grew) redraw()
    }

    fun push(line: String) {
        val span = SpannableStringBuilder(line)
        // The span covers the whole line; with no keyword match, no span is set and the row keeps
        // its default text colour.
        color(line)?.let { span.setSpan(ForegroundColorSpan(it), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        lines += span
        // Cap the adapter so memory stays bounded on a long run.
        while (lines.size > 500) lines.removeAt(0)
    }

    fun redraw() {
        adapter.notifyDataSetChanged()
        // Move to the newest row once the update has been laid out.
        rv.post { scrollToEnd() }
    }

    fun scrollToEnd() {
        // An empty list has no position to scroll to.
        if (lines.isNotEmpty()) rv.scrollToPosition(lines.size - 1)
    }

    /**
     * The first matching branch wins, so branch order sets priority. "Complete! 0 errors" gets the
     * first colour because it contains "error", and "not responding" lands in the first group
     * before the later "responding" test is reached.
     */
    private fun color(text: String): Int? {
        val lower = text.lowercase()
        val color = when {
            lower.contains("error") || lower.contains("fail") || lower.contains("not responding") ||
                lower.contains("block") || lower.contains("[retry") -> "#F87171"
            lower.contains("waiting for internet") || lower.contains("paused") || lower.contains("stop") ||
                lower.contains("partial") -> "#FBBF24"
            lower.contains("success") || lower.contains("complete!") || lower.contains(" ok") ||
                lower.contains("done") || lower.contains("responding") -> "#4ADE80"
            lower.contains("[website]") || lower.contains("checkpoint") || lower.contains("amazon") -> "#60A5FA"
            else -> return null
        }
        return Color.parseColor(color)
    }
}
