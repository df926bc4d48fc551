/*
 * Builds one scrolling screen with three sections: a checker that runs a "pdf" job over a picked
 * spreadsheet, an instant single-book search, and a bulk download list. Work that touches the
 * bridge or disk runs on plain background threads, and each result is posted back through the
 * main-looper handler, where a view == null or isAdded check drops it if the fragment's view is
 * gone. A check goes start → Billing.reserveFlow → startAfterCredit → (fresh runs
 * prepareFreshStart on a thread first) → launchPdf, which writes params into the stored state
 * before Jobs.start. render takes each job status object and drives buttons, stats, progress and a
 * throttled bulk list reload. The budget field, bulkRows, the handler and the buttons are shared
 * with helper action classes that receive this fragment.
 */
package org.zenvaria.app

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import kotlin.math.max

/** PDF check + bulk download downloader + instant single-book search. */
class PdfCheckFragment : Fragment(), JobTab {
    internal lateinit var ui: Ui
    private lateinit var fp: FilePicker
    private lateinit var fpBulk: FilePicker
    private lateinit var chooseBtn: MaterialButton
    private lateinit var fileLbl: TextView
    private lateinit var folderLbl: TextView
    private lateinit var startBtn: MaterialButton
    private lateinit var resumeBtn: MaterialButton
    internal lateinit var pauseBtn: MaterialButton
    private lateinit var stopBtn: MaterialButton
    /**
     * Keyed by "total", "checked", "yes", "no", "remaining" and "success" as passed to ui.stats;
     * render and onClearConfirmed write through the same keys, so a renamed key silently stops
     * updating.
     */
    private lateinit var stats: Map<String, TextView>
    private lateinit var prog: ProgressBar
    internal lateinit var status: TextView
    private var resultsCard: ResultsCard? = null
    internal lateinit var log: LogView
    private lateinit var body: LinearLayout

    /**
     * Absolute path of the copy under filesDir/work, set by usePicked and reset to null by
     * onClearConfirmed; a fresh start needs it non-null, and launchPdf derives the live file name
     * from it.
     */
    private var filePath: String? = null
    /**
     * Kind and running flag from the most recent render call, kept so launchPdf can tell whether a
     * download was running when the finder started.
     */
    private var lastKind = ""
    private var lastRunning = false
    /**
     * launchPdf adds this as "max_found" only when it is above zero.
     */
    internal var budget = 0          // max Available to find (0 = all)

    // advanced options
    private lateinit var yesText: TextInputEditText
    private lateinit var noText: TextInputEditText
    private lateinit var threads: EditText
    private lateinit var useTitle: CompoundButton

    // single instant search
    private lateinit var sIsbn: TextInputEditText
    private lateinit var sTitle: TextInputEditText
    private lateinit var sYear: TextInputEditText
    private lateinit var sPages: TextInputEditText
    private lateinit var sBtn: MaterialButton
    private lateinit var sResult: LinearLayout

    // bulk download
    private lateinit var bulkChooseBtn: MaterialButton
    internal lateinit var bulkInfo: TextView
    lateinit var bulkAdapter: BulkAdapter
    /**
     * Rows from the last "bulk_list" reply, replaced wholesale on the main thread in
     * applyBulkRows; BulkAdapter indexes straight into it.
     */
    internal val bulkRows = ArrayList<JSONObject>()
    /**
     * Bound to the main looper, so blocks posted from worker threads may touch views.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Time in milliseconds of the last accepted refreshBulkSoft call, used for its 900 ms
     * throttle.
     */
    private var lastBulkRefresh = 0L

    /**
     * Sections are built in screen order; the two separate pickers keep the checker's and the bulk
     * section's callbacks apart.
     */
    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        ui = Ui(requireContext())
        fp = FilePicker(this)
        fpBulk = FilePicker(this)
        // The third element is the header, which receives the help and settings buttons.
        val (root, inner, _head) = ui.screen(getString(R.string.tab_pdf), Color.parseColor("#1D4ED8"))
        HelpButton.add(this, _head, "pdf")
        ui.settingsGear(_head)
        body = inner

