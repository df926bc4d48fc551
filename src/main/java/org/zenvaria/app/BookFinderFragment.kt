/*
 * Builds the book finder form, fills it from constants and settings fetched through the Py bridge,
 * starts a "books" job after a credit reservation, and shows the job's state. onCreateView shows a
 * placeholder screen. loadSettings then fetches the JSON on a worker thread and posts
 * applySettings, which calls build only if the view still exists. start collects the text fields,
 * checkboxes, dropdowns and chips into one args object, asks Billing.reserveFlow for the requested
 * count, and passes the granted count to Jobs.start. render takes each job state and updates
 * buttons, stats, progress, status and logs; it does nothing to the form until build has run.
 */
package org.zenvaria.app

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The book finder form, filters, output options, progress, results and logs. */
class BookFinderFragment : Fragment(), JobTab {
    /**
     * Handler on the main looper, used to bring the worker thread's results back to the UI thread
     * before any view is touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Empty until applySettings replaces it along with settings, so the opt lookups in build fall
     * back to their defaults.
     */
    private var constants = JSONObject()
    private var settings = JSONObject()
    private lateinit var ui: Ui
    private lateinit var body: LinearLayout
    private lateinit var pubs: TextInputEditText
    private lateinit var year: TextInputEditText
    private lateinit var count: TextInputEditText
    private lateinit var google: MaterialCheckBox
    private lateinit var getPrice: MaterialCheckBox
    private lateinit var resume: MaterialCheckBox
    private lateinit var sort: MaterialAutoCompleteTextView
    private lateinit var country: MaterialAutoCompleteTextView
    private lateinit var mainCols: ChipGroup
    private lateinit var optCols: ChipGroup
    private lateinit var startBtn: MaterialButton
    private lateinit var stopBtn: MaterialButton
    private lateinit var stats: Map<String, TextView>
    private lateinit var prog: LinearProgressIndicator
    private lateinit var status: TextView
    private lateinit var log: LogView
    private var resultsCard: ResultsCard? = null
    private var lastOut : String? = null
    /**
     * Filter key to text field. start copies every entry into filters under the same key, so a
     * field registered here is sent with no other change.
     */
    private val fieldViews = mutableMapOf<String, TextInputEditText>()
    private val boolViews = mutableMapOf<String, MaterialCheckBox>()

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, saved: Bundle?): View {
        val ctx = requireContext()
        ui = Ui(ctx)
        val (scroll, column, topRow) = ui.screen(getString(R.string.tab_books), Color.parseColor("#7C3AED"))
        HelpButton.add(this, topRow, "books")
        ui.settingsGear(topRow)
        body = column
        ui.label(body, getString(R.string.ready))
        // The "ready" label stays on screen until build clears body.
        Thread { loadSettings() }.start()
        return scroll
    }

    fun loadSettings() {
            // Load constants and settings off the main thread, then build the form.
            val c = runCatching { JSONObject(Py.bridge().callAttr("consts").toString()) }.getOrElse { JSONObject() }
            val s = runCatching { JSONObject(Py.bridge().callAttr("get_settings").toString()) }.getOrElse { JSONObject() }
            // Posted so that applySettings and build run on the main thread.
            handler.post { applySettings(c, s) }
    }

    fun applySettings(c: JSONObject, s: JSONObject) {
                // When the view has already been destroyed, the loaded values are dropped and
                // nothing is built.
                if (view != null) { constants = c; settings = s; build() }
    }

    private fun build() {
        // Removes the placeholder label, and any earlier form if build runs again.
        body.removeAllViews()
        val flt = settings.optJSONObject("filters") ?: JSONObject()
        val focusCard = ui.card(body, getString(R.string.tab_books))
        pubs = ui.field(focusCard, getString(R.string.hint_publisher), settings.str("pubs"))
        ui.hbox().also { focusCard.addView(it); ui.button(it, "+ " + getString(R.string.hint_publisher), outlined = true) { pickCompanies() } }
        year = ui.field(focusCard, getString(R.string.hint_year), settings.str("year")).also {
            it.inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        count = ui.field(focusCard, getString(R.string.hint_count), settings.str("count"))
        google = ui.check(focusCard, "Google Books", settings.optBoolean("google", true))
        getPrice = ui.check(focusCard, getString(R.string.get_mrp_price), flt.optBoolean("get_price", false))
        // Starts checked on every build; it is not read from settings.
        resume = ui.check(focusCard, getString(R.string.resume), true)
        ui.hbox().also { focusCard.addView(it)
            startBtn = ui.button(it, getString(R.string.start), "#16A34A") {
                // start turns the button back on when the publisher is empty or the reservation is
                // cancelled.
                startBtn.isEnabled = false
                status.text = getString(R.string.starting)
                start()
            }
            // Only sends "stop"; render later sets the button from the reported state.
            stopBtn = ui.button(it, getString(R.string.stop), "#DC2626") { stopBtn.isEnabled = false; status.text = getString(R.string.stopping); Jobs.send(requireContext(), "stop") }
            // Does nothing until render has stored an output path in lastOut.
            ui.button(it, getString(R.string.share), outlined = true) { lastOut?.let { p -> ui.share(File(p)) } }
        }
        // Stays off until render reports a running books job that is not stopping.
        stopBtn.isEnabled = false
        stats = ui.stats(focusCard, listOf(Triple("books", getString(R.string.stat_books), "#7C3AED"), Triple("removed", getString(R.string.stat_duplicates), "#64748B"), Triple("speed", getString(R.string.stat_speed), "#0EA5E9")))
        prog = ui.progress(focusCard)
        status = ui.label(focusCard, getString(R.string.output_folder, Store.workDir(requireContext()).absolutePath))
        log = ui.logBox(focusCard)
        resultsCard = ResultsCard(this, body, setOf("books"))

        val advanced = ui.collapsible(body, getString(R.string.advanced_options))
        val card = ui.card(advanced, getString(R.string.advanced_options))
        // A stored min of "0" is shown as a blank field, while "50" is shown as is.
        ui.fieldRow(card, Pair(getString(R.string.col_pages) + " min", flt.str("min_pages").let { if (it == "0") "" else it }), Pair(getString(R.string.col_pages) + " max", flt.str("max_pages"))).also {
            // it[0] and it[1] follow the order of the pairs given to fieldRow.
            fieldViews += "min_pages" to it[0]; fieldViews += "max_pages" to it[1]
        }
        ui.fieldRow(card, Pair("MRP min", flt.str("min_mrp")), Pair("MRP max", flt.str("max_mrp"))).also {
            fieldViews += "min_mrp" to it[0]; fieldViews += "max_mrp" to it[1]
        }
        boolViews += "only_mrp" to ui.check(card, "Only with MRP", flt.optBoolean("only_mrp", false))
        lang = ui.dropdown(card, getString(R.string.settings_language), constants.optJSONArray("langs").strings(), flt.str("language", "Any"))
        fieldViews += "author_kw" to ui.field(card, "Author contains", flt.str("author_kw"))
        fieldViews += "title_kw" to ui.field(card, "Title contains", flt.str("title_kw"))
        // The saved value is used whenever the key exists, even if it is empty; default_exclude is
        // used only when the key is absent.
        fieldViews += "exclude_kw" to ui.field(card, "Exclude words", if (flt.has("exclude_kw")) flt.str("exclude_kw") else constants.str("default_exclude"))
        ui.hbox().also { card.addView(it)
            sort = ui.dropdown(it, "Sort", listOf("Year", "Title"), settings.str("sort", "Year"), 1f)
            country = ui.dropdown(it, "Country", listOf("IN", "US", "GB"), flt.str("country", "IN"), 1f)
        }
        listOf(Pair("exact_pub", "Exact publisher match"), Pair("ignore_subtitle", "Ignore subtitle for duplicates"),
            Pair("use_crossref", "Use Crossref"), Pair("use_doab", "Use DOAB (open access)")).forEach { f ->
            boolViews += f.first to ui.check(card, f.second, flt.optBoolean(f.first, f.first.startsWith("use_")))
        }

        ui.label(card, getString(R.string.col_title), 12f, "#64748B")
        // Preselects the saved categories, or "All" when none are saved.
        cats = ui.chips(card, constants.optJSONArray("categories").strings(), flt.optJSONArray("categories").strings().toSet().ifEmpty { setOf("All") })
        // Without saved main_cols, every main column from constants is preselected.
        mainCols = ui.chips(card, constants.optJSONArray("main_cols").strings(), (settings.optJSONArray("main_cols") ?: constants.optJSONArray("main_cols")).strings().toSet())
        optCols = ui.chips(card, constants.optJSONArray("optional_cols").strings(), settings.optJSONArray("cols").strings().toSet())
    }

    /**
     * Assigned inside build like the other lateinit views, so reading it before build has run
     * throws.
     */
    private lateinit var cats: ChipGroup
    private lateinit var lang: MaterialAutoCompleteTextView

    private fun pickCompanies() {
        val list = constants.optJSONArray("companies").strings()
        // Example: "Acme, ,Beta " becomes [Acme, Beta].
        val current = pubs.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // Ticks each company that already appears in the field.
        val checked = BooleanArray(list.size) { list[it] in current }
        // The multi-choice listener writes into the same checked array that the positive button
        // later reads.
        MaterialAlertDialogBuilder(requireContext()).setTitle(getString(R.string.hint_publisher))
            .setMultiChoiceItems(list.toTypedArray(), checked) { _, i, ok -> checked[i] = ok }
            .setPositiveButton(getString(R.string.ok)) { d, w -> onCompaniesChosen(current, list, checked, d, w) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCompaniesChosen(current: List<String>, list: List<String>, checked: BooleanArray, d: DialogInterface?, w: Int) {
                // Keep entries typed by hand, then add the ticked companies in list order.
                val picked = current.filter { it !in list }.toMutableList()
                // Example: current [X, Acme], list [Acme, Beta], Beta ticked and Acme unticked
                // gives "X, Beta".
                list.forEachIndexed { i, name -> if (checked[i]) picked += name }
                pubs.setText(picked.joinToString(", "))
    }

    private fun start() {
        // Guards against a call before build has created the form.
        if (!::pubs.isInitialized) return
        // An empty publisher is rejected here and the button and status set at tap time are
        // undone.
        if (pubs.text.toString().trim().isEmpty()) { ui.toast(getString(R.string.need_publisher)); startBtn.isEnabled = true; status.text = ""; return }
        val cats = ui.chipValues(this.cats)
        val filters = JSONObject()
        fieldViews.forEach { (k, v) -> filters.put(k, v.text.toString()) }
        boolViews.forEach { (k, v) -> filters.put(k, v.isChecked) }
        // getPrice is not in boolViews, so it is added separately.
        filters.put("get_price", getPrice.isChecked)
        // Always true; the form has no control for it.
        filters.put("only_isbn13", true)
        filters.put("language", lang.text.toString())
        filters.put("country", country.text.toString())
        // Example: [All, Fiction] or no chips selected both send ["All"]; [Fiction] is sent as is.
        filters.put("categories", if (cats.contains("All") || cats.isEmpty()) JSONArray(listOf("All")) else JSONArray(cats))
        val args = JSONObject().put("pubs", pubs.text.toString()).put("year", year.text.toString())
            .put("count", count.text.toString()).put("google", google.isChecked)
            .put("sort", sort.text.toString()).put("filters", filters)
            .put("main_cols", JSONArray(ui.chipValues(mainCols)))
            .put("cols", JSONArray(ui.chipValues(optCols)))
            .put("resume", resume.isChecked)
        val ctx = requireContext()
        // Example: "250" gives 250, "0" gives 1, and blank or "abc" gives 100.
        val requested = count.text.toString().trim().toIntOrNull()?.coerceAtLeast(1) ?: 100
        // Disabled while the reservation is pending so taps can't stack; the
        // cancel callback re-enables it.
        startBtn.isEnabled = false
        // The first callback receives the granted count, which replaces the typed count in args,
        // so the job asks for only what was granted.
        Billing.reserveFlow(requireActivity(), "books", "book_finder", requested, { granted: Int ->
            args.put("count", granted.toString())
            (activity as? MainActivity)?.refreshCredits()
            // Records the publisher text as it is when the grant arrives, not when Start was
            // tapped.
            LocalStore.addHistory(ctx, "books", pubs.text.toString())
            // A running download gives way to the finder; tell the user.
            if (CheckerService.active && CheckerService.currentKind == "download") {
                ui.toast(getString(R.string.download_paused_for_finder))
            }
            // The job starts only inside the grant callback; a cancelled reservation starts
            // nothing.
            Jobs.start(ctx, "books", args)
            // The log is cleared only when a job actually starts.
            log.clear(); status.text = getString(R.string.starting)
        }, { startBtn.isEnabled = true; status.text = "" })
    }

    override fun render(s: JSONObject) {
        // Runs even before the form exists, since resultsCard is nullable.
        resultsCard?.refresh()
        if (!::status.isInitialized) return
        val kind = s.str("kind")
        val running = s.optBoolean("running")
        // Start remains enabled while a download runs, which matches start's path that lets the
        // finder take over from a download.
        startBtn.isEnabled = !running || kind == "download"
        // States of other job kinds leave the stats, progress and log unchanged.
        if (kind != "books") { stopBtn.isEnabled = false; return }
        stopBtn.isEnabled = running && !s.optBoolean("stopping")
        val st = s.optJSONObject("stats") ?: JSONObject()
        stats["books"]?.text = st.optInt("books").toString()
        stats["removed"]?.text = st.optInt("removed").toString()
        stats["speed"]?.text = "%.1f".format(st.optDouble("speed", 0.0))
        // Max is at least 1, so a total of 0 shows an empty bar rather than a zero maximum.
        prog.max = maxOf(1, s.optInt("total")); prog.progress = s.optInt("done")
        // Example: running with net_wait gives the waiting line, then status; once stopped with
        // error "timeout", the result is status, then "timeout".
        status.text = (if (running && s.optBoolean("net_wait")) getString(R.string.waiting_internet) + "\n" else "") +
            s.str("status") + if (!running && s.str("error").isNotEmpty()) "\n${s.str("error")}" else ""
        // Only a non-empty out replaces lastOut, so an earlier path survives later states that
        // omit it.
        s.str("out").takeIf { it.isNotEmpty() }?.let { lastOut = it }
        // Merges the state's log array into the existing log box rather than replacing it.
        log.merge(s.optJSONArray("logs"))
    }
}
