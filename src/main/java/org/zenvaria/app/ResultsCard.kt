package org.zenvaria.app

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment

/** A tab's card of its saved results (the newest three) with "View all"; refresh() is cheap. */
class ResultsCard(private val fragment: Fragment, parent: LinearLayout, private val kinds: Set<String>) {
    private val ui = Ui(fragment.requireContext())
    private val box = ui.card(parent, fragment.getString(R.string.results_title))
    private val count = ui.label(box, "", 12f, "#64748B")
    private val rows = ui.vbox()
    private var shown: String? = null

    init {
        box.addView(rows)
        ui.hbox().also { box.addView(it) }.let {
            ui.button(it, fragment.getString(R.string.results_view_all), outline = true) {}
                .setOnClickListener(ClickDispatcher(1, this))
        }
        refresh()
    }

    /** Redraws when the list changed; [autoHide] hides the card while it is empty. */
    fun refresh(autoHide: Boolean = false) {
        val ctx = fragment.context ?: return
        val items = Results.list(ctx).filter { it.str("kind") in kinds }
        (box.parent as View).visibility = if (autoHide && items.isEmpty()) View.GONE else View.VISIBLE
        val sig = items.joinToString("|") { it.str("path") }
        if (sig == shown) return
        shown = sig
        count.text = if (items.isEmpty()) ctx.getString(R.string.results_empty)
            else ctx.resources.getQuantityString(R.plurals.results_count, items.size, items.size)
        rows.removeAllViews()
        for (it in items.take(3)) ResultRows.add(ui, rows, it, null)
    }

    companion object {
        @JvmStatic
        fun onAllButtonClick(card: ResultsCard, v: View) {
            card.fragment.startActivity(Intent(v.context, ResultsActivity::class.java))
        }
    }
}