        buildChecker()
        buildResults()
        buildSingle()
        buildBulk()
        // Must follow buildBulk, because applyBulkRows writes to bulkAdapter and bulkInfo.
        refreshBulk()         // paint rows already queued
        return root
    }

    // ────────────────────────────── PDF checker ──────────────────────────────
    private fun buildChecker() {
        val card = ui.card(body, getString(R.string.tab_pdf))
        ui.hbox().also { card.addView(it) }.let {
            chooseBtn = ui.button(it, getString(R.string.choose_file), "#1D4ED8") {
                // refuse while another (non-download) job is running
                val s = CheckerService
                // Picking is refused while any job other than a download is active, since
                // handlePickedFile calls "pdf_fresh" on the picked path.
                if (s.active && s.currentKind != "download") {
                    ui.alert(getString(R.string.tab_pdf), getString(R.string.job_busy, Jobs.label(requireContext(), s.currentKind)))
                } else {
                    fp.pick(::onPicked) { ui.toast(getString(R.string.file_read_failed)) }
                }
            }
        }
        fileLbl = ui.label(card, getString(R.string.no_file))
        folderLbl = ui.label(card, getString(R.string.output_folder, Store.workDir(requireContext()).absolutePath), 11f, "#64748B")
        ui.hbox().also { card.addView(it) }.let {
            // Both start buttons are disabled at once to block repeat taps during the row count
            // and credit flow; start re-enables them only when the file is missing, otherwise
            // render's setChecker sets them later.
            startBtn = ui.button(it, getString(R.string.start), "#16A34A") { startBtn.isEnabled = false; resumeBtn.isEnabled = false; status.text = getString(R.string.starting); start(false) }
            resumeBtn = ui.button(it, getString(R.string.resume), "#2563EB") { startBtn.isEnabled = false; resumeBtn.isEnabled = false; status.text = getString(R.string.starting); start(true) }
        }
        ui.hbox().also { card.addView(it) }.let {
            pauseBtn = ui.button(it, getString(R.string.pause), "#EAB308") { PauseButtonAction(this).invoke() }
            // Stop and pause are disabled locally right away; render re-enables them from the next
            // status it receives.
            stopBtn = ui.button(it, getString(R.string.stop), "#DC2626") { stopBtn.isEnabled = false; pauseBtn.isEnabled = false; status.text = getString(R.string.stopping); Jobs.send(requireContext(), "stop") }
            ui.button(it, getString(R.string.clear_data), danger = true) { confirmClear() }
        }
        pauseBtn.isEnabled = false
        stopBtn.isEnabled = false

        stats = ui.stats(card, listOf(
            Triple("total", getString(R.string.stat_total), "#1D4ED8"),
            Triple("checked", getString(R.string.stat_checked), "#0EA5E9"),
            Triple("yes", getString(R.string.stat_available), "#16A34A"),
            Triple("no", getString(R.string.stat_not_available), "#DC2626"),
            Triple("remaining", getString(R.string.stat_remaining), "#64748B"),
            Triple("success", getString(R.string.stat_success), "#7C3AED")
        ))
        prog = ui.progress(card)
        status = ui.label(card, getString(R.string.ready))
        log = ui.logBox(card)

        // advanced options
        val adv = ui.collapsible(body, getString(R.string.advanced_options))
        val c = ui.card(adv, getString(R.string.advanced_options))
        // Fields come back in array order; blank entries fall back to "Yes" and "No" in params().
        val row = ui.fieldRow(c, arrayOf("\"Available\" text" to "Yes", "\"Not available\" text" to "No"), false)
        yesText = row[0]; noText = row[1]
        // Choices are "1" to "15" with "5" preselected; params() parses the text and uses 5 when
        // it is not a number.
        val tchoices = ArrayList<String>().apply { for (t in 1..15) add(t.toString()) }
        threads = ui.dropdown(c, "Parallel threads", tchoices, "5")
        useTitle = ui.check(c, getString(R.string.match_title), true)
    }

    private fun buildResults() {
        // One results card serves both the "pdf" and "download" kinds.
        resultsCard = ResultsCard(this, body, setOf("pdf", "download"))
        // Skipped while a job is active; otherwise pending results are published and the
        // interrupted-run report is read off the main thread.
        if (!CheckerService.active) {
            val app = requireContext().applicationContext
            // publish pending results and check for an interrupted run
            Thread { loadResultsState(app) }.start()
        }
    }

    /**
     * Each bridge call is wrapped so a failure yields null, and showResultsState then skips that
     * part.
     */
    fun loadResultsState(app: Context) {
                val saved = runCatching { Results.publishPending(app) }.getOrNull()
                val interrupted = runCatching { JSONObject(Py.bridge().callAttr("pdf_interrupted").toString()) }.getOrNull()
                handler.post { showResultsState(saved, interrupted) }
    }

    fun showResultsState(saved: JSONObject?, interrupted: JSONObject?) {
                    if (view == null) return
                    if (saved != null) {
                        Results.showSaved(requireActivity(), saved)
                        refreshResults(true)
                    }
                    // CheckerService.active is checked again at post time because a job may have
                    // started while the thread ran; the hint needs a positive "rows" count.
                    if (interrupted != null && interrupted.optInt("rows") > 0 && !CheckerService.active) {
                        status.text = getString(R.string.interrupted_resume, interrupted.optInt("rows"))
                    }
    }

    /**
     * The application context is captured so the worker thread does not depend on the fragment
     * staying attached.
     */
    internal fun onPicked(picked: File) {
        val app = requireContext().applicationContext
        Thread { handlePickedFile(app, picked) }.start()
    }

    fun handlePickedFile(app: Context, picked: File) {
            // The busy check is repeated on the worker thread, because a job may have started
            // between picking and copying.
            if (Jobs.running() && Jobs.kind() != "download") {
                handler.post { showBusyAlert(app) }
            } else {
                // The copy lands in filesDir/work under the picked name and overwrites any earlier
                // one, e.g. picking books.xlsx twice reuses filesDir/work/books.xlsx.
                val work = File(app.filesDir, "work")
                work.mkdirs()
                val f = File(work, picked.name)
                // Called with the destination path before the copy; its failure, like that of
                // publishPending, is ignored.
                runCatching { Py.bridge().callAttr("pdf_fresh", f.absolutePath) }
                runCatching { Results.publishPending(app) }
                // The kotlin.Result is passed on untouched, so finishPickedFile decides between
                // the toast and usePicked.
                val copied = runCatching { picked.copyTo(f, overwrite = true) }
                handler.post { finishPickedFile(copied, f) }
            }
    }

    fun showBusyAlert(app: Context) {
                    if (view != null) {
                        ui.alert(getString(R.string.tab_pdf), getString(R.string.job_busy, Jobs.label(app, Jobs.kind())))
                    }
    }

    /** [copied] is the kotlin.Result of the copy. */
    fun finishPickedFile(copied: Any?, f: File) {
                    if (view == null) return
                    if ((copied as Result<*>).isFailure) ui.toast(getString(R.string.file_read_failed)) else usePicked(f)
    }

    /**
     * Rewrites the stored state for the new file: params point at it, "live" and "out" become
     * JSONObject.NULL and "finished" is false, so resultFile and a later resume do not pick up an
     * earlier run.
     */
    private fun usePicked(file: File) {
        filePath = file.absolutePath
        val st = Store.readState(requireContext())
        st.put("params", JSONObject().put("file", filePath))
        st.put("live", JSONObject.NULL)
        st.put("out", JSONObject.NULL)
        st.put("finished", false)
        Store.writeState(requireContext(), st)
        fileLbl.text = file.name
        log.add(file.name)
    }

    /**
     * Blank yes/no text becomes "Yes"/"No", and a threads value such as "abc" becomes 5;
     * "checkpoint_every" is always 1.
     */
    private fun params(): JSONObject = JSONObject()
        .put("file", filePath)
        .put("yes", yesText.text.toString().trim().ifEmpty { "Yes" })
        .put("no", noText.text.toString().trim().ifEmpty { "No" })
        .put("threads", threads.text.toString().toIntOrNull() ?: 5)
        .put("use_title", useTitle.isChecked)
        .put("checkpoint_every", 1)

    /**
     * Prefers "out" over "live"; the "null" comparison is needed because optString on
     * JSONObject.NULL returns the text "null", which usePicked stores.
     */
    private fun resultFile(): File? {
        val st = Store.readState(requireContext())
        for (k in listOf("out", "live")) {
            val p = st.optString(k, "")
            if (p.isNotEmpty() && p != "null" && File(p).exists()) return File(p)
        }
        return null
    }

    private fun start(resume: Boolean) {
        val ctx = requireContext()
        // Resume reads the file from stored params, a fresh start uses filePath; either way an
        // empty path or a missing file stops here.
        val f = if (resume) Store.readState(ctx).optJSONObject("params")?.optString("file", "") ?: ""
                else filePath ?: ""
        if (f.isEmpty() || !File(f).exists()) {
            ui.toast(getString(R.string.no_file))
            startBtn.isEnabled = true; resumeBtn.isEnabled = true; status.text = ""
            return
        }
        Thread {
            // Resume counts with "pdf_rows_left", a fresh start with "pdf_rows"; any failure
            // counts as 0.
            val rows = runCatching { Py.bridge().callAttr(if (resume) "pdf_rows_left" else "pdf_rows", f).toInt() }.getOrDefault(0)
            // At least one unit is reserved: 0 rows reserves 1, 250 rows reserves 250.
            val reserve = if (rows < 1) 1 else rows
            handler.post {
                // The fragment may have detached while rows were counted, and requireActivity
                // would then throw.
                if (!isAdded) return@post
                // StartBudgetHandler gets the real row count, which may be 0, while the
                // reservation uses the clamped value; the last callback does nothing.
                Billing.reserveFlow(requireActivity(), "pdf", "pdf_found", reserve, StartBudgetHandler(this, rows, resume), {})
            }
        }.start()
    }

    /**
     * Resume launches directly on the main thread from the stored params file; a fresh start first
     * runs prepareFreshStart on a worker thread and launches when it posts back.
     */
    internal fun startAfterCredit(resume: Boolean) {
        val ctx = requireContext()
        val st = Store.readState(ctx)
        if (resume) {
            val f = st.optJSONObject("params")?.optString("file", "") ?: ""
            if (f.isEmpty() || !File(f).exists()) {
                ui.alert(getString(R.string.resume), getString(R.string.no_file))
                return
            }
            filePath = f
            status.text = getString(R.string.resuming)
            launchPdf(ctx, st)
            return
        }
        // A local copy gives the thread a stable value; it shadows the FilePicker field of the
        // same name.
        val fp = filePath
        if (fp == null) {
            ui.toast(getString(R.string.no_file))
            return
        }
        Thread { prepareFreshStart(fp, ctx, st) }.start()
    }

    fun prepareFreshStart(fp: String, ctx: Context, st: JSONObject) {
            runCatching { Py.bridge().callAttr("pdf_fresh", fp) }
            runCatching { Results.publishPending(ctx.applicationContext) }
            handler.post { launchAfterCredit(ctx, st) }
    }

    /**
     * Guards the launch, because the fragment may have detached while prepareFreshStart ran.
     */
    fun launchAfterCredit(ctx: Context, st: JSONObject) {
        if (isAdded) launchPdf(ctx, st)
    }

    private fun launchPdf(ctx: Context, st: JSONObject) {
        val p = params()
        if (budget > 0) p.put("max_found", budget)
        // Keys from a previous run are removed so they do not carry into the new state.
        st.remove("result")
        st.remove("recovered")
        st.remove("published")
        st.put("params", p)
        st.put("finished", false)
        // The live path is filePath with its extension replaced, e.g. /…/work/books.xlsx becomes
        // /…/work/books_live.xlsx.
        st.put("live", filePath!!.substringBeforeLast(".") + "_live.xlsx")
        // State is written before Jobs.start so the job reads the new params and live path.
        Store.writeState(ctx, st)
        Jobs.start(ctx, "pdf", p)
        log.clear()
        status.text = getString(R.string.starting)
        // Uses the values from the last render to tell the user the running download was paused.
        if (lastKind == "download" && lastRunning) ui.toast(getString(R.string.download_paused_for_finder))
    }

    /**
     * Clearing is blocked only while a "pdf" job is active; a running download does not block it.
     */
    private fun confirmClear() {
        val s = CheckerService
        if (s.active && s.currentKind == "pdf") {
            ui.alert(getString(R.string.clear_data), getString(R.string.job_busy, Jobs.label(requireContext(), "pdf")))
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.confirm_clear_title))
            .setMessage(getString(R.string.confirm_clear_msg))
            .setPositiveButton(getString(R.string.clear_data)) { d, w -> onClearConfirmed(d, w) }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    fun onClearConfirmed(@Suppress("UNUSED_PARAMETER") d: DialogInterface?, @Suppress("UNUSED_PARAMETER") w: Int) {
                val fp = filePath
                val app = requireContext().applicationContext
                // filePath is captured before it is nulled below; the thread passes it to
                // "pdf_clear", or an empty string when none was picked.
                Thread { clearPdfState(fp, app) }.start()
                // These three files in filesDir are deleted on the main thread right away, without
                // waiting for the worker.
                for (name in listOf("state.json", "status.json", "control.json")) {
                    File(requireContext().filesDir, name).delete()
                }
                filePath = null
                fileLbl.text = getString(R.string.no_file)
                log.clear()
                // Stats, progress and status are reset locally; the next render overwrites them.
                for (k in listOf("total", "checked", "yes", "no", "remaining", "success")) stats[k]?.text = "0"
                prog.progress = 0
                status.text = getString(R.string.cleared)
    }

    fun clearPdfState(fp: String?, app: Context) {
                    runCatching { Py.bridge().callAttr("pdf_clear", fp ?: "") }
                    runCatching { Results.publishPending(app) }
    }

    // ───────────────────────── instant single search ─────────────────────────
    private fun buildSingle() {
        val card = ui.card(body, getString(R.string.instant_search))
        sIsbn = ui.field(card, getString(R.string.hint_isbn))
        sTitle = ui.field(card, getString(R.string.hint_title))
        val r = ui.fieldRow(card, arrayOf(getString(R.string.hint_year) to "", getString(R.string.hint_pages) to ""), false)
        sYear = r[0]; sPages = r[1]
        ui.hbox().also { card.addView(it) }.let {
            sBtn = ui.button(it, getString(R.string.search), "#1D4ED8") { singleSearch() }
        }
        sResult = ui.vbox(); card.addView(sResult)
    }

    /**
     * Needs an ISBN or a title; the request always uses "Yes"/"No" and use_title true, whatever
     * the advanced options say.
     */
    private fun singleSearch() {
        val isbn = sIsbn.text.toString().trim()
        val title = sTitle.text.toString().trim()
        if (isbn.isEmpty() && title.isEmpty()) {
            ui.toast(getString(R.string.need_query))
            return
        }
        // The button stays disabled until showSearchAlert or showSingle restores it.
        sBtn.isEnabled = false
        sBtn.text = getString(R.string.searching)
        sResult.removeAllViews()
        ui.label(sResult, getString(R.string.searching))
        val req = JSONObject().put("isbn", isbn).put("title", title)
            .put("year", sYear.text.toString().trim())
            .put("pages", sPages.text.toString().trim())
            .put("yes", "Yes").put("no", "No").put("use_title", true)
        Thread { runSingleSearch(isbn, req, title) }.start()
    }

    fun runSingleSearch(isbn: String, req: JSONObject, title: String) {
            // The application context, because the user may leave the tab while this thread runs.
            val err = Api.requireCredit(CheckerApp.getCtx(), "search")
            // With an error from the credit check, no history entry is written and no search runs.
            if (err != null) {
                handler.post { showSearchAlert(err) }
                return
            }
            handler.post { refreshCreditsAfterSearch() }
            // The history entry is the ISBN when given, otherwise the title.
            LocalStore.addHistory(CheckerApp.getCtx(), "search", if (isbn.isEmpty()) title else isbn)
            val res = try {
                JSONObject(Py.bridge().callAttr("single_check", req.toString()).toString())
            } catch (e: Exception) {
                // A failed call becomes an "ERROR" result with an empty list, so showSingle takes
                // the not-found branch and shows e.toString() as the remark.
                JSONObject().put("status", "ERROR").put("remark", e.toString()).put("results", JSONArray())
            }
            handler.post { onSingleResult(res) }
    }

    fun showSearchAlert(err: String) {
                    if (view == null) return
                    sBtn.isEnabled = true
                    sBtn.text = getString(R.string.search)
                    ui.alert(getString(R.string.search), err)
    }

    fun refreshCreditsAfterSearch() {
        (activity as? MainActivity)?.refreshCredits()
    }

    fun onSingleResult(res: JSONObject) {
        if (view != null) showSingle(res)
    }

    /**
     * Three outcomes: a list of results with download buttons, a not-found remark, or, when
     * "found" is true without a list, a block of "meta" lines.
     */
    private fun showSingle(r: JSONObject) {
        sBtn.isEnabled = true
        sBtn.text = getString(R.string.search)
        sResult.removeAllViews()
        val results = r.optJSONArray("results")
        if (results != null && results.length() > 0) {
            ui.label(sResult, getString(R.string.pdf_results, results.length()), 14f, "#16A34A")
            for (i in 0 until results.length()) {
                val item = results.getJSONObject(i)
                val box = ui.vbox()
                sResult.addView(box)
                ui.label(box, item.optString("title").ifEmpty { getString(R.string.download_this) }, 13f)
                val pages = item.optString("pages")
                // Blank parts are dropped, e.g. author "", year "2001", pages "320", size "" gives
                // "2001 · 320 pages · PDF".
                val info = listOf(
                    item.optString("author"),
                    item.optString("year"),
                    if (pages.isEmpty()) "" else "$pages pages",
                    item.optString("size"),
                    "PDF"
                ).filter { !it.isBlank() }
                ui.label(box, info.joinToString(" · "), 11f, "#64748B")
                // Each button captures its own item's link and object.
                val link = item.optString("link")
                ui.button(box, getString(R.string.download_this), "#1D4ED8") {
                    // Queued as a bulk row and downloaded; a blocking job gets a dialog instead.
                    SingleDownloadAction(this, link, item).invoke()
                }
            }
            return
        }
        if (!r.optBoolean("found")) {
            ui.label(sResult, r.optString("remark").ifEmpty { getString(R.string.no_pdf_found) }, 13f, "#DC2626")
            return
        }
        val meta = r.optJSONObject("meta") ?: JSONObject()
        val lines = listOf(
            "Status: " + r.optString("status"),
            "Title: " + meta.optString("Found Title"),
            "Author: " + meta.optString("Found Author"),
            "Year: " + meta.optString("Found Year"),
            "Pages: " + meta.optString("Found Pages"),
            "Size: " + meta.optString("Found Size"),
            "Ext: pdf",
            r.optString("remark")
        )
        ui.label(sResult, lines.joinToString("\n"))
    }

    // ─────────────────────────────── bulk downloader ──────────────────────────
    private fun buildBulk() {
        val card = ui.card(body, getString(R.string.bulk_title))
        ui.label(card, getString(R.string.bulk_hint), 12f, "#64748B")
        ui.hbox().also { card.addView(it) }.let {
            bulkChooseBtn = ui.button(it, getString(R.string.choose_file), "#1D4ED8") {
                // refuse while a bulk download is running
                val s = CheckerService
                // The bulk picker is refused only while a download runs; other jobs do not block
                // scanning.
                if (s.active && s.currentKind == "download") {
                    ui.alert(getString(R.string.bulk_title), getString(R.string.job_busy, getString(R.string.bulk_title)))
                } else {
                    fpBulk.pick(::scanBulk) { ui.toast(getString(R.string.file_read_failed)) }
                }
            }
        }
        bulkInfo = ui.label(card, getString(R.string.bulk_empty))

        ui.hbox().also { card.addView(it) }.let {
            ui.button(it, getString(R.string.download_all), "#16A34A") {
                // wait until no other job blocks the download
                whenFree("download", getString(R.string.bulk_title)) {
                    BulkDownloadAllAction(this).invoke()
                }
            }
            ui.button(it, getString(R.string.stop), "#DC2626") {
                // only stops a running download
                val s = CheckerService
                // Stop is sent only to a running download; another running job gets an alert and
                // an idle service gets nothing.
                if (s.active && s.currentKind == "download") Jobs.send(requireContext(), "stop")
                else if (s.active) ui.alert(getString(R.string.bulk_title), getString(R.string.stop_not_download))
            }
            ui.button(it, getString(R.string.clear_data), danger = true) { BulkButtonClick(this).invoke() }
        }

        bulkAdapter = BulkAdapter()
        // A fixed 260 dp height inside the card keeps the list from growing with the row count.
        val rv = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = bulkAdapter
            isNestedScrollingEnabled = true
        }
        card.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)))
    }

    /**
     * Inner class, so it can reach ui, getString, bulkRows and whenFree of the fragment.
     */
    inner class BulkAdapter : RecyclerView.Adapter<BulkAdapter.VH>() {
        inner class VH(val root: LinearLayout, val title: TextView, val meta: TextView, val st: TextView, val btn: MaterialButton) : RecyclerView.ViewHolder(root)
        override fun onCreateViewHolder(p: ViewGroup, viewType: Int): VH {
            val root = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            /**
             * The text column takes weight 1 with zero width, so it fills the space left by the
             * button at the row's end.
             */
            val col = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
            val title = TextView(requireContext()).apply { textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD) }
            val meta = TextView(requireContext()).apply { textSize = 11f; setTextColor(Color.parseColor("#64748B")) }
            val st = TextView(requireContext()).apply { textSize = 11f }
            col.addView(title); col.addView(meta); col.addView(st)
            val btn = MaterialButton(requireContext(), null, 2130903773).apply { text = getString(R.string.download_now); isAllCaps = false; textSize = 11f }
            root.addView(col); root.addView(btn)
            return VH(root, title, meta, st, btn)
        }
        override fun getItemCount() = bulkRows.size
        override fun onBindViewHolder(vh: VH, i: Int) {
            val o = bulkRows[i]
            // Title falls back to the ISBN, then to the row number, e.g. no title and no ISBN on
            // row 7 shows "#7".
            vh.title.text = str(o, "title").ifEmpty { str(o, "isbn").ifEmpty { "#${o.optInt("row")}" } }
            vh.meta.text = listOf(
                "${getString(R.string.col_isbn)}: ${str(o, "isbn").ifEmpty { "—" }}",
                "${getString(R.string.col_year)}: ${str(o, "year").ifEmpty { "—" }}",
                "${getString(R.string.col_pages)}: ${str(o, "pages").ifEmpty { "—" }}"
            ).joinToString("   ")
            val state = str(o, "state", "waiting")
            val pct = o.optInt("pct")
            // Any state not listed, including the "waiting" fallback, shows as waiting.
            vh.st.text = when (state) {
                "done" -> getString(R.string.st_done)
                "downloading" -> "${getString(R.string.st_downloading)} $pct%"
                "failed" -> "${getString(R.string.st_failed)} ${str(o, "err")}"
                "cancelled" -> getString(R.string.cancel_row)
                "paused" -> getString(R.string.st_paused)
                else -> getString(R.string.st_waiting)
            }
            vh.st.setTextColor(Color.parseColor(when (state) { "done" -> "#16A34A"; "downloading" -> "#2563EB"; "failed" -> "#DC2626"; else -> "#64748B" }))
            vh.btn.text = when (state) {
                "downloading" -> getString(R.string.pause_row)
                "paused" -> getString(R.string.resume_row)
                "done", "cancelled" -> getString(R.string.download_this)
                else -> getString(R.string.download_now)
            }
            // Only cancelled rows have a disabled button; done rows can be downloaded again.
            vh.btn.isEnabled = state != "cancelled"
            // The listener captures the state at bind time; the next refresh rebinds with the new
            // one.
            vh.btn.setOnClickListener { onDownloadClick(o, state, vh) }
            // long-press a row to cancel just that one item
            vh.btn.setOnLongClickListener {
                val idx = o.optInt("id")
                cancelBulkRow(idx)
                vh.st.text = getString(R.string.cancel_row); true
            }
        }
        fun onDownloadClick(o: JSONObject, state: String, vh: VH) {
                val idx = o.optInt("id")
                // A downloading row is paused, a paused or failed one resumed and any other started
                // again, once no other job blocks downloads.
                when (state) {
                    "downloading" -> pauseBulkRow(idx)
                    "paused", "failed" -> whenFree("download", getString(R.string.bulk_title)) { BulkRowAction(idx, this@PdfCheckFragment).invoke() }
                    "waiting" -> whenFree("download", getString(R.string.bulk_title)) { BulkRowDownloadAction(this@PdfCheckFragment, idx).invoke() }
                    else -> whenFree("download", getString(R.string.bulk_title)) { BulkRowAction(idx, this@PdfCheckFragment).invoke() }
                }
                // Set on every tap, even when whenFree later shows a busy alert; the next refresh
                // repaints the real state.
                vh.st.text = getString(R.string.st_waiting)
        }
        /**
         * These wrappers call the companion functions of the same name on a new thread and swallow
         * any failure.
         */
        private fun pauseBulkRow(id: Int) {
            Thread { runCatching { PdfCheckFragment.pauseBulkRow(id) } }.start()
        }
        private fun cancelBulkRow(id: Int) {
            Thread { runCatching { PdfCheckFragment.cancelBulkRow(id) } }.start()
        }
    }

    internal fun refreshBulk() {
        // pull `bulk_list` and repaint rows
        Thread { loadBulkRows() }.start()
    }

    /**
     * A failed call gives an empty object and so no rows; applyBulkRows then clears the list.
     */
    fun loadBulkRows() {
            val json = try {
                JSONObject(Py.bridge().callAttr("bulk_list").toString())
            } catch (e: Exception) { JSONObject() }
            val arr = json.optJSONArray("rows") ?: JSONArray()
            handler.post { applyBulkRows(arr) }
    }

    fun applyBulkRows(arr: JSONArray) {
                if (view == null) return
                bulkRows.clear()
                for (i in 0 until arr.length()) bulkRows.add(arr.getJSONObject(i))
                bulkAdapter.notifyDataSetChanged()
                // bulkInfo changes only when rows exist, so an empty reply leaves its previous
                // text.
                if (bulkRows.isNotEmpty()) bulkInfo.text = getString(R.string.bulk_detected, bulkRows.size)
    }

    internal fun scanBulk(f: File) {
        bulkInfo.text = getString(R.string.searching)
        Thread { runBulkScan(f) }.start()
    }

    fun runBulkScan(f: File) {
            val res = try {
                // Both the path and the original file name are passed; an exception becomes an
                // "ok" false reply whose message goes to the alert.
                JSONObject(Py.bridge().callAttr("bulk_scan", f.absolutePath, f.name).toString())
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("msg", e.toString())
            }
            handler.post { onBulkScanned(res) }
    }

    /**
     * On success the count comes from the scan reply, and the list is reloaded from "bulk_list".
     */
    fun onBulkScanned(res: JSONObject) {
                if (view != null) {
                    if (res.optBoolean("ok")) {
                        bulkInfo.text = getString(R.string.bulk_detected, res.optInt("count"))
                        refreshBulk()
                    } else {
                        ui.alert(getString(R.string.bulk_title), str(res, "msg"))
                    }
                }
    }

    /**
     * busyMessage runs off the main thread; a null message means free, and then go runs on the
     * main thread if the view still exists.
     */
    private fun whenFree(newKind: String, title: String, go: () -> Unit) {
        val app = requireContext().applicationContext
        Thread {
            val msg = Jobs.busyMessage(app, newKind)
            handler.post { finishWhenFree(title, msg, go) }
        }.start()
    }

    fun finishWhenFree(title: String, msg: String?, go: () -> Unit) {
                if (view == null) return
                if (msg != null) ui.alert(title, msg) else go()
    }

    private fun refreshResults(autoHide: Boolean) {
        resultsCard?.refresh(autoHide)
    }

    /**
     * Does nothing until buildChecker has created the label, so it may be called before the view
     * is built.
     */
    fun refreshFolder() {
        if (::folderLbl.isInitialized) {
            folderLbl.text = getString(R.string.output_folder, Store.workDir(requireContext()).absolutePath)
        }
    }

    override fun render(s: JSONObject) {
        // Stored before the initialisation check, so launchPdf sees the last kind even if views
        // were not built yet.
        lastKind = str(s, "kind"); lastRunning = s.optBoolean("running")
        if (!::status.isInitialized) return
        val kind = str(s, "kind")
        val running = s.optBoolean("running")
        if (::chooseBtn.isInitialized) {
            // the PDF picker stays usable during a bulk download, the bulk picker during any other job
            chooseBtn.isEnabled = !running || kind == "download"
            bulkChooseBtn.isEnabled = !running || kind != "download"
        }
        // Results are refreshed on every idle status, not only when a job ends.
        if (!running) refreshResults(false)
        // During a download the checker may start (start and resume on) but pause and stop stay
        // off; only the bulk list and log update.
        if (kind == "download") {
            refreshBulkSoft(s)
            setChecker(false, false, false, false)
            return
        }
        // Another kind of job disables start and resume while it runs and leaves the stats
        // untouched.
        if (kind != "pdf" && kind != "") {
            setChecker(running, false, false, false)
            return
        }
        setChecker(running, s.optBoolean("paused"), s.optBoolean("stopping"), true)
        // Checked is total minus remaining, e.g. 200 total and 50 remaining gives 150; a total of
        // 0 gives 0.
        val total = s.optInt("total"); val rem = s.optInt("remaining"); val checked = if (total > 0) total - rem else 0
        stats["total"]?.text = total.toString()
        stats["checked"]?.text = checked.toString()
        stats["yes"]?.text = s.optInt("yes").toString()
        stats["no"]?.text = s.optInt("no").toString()
        stats["remaining"]?.text = rem.toString()
        // One decimal place, e.g. 87.46 shows "87.5".
        stats["success"]?.text = "%.1f".format(s.optDouble("success", 0.0))
        // Max is at least 1, so an empty file still gives a valid bar.
        prog.max = max(1, total); prog.progress = checked
        // While running with "net_wait" the waiting text wins; an empty status keeps the current
        // text.
        status.text = if (running && s.optBoolean("net_wait")) getString(R.string.waiting_internet) else s.optString("status", "").ifEmpty { status.text.toString() }
        log.merge(s.optJSONArray("logs"))
    }

    /** Throttled bulk refresh while a download runs. */
    private fun refreshBulkSoft(s: JSONObject) {
        val now = System.currentTimeMillis()
        if (now - lastBulkRefresh < 900) return
        lastBulkRefresh = now
        refreshBulk()
        log.merge(s.optJSONArray("logs"))
    }

    private fun setChecker(running: Boolean, paused: Boolean, stopping: Boolean, own: Boolean) {
        // Returns before buildChecker has run, since render may arrive first.
        if (!::startBtn.isInitialized) return
        startBtn.isEnabled = !running
        resumeBtn.isEnabled = !running
        // Pause and stop need a running job of this tab's own kind that is not already stopping.
        pauseBtn.isEnabled = running && own && !stopping
        pauseBtn.text = getString(if (paused) R.string.unpause else R.string.pause)
        stopBtn.isEnabled = running && own && !stopping
    }

    /**
     * Blocking bridge calls; the adapter runs them on worker threads.
     */
    companion object {
        @JvmStatic fun pauseBulkRow(id: Int) {
            Py.bridge().callAttr("bulk_pause", id)
        }

        @JvmStatic fun cancelBulkRow(id: Int) {
            Py.bridge().callAttr("bulk_cancel", id)
        }
    }
}
