/*
 * Builds the screen that sets up, starts and follows a background "price" job on a chosen file,
 * and that filters and saves its results. onCreateView shows a placeholder and starts a thread
 * that reads constants and saved settings from Py.bridge(). applySettings then calls build on the
 * main thread, which creates every widget from those two objects. Choosing a file runs inspect,
 * which fills the sheet and column dropdowns; start checks the inputs, may precheck credits on a
 * worker thread, then asks Jobs whether another job is busy before calling Jobs.start. Bridge
 * calls go through bg, runInBackground and deliverResult, and render turns each job-state object
 * into button, counter, progress and log updates.
 */
package org.zenvaria.app

import com.google.android.material.textfield.MaterialAutoCompleteTextView
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import com.google.android.material.checkbox.MaterialCheckBox
import org.json.JSONArray
import org.json.JSONObject

/**
 * Price updater screen. The logic lives in Python; this builds the widgets, loads the constants and
 * settings from the bridge, and passes everything through Py.
 */
class PriceFragment : Fragment(), JobTab {

    /**
     * Bound to the main looper, so every result from a worker thread is posted through it before
     * any widget is touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set in onCreateView; the widget fields below are only assigned once build runs, and render
     * checks status before using them.
     */
    private lateinit var ui: Ui
    /**
     * The content container that build empties and refills.
     */
    private lateinit var body: LinearLayout
    private lateinit var startBtn: MaterialButton
    private lateinit var stopBtn: MaterialButton
    private lateinit var status: TextView
    private lateinit var log: LogView
    private lateinit var prog: ProgressBar
    /**
     * Keyed by the same names render fills: "checked", "mrp", "confirmed", "check", "none" and
     * "amz".
     */
    private lateinit var stats: Map<String, TextView>
    /**
     * Nullable because render can run before build has created it.
     */
    private var resultsCard: ResultsCard? = null

    private lateinit var filePicker: FilePicker
    /**
     * Absolute path of the chosen file; while it is null, inspect, onColumnPicked and start return
     * without doing anything.
     */
    var path: String? = null
    lateinit var fileLbl: TextView
    lateinit var sheet: MaterialAutoCompleteTextView
    lateinit var col: MaterialAutoCompleteTextView
    lateinit var info: TextView
    private lateinit var over: MaterialCheckBox
    private lateinit var resume: MaterialCheckBox
    private lateinit var wantMrp: MaterialCheckBox
    private lateinit var wantSale: MaterialCheckBox

    /**
     * Filter text fields keyed by filter name, such as "sell_min", "rank_max" or a key from
     * pu_xkeys; flt writes each one under its key.
     */
    private val fieldInputs = HashMap<String, TextInputEditText>()
    private lateinit var sort: MaterialAutoCompleteTextView
    private lateinit var bikri: MaterialAutoCompleteTextView
    private lateinit var found: MaterialAutoCompleteTextView
    /**
     * One checkbox per key of consts["stock_flags"], written by flt as booleans.
     */
    private val flags = HashMap<String, MaterialCheckBox>()
    private lateinit var prime: MaterialCheckBox
    private lateinit var mrpState: MaterialAutoCompleteTextView
    private lateinit var noMrpDropdown: MaterialAutoCompleteTextView
    private lateinit var dlMode: MaterialAutoCompleteTextView
    lateinit var outputLbl: TextView

    /**
     * consts and settings are replaced together in applySettings, just before build reads them.
     */
    private var consts = JSONObject()
    private var settings = JSONObject()
    /**
     * Column labels from the last inspect; start turns the picked column text back into a 1-based
     * index through this list.
     */
    private var labels: List<String> = emptyList()
    private var lastOut: String? = null    // output file of the last run or save, for the Share button

