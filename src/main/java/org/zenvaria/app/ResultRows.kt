/*
 * Builds one saved-result row: a text column with the name and the tab, time and folder, which
 * takes the spare width, then 40 dp icons. Open and Share pass the info object to Results; Remove
 * appears only when a callback is given.
 */
package org.zenvaria.app

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/** One saved-result row (name, tab · time · folder, Open / Share / Remove) for ResultsCard and ResultsActivity. */
object ResultRows {
    fun add(ui: Ui, parent: LinearLayout, info: JSONObject, onRemove: (() -> Unit)?) {
        val ctx = ui.ctx
        val row = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        parent.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(6) })
        val text = ui.vbox()
        row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        ui.label(text, info.str("name"), 14f).typeface = Brand.semi(ctx)
        // "time" is read as epoch milliseconds and formatted in the device's short date and time
        // style; a missing value gives 0.
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(info.optLong("time")))
        ui.label(text, "${Jobs.label(ctx, info.str("kind"))} · $time\n${ctx.getString(R.string.results_saved_in)} ${info.str("location")}",
            11f, "#64748B")
        icon(ui, row, R.drawable.ic_open, ctx.getString(R.string.open)) { Results.open(ctx, info) }
        icon(ui, row, R.drawable.ic_share, ctx.getString(R.string.share)) { Results.share(ctx, info) }
        if (onRemove != null) icon(ui, row, R.drawable.ic_remove, ctx.getString(R.string.results_remove), onRemove)
    }

    private fun icon(ui: Ui, row: LinearLayout, res: Int, desc: String, onClick: () -> Unit) {
        row.addView(ImageView(ui.ctx).apply {
            setImageResource(res)
            contentDescription = desc
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
            // The click action is wrapped in FunctionClickListener; the padding gives each 40 dp
            // icon a larger touch target than its image.
            setOnClickListener(FunctionClickListener(onClick, 0))
        }, LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)))
    }

    @JvmStatic
    fun runOnClick(fn: () -> Unit, v: View) {
        fn()
    }
}
