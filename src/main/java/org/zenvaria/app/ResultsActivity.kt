package org.zenvaria.app

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/** Every saved result, newest first: open, share, remove (with its file, after a confirm). */
class ResultsActivity : AppCompatActivity() {
    private lateinit var ui: Ui
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        val (root, content, _) = ui.screen(getString(R.string.results_history_title), Color.parseColor(Brand.PRIMARY))
        list = ui.card(content, "")
        setContentView(root)
        show()
    }

    private fun show() {
        list.removeAllViews()
        val items = Results.list(this)
        ui.label(list, if (items.isEmpty()) getString(R.string.results_empty)
            else resources.getQuantityString(R.plurals.results_count, items.size, items.size), 12f, "#64748B")
        for (item in items) ResultRows.add(ui, list, item) {
            MaterialAlertDialogBuilder(this).setTitle(getString(R.string.results_remove))
                .setMessage(getString(R.string.results_remove_msg) + "\n\n" + getString(R.string.results_remove_note))
                .setPositiveButton(getString(R.string.results_remove), DialogActionListener(this, 3, item))
                .setNegativeButton(getString(R.string.cancel), null).show()
        }
    }

    companion object {
        @JvmStatic
        fun onConfirmRemove(act: ResultsActivity, item: JSONObject, d: DialogInterface, which: Int) {
            Results.remove(act, item)
            act.ui.toast(act.getString(R.string.results_removed))
            act.show()
        }
    }
}