    /**
     * Returns the root at once with only a "ready" label; the real form appears when loadSettings
     * posts its result.
     */
    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, b: Bundle?): View {
        ui = Ui(requireContext())
        filePicker = FilePicker(this)
        val (root, content, header) = ui.screen(getString(R.string.tab_price), Color.parseColor("#0F766E"))
        HelpButton.add(this, header, "price")
        ui.settingsGear(header)
        body = content
        ui.label(body, getString(R.string.ready))
        // Bridge calls are kept off the main thread.
        Thread { loadSettings() }.start()
        return root
    }

    /**
     * Runs on a worker thread; if either bridge call or its parse fails, an empty object is used
     * instead, so build still runs with its opt* defaults.
     */
    fun loadSettings() {
            val cc = runCatching { JSONObject(Py.bridge().callAttr("consts").toString()) }.getOrDefault(JSONObject())
            val ss = runCatching { JSONObject(Py.bridge().callAttr("get_settings").toString()) }.getOrDefault(JSONObject())
            handler.post { applySettings(cc, ss) }
    }

    /**
     * Skips the rebuild if the view was destroyed while the settings loaded, since build needs
     * body and a context.
     */
    fun applySettings(cc: JSONObject, ss: JSONObject) {
        if (view != null) { consts = cc; settings = ss; build() }
    }

    /**
     * Clears body first so a second call does not add a second copy of the form; saved filter
     * values come from settings["pu"]["flt"].
     */
    private fun build() {
        body.removeAllViews()
        val pu = settings.optJSONObject("pu") ?: JSONObject()
        val flt = pu.optJSONObject("flt") ?: JSONObject()

        val fcard = ui.card(body, getString(R.string.tab_price))
        // File
        ui.hbox().let { bar ->
            fcard.addView(bar)
            // On a pick, stores the path, shows the file name and runs inspect with an empty sheet
            // name, so both dropdowns are refilled from what pu_inspect returns.
            ui.button(bar, getString(R.string.choose_file), "#0F766E") { filePicker.pick({ uri ->
                path = uri.absolutePath; fileLbl.setText(uri.getName()); inspect("")
            }) { msg -> ui.toast(msg) } }
        }
        fileLbl = ui.label(fcard, getString(R.string.no_file))
        sheet = ui.dropdown(fcard, getString(R.string.pu_sheet), emptyList(), null)
        col = ui.dropdown(fcard, getString(R.string.pu_isbn_col), emptyList(), null)
        info = ui.label(fcard, "", 12f, "#64748B")
        // Choosing a sheet runs inspect again for that sheet; choosing a column fetches the ISBN
        // info for it.
        sheet.setOnItemClickListener { a, v, p, id -> onSheetPicked(a, v, p, id) }
        col.setOnItemClickListener { a, v, p, id -> onColumnPicked(a, v, p, id) }
        // Overwrite defaults to off and the want options to on when unsaved; resume always starts
        // checked, whatever was saved.
        over = ui.check(fcard, getString(R.string.pu_overwrite), pu.optBoolean("overwrite_mrp", false))
        resume = ui.check(fcard, getString(R.string.resume), true)
        wantMrp = ui.check(fcard, getString(R.string.pu_want_mrp), pu.optBoolean("want_mrp", true))
        wantSale = ui.check(fcard, getString(R.string.pu_want_sale), pu.optBoolean("want_sale", true))

        // Run
        ui.hbox().let { bar ->
            fcard.addView(bar)
            // Disabled at once so a second tap cannot start twice; the failure paths in start,
            // startPrecheck and startGo turn it back on, and render sets it from the running flag.
            startBtn = ui.button(bar, getString(R.string.start), "#16A34A") {
                startBtn.isEnabled = false; status.text = getString(R.string.starting); start() }
            // Only sends "stop" to Jobs; the next render sets the buttons from the reported state.
            stopBtn = ui.button(bar, getString(R.string.stop), "#DC2626") {
                stopBtn.isEnabled = false; status.text = getString(R.string.stopping)
                Jobs.send(requireContext(), "stop") }
            // Does nothing until lastOut is set by saveFiltered or by an "out" value in render.
            ui.button(bar, getString(R.string.share), secondary = true) { lastOut?.let { ui.share(File(it)) } }
        }
        // Stays off until render reports a running price job.
        stopBtn.isEnabled = false
        stats = ui.stats(fcard, listOf(
            Triple("checked", "ISBN", "#0F766E"), Triple("mrp", "MRP", "#2563EB"),
            Triple("confirmed", getString(R.string.pu_confirmed), "#16A34A"),
            Triple("check", getString(R.string.pu_verify), "#EAB308"),
            Triple("none", getString(R.string.result_not_found), "#DC2626"), Triple("amz", "ASIN", "#7C3AED")))
        prog = ui.progress(fcard)
        // Until the first render, the status line shows the output folder under Store.workDir.
        status = ui.label(fcard, getString(R.string.output_folder,
            "${Store.workDir(requireContext()).absolutePath}/PriceUpdater"))
        log = ui.logBox(fcard)

        resultsCard = ResultsCard(this, body, setOf("price"))

        // Filters + save, inside a collapsible "Advanced" section.
        val adv = ui.collapsible(body, getString(R.string.advanced_options))
        val card = ui.card(adv, getString(R.string.advanced_options))
        // Each triple gives a label and its min and max keys; for example the selling row stores
        // its two fields as "sell_min" and "sell_max".
        for ((lbl, lo, hi) in listOf(Triple(getString(R.string.pu_selling), "sell_min", "sell_max"),
                                     Triple("MRP", "mrp_min", "mrp_max"),
                                     Triple(getString(R.string.pu_discount), "disc_min", "disc_max"),
                                     Triple(getString(R.string.pu_offers), "offers_min", "offers_max"))) {
            val inputs = ui.fieldRow(card,
                getString(R.string.min_of, lbl) to str(flt, lo),
                getString(R.string.max_lbl) to str(flt, hi))
            fieldInputs[lo] = inputs[0]; fieldInputs[hi] = inputs[1]
        }
        ui.hbox().let {
            card.addView(it)
            fieldInputs["rank_max"] = ui.field(it, getString(R.string.sales_rank_max), str(flt, "rank_max"), number = true, weight = 1f)
            // Options come from consts arrays; the preselected value falls back to "All" when
            // nothing is saved.
            bikri = ui.dropdown(it, getString(R.string.pu_sales_level), strings(consts.optJSONArray("bikri")), str(flt, "bikri", "All"), 1f) }
        found = ui.dropdown(card, getString(R.string.pu_on_amazon), strings(consts.optJSONArray("pu_found")), str(flt, "found", "All"))
        prime = ui.check(card, getString(R.string.pu_prime), flt.optBoolean("prime_only", false))
        // Discount preset fills the discount min.
        ui.hbox().let { bar ->
            card.addView(bar)
            // The preset object maps option names to discount values; its keys become the dropdown
            // options.
            val presets = consts.optJSONObject("disc_presets") ?: JSONObject()
            val opts = presets.keys().asSequence().toList()
            val disc = ui.dropdown(bar, getString(R.string.pu_disc_preset), opts, "All", 1f)
            // Writes the picked preset's value into disc_min and clears disc_max; a name missing
            // from presets gives an empty string, which clears disc_min too.
            disc.setOnItemClickListener { _, _, _, _ ->
                fieldInputs["disc_min"]?.setText(presets.optString(disc.text.toString())); fieldInputs["disc_max"]?.setText("") }
            // Discount handling when MRP is missing: remove or keep those rows.
            noMrpDropdown = ui.dropdown(bar, getString(R.string.pu_if_no_mrp), listOf("Remove", "Keep"),
                if (str(flt, "disc_no_mrp") == "include") "Keep" else "Remove", 1f)
        }
        sort = ui.dropdown(card, getString(R.string.sort_lbl), strings(consts.optJSONArray("pu_sorts")), str(flt, "sort"))
        val xf = consts.optJSONObject("xf_labels") ?: JSONObject()
        // Extra keys are laid out two to a row, labelled from xf_labels with the key itself as
        // fallback; an odd count leaves one field in the last row.
        for (row in strings(consts.optJSONArray("pu_xkeys")).chunked(2)) {
            val inputs = ui.fieldRow(card, *row.map { xf.optString(it, it) to str(flt, it) }.toTypedArray(),
                                     single = row.none { it.startsWith("title") || it.startsWith("author") })
            // Fields come back in the order of row, so index i matches key row[i].
            row.forEachIndexed { i, k -> fieldInputs[k] = inputs[i] }
        }
        mrpState = ui.dropdown(card, "MRP", strings(consts.optJSONArray("mrp_states")), str(flt, "mrp_state", "All"))
        val sf = consts.optJSONObject("stock_flags") ?: JSONObject()
        // Each stock flag's value is its checkbox label and its saved boolean is the initial
        // state.
        for (k in sf.keys().asSequence().toList()) flags[k] = ui.check(card, sf.optString(k), flt.optBoolean(k, false))
        // Saved "filtered" selects "Only filtered rows"; saveFiltered maps back by the "Only"
        // prefix.
        dlMode = ui.dropdown(card, getString(R.string.save),
            listOf("All rows", "Only filtered rows"),
            if (str(flt, "dlmode") == "filtered") "Only filtered rows" else "All rows")
        ui.hbox().let { bar ->
            card.addView(bar)
            // Sends the current filters and sort text to pu_filter_check and shows its reply; an
            // exception reaches the error alert through deliverResult.
            ui.button(bar, getString(R.string.test), secondary = true) { bg({ Py.bridge().callAttr("pu_filter_check", this@PriceFragment.flt().toString(), sort.text.toString()).toString() }, { outputLbl.text = it }) }
            ui.button(bar, getString(R.string.save), "#2563EB") { saveFiltered() }
        }
        outputLbl = ui.label(card, "", 12f, "#475569")
    }

    /**
     * Listener for the sheet dropdown; only the chosen text is used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onSheetPicked(a: AdapterView<*>?, v: View?, p: Int, id: Long) {
        inspect(sheet.text.toString())
    }

    @Suppress("UNUSED_PARAMETER")
    fun onColumnPicked(a: AdapterView<*>?, v: View?, p: Int, id: Long) {
            // Without a file there is nothing to look up.
            val path2 = path ?: return
            // The adapter position is 0-based and the bridge takes a 1-based column, so position 0
            // is sent as column 1, matching isbn_col in inspect and start.
            bg({ Py.bridge().callAttr("pu_isbn_info", path2, sheet.text.toString(), p + 1).toString() },
               { info.text = it })
    }

    /** Build the filters object from the widgets. */
    fun flt(): JSONObject = JSONObject().apply {
        // Every field is written trimmed, including blanks as "", so each key is always present;
        // sort is not included and is passed by callers on its own.
        for ((k, v) in fieldInputs) put(k, v.text.toString().trim())
        put("found", found.text.toString())
        put("bikri", bikri.text.toString())
        put("mrp_state", mrpState.text.toString())
        for ((k, v) in flags) put(k, v.isChecked)
        // Binding and language selections are always sent as empty arrays.
        put("binding_sel", JSONArray()); put("lang_sel", JSONArray())
        put("prime_only", prime.isChecked)
        // "Keep" becomes "include" and anything else "exclude", the reverse of build's mapping for
        // disc_no_mrp.
        put("disc_no_mrp", if (noMrpDropdown.text.toString() == "Keep") "include" else "exclude")
    }

    /**
     * Refreshes the sheet and column choices for the current file; an empty sheetName comes from a
     * new file pick.
     */
    fun inspect(sheetName: String) {
        val p = path ?: return
        // Shown until the reply arrives.
        info.text = getString(R.string.searching)
        // On an "error" key only the message is shown and both dropdowns keep their old items.
        bg({ JSONObject(Py.bridge().callAttr("pu_inspect", p, sheetName).toString()) }) { d ->
            if (d.has("error")) { info.text = str(d, "error"); return@bg }
            ui.setItems(sheet, strings(d.optJSONArray("sheets")), str(d, "sheet"))
            labels = strings(d.optJSONArray("labels"))
            // isbn_col is 1-based: 3 preselects labels[2], while 0, a missing value or an index
            // past the end preselects nothing.
            val ci = d.optInt("isbn_col"); ui.setItems(col, labels, if (ci > 0) labels.getOrNull(ci - 1) else null)
            info.text = str(d, "info")
        }
    }

    /**
     * Saves rows through pu_save_filtered, either all rows or only filtered ones.
     */
    private fun saveFiltered() {
        val mode = if (dlMode.text.toString().startsWith("Only")) "filtered" else "all"
        val f = flt()
        bg({ Py.bridge().callAttr("pu_save_filtered", f.toString(), sort.text.toString(), mode).toString() }) { res ->
            val r = JSONObject(res)
            // On success the path is kept for Share, shown and offered for sharing at once;
            // otherwise the returned msg is shown in an alert.
            if (r.optBoolean("ok")) { lastOut = str(r, "path"); outputLbl.text = str(r, "path")
                ui.share(File(str(r, "path"))) }
            else ui.alert(getString(R.string.save), str(r, "msg"))
        }
    }

    /**
     * Validates the form, builds the job parameters and launches the job, after a credit precheck
     * when the price run has a cost.
     */
    private fun start() {
        val p = path
        // Each early return turns Start back on, since its click handler disabled it.
        if (p == null) { ui.toast(getString(R.string.no_file)); startBtn.isEnabled = true; return }
        // At least one of MRP or sale price must be wanted.
        if (!wantMrp.isChecked && !wantSale.isChecked) {
            ui.alert(getString(R.string.tab_price), getString(R.string.pu_need_one)); startBtn.isEnabled = true; return }
        val params = JSONObject().apply {
            put("path", p); put("sheet", sheet.text.toString())
            // A column text not in labels, such as when none was picked, sends JSON null instead
            // of an index.
            val ci = labels.indexOf(col.text.toString())
            put("isbn_col", if (ci >= 0) ci + 1 else JSONObject.NULL)
            put("overwrite_mrp", over.isChecked); put("resume", resume.isChecked)
            put("want_mrp", wantMrp.isChecked); put("want_sale", wantSale.isChecked)
        }
        // Takes the application context on the main thread and hands it with params to finishGo on
        // a new thread.
        fun go() {
            val ctx = requireContext().applicationContext
            Thread { finishGo(ctx, params) }.start()
        }
        // A "price" cost of zero or less, or none in CreditsCache, skips the precheck.
        if (CreditsCache.costs.optInt("price") <= 0) { go(); return }
        // Paid run: count the rows off the main thread (at least 1) and precheck the credits first.
        val act = requireActivity()
        // The activity is captured here, on the main thread, and passed to the worker.
        Thread { startPrecheck(act, p, ::go) }.start()
    }

    /**
     * Runs on a worker thread and calls go on the main thread only when the credits allow the run.
     */
    fun startPrecheck(act: FragmentActivity, p: String, go: () -> Unit) {
            // If pdf_rows fails, 1 is used, and a count below 1 is raised to 1, so 0 rows are
            // charged as 1.
            var rows = runCatching { Py.bridge().callAttr("pdf_rows", p).toInt() }.getOrDefault(1)
            if (rows < 1) rows = 1
            val r = Api34.precheck(act, "main", "price", rows)
            handler.post {
                // If the view is gone, the outcome is dropped.
                if (view == null) return@post
                val j = r.json()
                // A failed request alerts, a run that is not short starts, a short run with
                // nothing affordable shows noCredits, and otherwise shortfall offers to continue
                // with go or to cancel, which re-enables Start and clears the status.
                when {
                    !r.ok -> { startBtn.isEnabled = true; ui.alert(getString(R.string.tab_price), Lang.detail(act, r)) }
                    !j.optBoolean("short") -> go()
                    j.optInt("affordable") <= 0 -> { startBtn.isEnabled = true; Billing.noCredits(act) }
                    else -> Billing.shortfall(act, rows, j.optInt("affordable"),
                        { go() }, { startBtn.isEnabled = true; status.text = "" })
                }
            }
    }

    /**
     * Runs on a worker thread; a null busy message from Jobs means no other job blocks this one.
     */
    fun finishGo(ctx: Context, params: JSONObject) {
                val busy = Jobs.busyMessage(ctx, "price")
                handler.post { startGo(busy, params) }
    }

    /**
     * Runs on the main thread: a busy message is shown and Start re-enabled; otherwise the job
     * starts and the log is cleared for it.
     */
    fun startGo(busy: String?, params: JSONObject) {
                    if (view == null) return
                    if (busy != null) { startBtn.isEnabled = true
                        ui.alert(getString(R.string.tab_price), busy) }
                    else { Jobs.start(requireContext(), "price", params)
                        log.clear(); status.text = getString(R.string.starting) }
    }

    /**
     * Runs work on a new thread; done later runs on the main thread.
     */
    private fun <T> bg(work: () -> T, done: (T) -> Unit) {
        kotlin.concurrent.thread { runInBackground(work, done) }
    }

    /**
     * runCatching turns any exception from work into a failed Result, so the worker thread does
     * not die on a bridge error.
     */
    fun <T> runInBackground(work: () -> T, done: (T) -> Unit) {
            val r = runCatching(work)
            handler.post { deliverResult(r, done) }
    }

    /** [r] is the kotlin.Result of the work. */
    @Suppress("UNCHECKED_CAST")
    fun <T> deliverResult(r: Any?, done: (T) -> Unit) {
            // After the view is destroyed the result is dropped and done never runs.
            if (view == null) return
            (r as Result<T>).onSuccess(done).onFailure { ui.alert(getString(R.string.error), it.toString()) }
    }

    /**
     * Applies one job-state object to the widgets; state from other job kinds only updates the
     * buttons.
     */
    override fun render(s: JSONObject) {
        // Runs before the build check, so the results card refreshes even while the form is still
        // loading.
        resultsCard?.refresh()
        // Before build has run there are no widgets to update.
        if (!::status.isInitialized) return
        val kind = str(s, "kind")
        val running = s.optBoolean("running")
        // Start follows the running flag of any job, not only price jobs.
        startBtn.isEnabled = !running
        if (kind != "price") { stopBtn.isEnabled = false; return }
        // Stop is offered only while the job runs and no stop is already underway.
        stopBtn.isEnabled = running && !s.optBoolean("stopping")

        // Prefer the checked/unique counts of the `stats` object; fall back to the flat done/total counts.
        val st = s.optJSONObject("stats") ?: JSONObject()
        // With stats {checked: 40, unique: 120} this shows "40/120"; without "unique" it shows
        // done/total, such as "5/20".
        stats["checked"]?.text =
            if (st.has("unique")) "${st.optInt("checked")}/${st.optInt("unique")}"
            else "${s.optInt("done")}/${s.optInt("total")}"
        for (k in listOf("mrp", "confirmed", "check", "none", "amz")) stats[k]?.text = st.optInt(k).toString()
        // max is at least 1 so a total of 0 still gives a usable bar.
        prog.max = maxOf(1, s.optInt("total")); prog.progress = s.optInt("done")
        val wait = if (running && s.optBoolean("net_wait")) getString(R.string.waiting_internet) + "\n" else ""
        // The network-wait line is added only while running, and the error line only once the job
        // is not running and has an error.
        status.text = wait + str(s, "status") + (if (!running && str(s, "error").isNotEmpty()) "\n" + str(s, "error") else "")
        // An empty "out" leaves the last known output path in place.
        str(s, "out").let { if (it.isNotEmpty()) lastOut = it }
        log.merge(s.optJSONArray("logs"))
    }
}
