/*
 * Drives the Pro tab. Most work follows one pattern: a companion *Task method runs on a worker
 * thread, calls Api34 or the Py bridge, and posts the result through handler to a matching on*
 * method on the main thread. Most on* methods return early once the view is gone. A quote fills
 * items and results; a buy queues files through Downloads and starts download, whose reports
 * ProDownloadProgress writes into labels and into the results rows. ProIsbnFile uses the same
 * worker-then-main pairing to read ISBNs from a chosen .xlsx file, while ProStatus and
 * CreditsCache hold the shared status and balance.
 */
package org.zenvaria.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Pro tab: the PDF and cover of books by ISBN, paid from the Pro credit pool. ISBNs are typed,
 * scanned or read from an Excel file; the books are quoted by the tier prices, bought after a
 * confirm, fetched through Downloads, and the results saved as Excel. Network and bridge work runs
 * on worker threads through the dispatcher classes; their results come back on the main thread.
 */
class ProFragment : Fragment() {
    /**
     * Bound to the main looper, so anything a worker posts here runs on the UI thread, where the
     * views may be touched.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var ui: Ui
    lateinit var statusTitle: TextView
    lateinit var statusMsg: TextView
    lateinit var balance: TextView
    lateinit var single: TextInputEditText
    lateinit var bulk: TextInputEditText
    lateinit var summary: LinearLayout
    lateinit var totalLbl: TextView
    lateinit var files: LinearLayout
    lateinit var savedLbl: TextView
    private lateinit var picker: FilePicker

    @Volatile var pdf = true
    @Volatile var cover = false
    @Volatile var excelRows = "[]"
    /**
     * Each kind starts from ProTiers.parse(null) until onPricingLoaded replaces the map; because
     * KINDS lists pdf, cover and search, the getValue calls below always find a key.
     */
    var tiers: Map<String, List<Tier>> = KINDS.associateWith { ProTiers.INSTANCE.parse(null) }
    /** The quoted books: {isbn, isbn13, found, title, has_pdf, pdf, cover, owned}; pdf/cover are the choices. */
    var items = JSONArray()
    /** The items of the buy in flight, for the shortfall offer. */
    var buying = JSONArray()
    /** One row per ISBN-13 for the Excel file: quote and search fields, then the saved file paths. */
    val results = LinkedHashMap<String, JSONObject>()
    /** Download label → its label view, and → (isbn13, kind) for a retry. */
    val labels = HashMap<String, TextView>()
    /**
     * Keyed by the label that Downloads.add returns. Entries are kept after a download finishes,
     * so that a 100% report can file the path into results and a failed one can be retried.
     */
    val queued = HashMap<String, Pair<String, String>>()

    /**
     * All the lateinit views are assigned here, which is why the companion handlers check f.view
     * before writing to them.
     */
    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, b: Bundle?): View {
        ui = Ui(requireContext())
        picker = FilePicker(this)
        val (root, body, header) = ui.screen(getString(R.string.tab_pro), Color.parseColor("#7C3AED"))
        HelpButton.add(this, header, "pro")
        ui.settingsGear(header)

        val st = ui.card(body, "")
        statusTitle = ui.label(st, getString(R.string.pro_live_title), 16f)
        statusMsg = ui.label(st, "", 13f, Brand.MUTED)
        balance = ui.label(st, getString(R.string.pro_balance_loading))
        ui.label(st, getString(R.string.pro_pool_note), 12f, Brand.MUTED)
        ui.hbox().let { row ->
            st.addView(row)
            // The listener set here takes the place of the one ui.button attached for the empty
            // lambda, because a View holds only one OnClickListener; clicks go through
            // ClickDispatcher.
            ui.button(row, getString(R.string.price_tiers), outline = true) {}.setOnClickListener(ClickDispatcher(0, this))
        }

        val inp = ui.card(body, getString(R.string.pro_title))
        ui.hbox().let { row ->
            inp.addView(row)
            single = ui.field(row, getString(R.string.isbn_single), weight = 1f)
            // A scanned code is written into the single-ISBN field, so it reaches isbns() along
            // with the typed and pasted ones.
            ui.button(row, getString(R.string.scan), outline = true) { Scanner.INSTANCE.scan(this) { s: String -> single.setText(s) } }
        }
        bulk = ui.field(inp, getString(R.string.pro_bulk))
        // Multi-line input allows one ISBN per line; isbns() splits on any whitespace, commas or
        // semicolons.
        bulk.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        bulk.minLines = 3
        ui.label(inp, getString(R.string.isbn_bulk_hint), 12f, Brand.MUTED)
        ui.hbox().let { row ->
            inp.addView(row)
            ui.button(row, getString(R.string.choose_file), outline = true) { pickFile() }
            // These boxes start from the field defaults (PDF on, cover off) and are the global
            // choices copied into each new item by quote().
            ui.check(row, getString(R.string.want_pdf), pdf).setOnCheckedChangeListener(SwitchListener(2, this))
            ui.check(row, getString(R.string.want_cover), cover).setOnCheckedChangeListener(SwitchListener(1, this))
        }
        ui.hbox().let { row ->
            inp.addView(row)
            ui.button(row, getString(R.string.continue_lbl), "#7C3AED") { quote() }
            ui.button(row, getString(R.string.search), secondary = true) { search() }
        }

        val sc = ui.card(body, getString(R.string.pro_summary))
        summary = ui.vbox().also { sc.addView(it) }
        totalLbl = ui.label(sc, "")
        ui.hbox().let { row ->
            sc.addView(row)
            ui.button(row, getString(R.string.download_selected), "#16A34A") { buy() }
            ui.button(row, getString(R.string.save_excel), outline = true) { saveExcel() }
        }
        files = ui.vbox().also { sc.addView(it) }
        savedLbl = ui.label(sc, "", 12f, Brand.MUTED)

        // The status is drawn from the cached ProStatus first; the two workers then run with the
        // application context rather than the activity.
        renderStatus()
        val ctx = requireContext().applicationContext
        Thread(ProFragmentContextTask(this, ctx, 2)).start()
        Thread(ProFragmentContextTask(this, ctx, 0)).start()
        return root
    }

    /**
     * Runs only when the tab becomes visible with a view present: it redraws the status and starts
     * worker 0 again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden || view == null) return
        renderStatus()
        Thread(ProFragmentContextTask(this, requireContext().applicationContext, 0)).start()
    }

    /** The typed, pasted and loaded ISBNs (10 or 13 characters after dropping separators), each once. */
    fun isbns(): List<String> = (single.text.toString() + "\n" + bulk.text.toString()).split(Regex("[\\s,;]+"))
        .map { s -> s.filter { it.isDigit() || it == 'X' || it == 'x' }.uppercase() }
        .filter { it.length == 10 || it.length == 13 }.distinct()

    /**
     * Only the extension is checked, case-insensitively: "List.XLSX" passes and "list.xls" gets a
     * toast. The file itself is read on a worker thread.
     */
    private fun pickFile() {
        picker.pick({ file: File ->
            if (file.extension.lowercase() != "xlsx") ui.toast(getString(R.string.file_only_excel))
            else Thread(ObjectTask(this, 2, file)).start()
        }) { msg: String -> ui.toast(msg) }
    }

    /**
     * The local checks (no ISBNs, neither PDF nor cover chosen) come before blocked(), so the
     * status alert appears only for input that is otherwise valid. Each ISBN becomes a fresh item
     * carrying the current global choices, which replaces the previous quote.
     */
    private fun quote() {
        val list = isbns()
        if (list.isEmpty()) { ui.toast(getString(R.string.enter_isbn)); return }
        if (!pdf && !cover) { ui.alert(getString(R.string.tab_pro), getString(R.string.choose_pdf_or_cover)); return }
        if (blocked()) return
        items = JSONArray(list.map { JSONObject().put("isbn", it).put("pdf", pdf).put("cover", cover) })
        requote()
    }

    /** Quotes [items] again; with nothing chosen it only redraws the rows. */
    fun requote() {
        // With nothing selected, renderQuote(null) redraws the rows and clears the total line
        // without any network call.
        if (sel().isEmpty()) { renderQuote(null); ui.toast(getString(R.string.choose_pdf_or_cover)); return }
        totalLbl.text = getString(R.string.searching)
        // The worker gets a copy made through toString, so checkbox edits on the main thread
        // cannot change the array while it is being sent.
        Thread(ProFragmentTask(requireContext().applicationContext, JSONArray(items.toString()), this, 1)).start()
    }

    /**
     * An item that has not been quoted yet has no "found" key and counts as found. Example:
     * {found:false, pdf:true} is dropped, and {found:true, pdf:false, cover:false} is dropped too.
     */
    fun sel(): List<JSONObject> = (0 until items.length()).map { items.getJSONObject(it) }
        .filter { it.optBoolean("found", true) && (it.optBoolean("pdf") || it.optBoolean("cover")) }

    /** The tier price of [l], files already owned being free (as the server prices them). */
    fun cost(l: List<JSONObject>): Double {
        // Counts the items that chose a kind and do not list it in owned. Example: three items
        // with pdf true, one owning ["pdf"], give n("pdf") = 2; each kind's count is then priced
        // by ProTiers.total on its own tier table.
        fun n(k: String) = l.count { it.optBoolean(k) && k !in it.optJSONArray("owned").strings() }
        return ProTiers.INSTANCE.total(tiers.getValue("pdf"), n("pdf")) + ProTiers.INSTANCE.total(tiers.getValue("cover"), n("cover"))
    }

    /**
     * The rows are rebuilt from items. Each checkbox's tag is its item index, which setRow uses to
     * find the item. The PDF box is disabled when has_pdf is false, and owned kinds get a ✓ in
     * their label.
     */
    fun renderQuote(j: JSONObject?) {
        summary.removeAllViews()
        val missing = ArrayList<String>()
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            // Items not found have no title row; their typed ISBNs are gathered into one red line
            // after the rows.
            if (!o.optBoolean("found")) { missing += o.str("isbn"); continue }
            val owned = o.optJSONArray("owned").strings()
            ui.label(summary, o.str("title") + "\n" + o.str("isbn13"), 13f)
            val row = ui.hbox()
            summary.addView(row)
            ui.check(row, getString(R.string.row_book) + if ("pdf" in owned) " ✓" else "", o.optBoolean("pdf")).apply {
                tag = i; isEnabled = o.optBoolean("has_pdf"); setOnCheckedChangeListener(SwitchListener(3, this@ProFragment)) }
            ui.check(row, getString(R.string.row_cover) + if ("cover" in owned) " ✓" else "", o.optBoolean("cover")).apply {
                tag = i; setOnCheckedChangeListener(SwitchListener(0, this@ProFragment)) }
        }
        if (missing.isNotEmpty()) ui.label(summary, getString(R.string.not_found_list) + ": " + missing.joinToString(", "), 13f, Brand.DANGER)
        // The total line uses the server's figures (total, n_pdf, pdf_unit, n_cover, cover_unit),
        // not cost(); a null j leaves it empty.
        totalLbl.text = if (j == null) "" else getString(R.string.pro_total_line) + ": " + fmt(j.optDouble("total")) +
            "  (${getString(R.string.tier_pdf)} ${j.optInt("n_pdf")} × ${fmt(j.optDouble("pdf_unit"))}, " +
            "${getString(R.string.tier_cover)} ${j.optInt("n_cover")} × ${fmt(j.optDouble("cover_unit"))})"
    }

    /**
     * The confirm dialog shows the local cost() estimate and the cached proLeft. The buy only
     * starts when the user accepts.
     */
    private fun buy() {
        val s = sel()
        if (s.isEmpty()) { ui.toast(getString(R.string.nothing_selected)); return }
        if (blocked()) return
        ui.confirm(getString(R.string.confirm_charge_title), getString(R.string.confirm_download) + "\n" +
            getString(R.string.pro_total_line) + ": " + fmt(cost(s)) + "\n" +
            getString(R.string.pro_balance, fmt(CreditsCache.proLeft))) { startBuy(JSONArray(s)) }
    }

    /**
     * buying keeps the exact items sent, so that a 402 in onBuyResult can offer a leading part of
     * the same list.
     */
    fun startBuy(arr: JSONArray) {
        buying = arr
        totalLbl.text = getString(R.string.searching)
        Thread(ProFragmentTask(requireContext().applicationContext, JSONArray(arr.toString()), this, 0)).start()
    }

    /**
     * A search is priced on the search tier by the count of ISBNs and does not depend on items or
     * on a prior quote.
     */
    private fun search() {
        val list = isbns()
        if (list.isEmpty()) { ui.toast(getString(R.string.enter_isbn)); return }
        if (blocked()) return
        ui.confirm(getString(R.string.search), getString(R.string.confirm_search) + "\n" + getString(R.string.pro_total_line) +
            ": " + fmt(ProTiers.INSTANCE.total(tiers.getValue("search"), list.size))) {
            totalLbl.text = getString(R.string.searching)
            Thread(MultiArgTask(requireContext().applicationContext, list, this, 24)).start()
        }
    }

    /**
     * results is turned into a JSON string on the main thread before the worker starts, so the
     * worker reads a fixed snapshot through excelRows.
     */
    private fun saveExcel() {
        if (results.isEmpty()) { ui.toast(getString(R.string.nothing_selected)); return }
        excelRows = JSONArray(results.values.toList()).toString()
        Thread(ProFragmentContextTask(requireContext().applicationContext, this)).start()
    }

    /** Starts a worker that fetches the queued files, each report coming back through onDownloadProgress. */
    fun download(ctx: Context) {
        // The callback may run on the download worker; each report is posted to handler so the
        // labels change on the main thread. The trailing Unit gives the lambda the Unit return
        // type.
        val progress = { name: String, pct: Int, detail: String -> handler.post(DownloadTask(this, name, pct, detail)); Unit }
        Thread(ObjectTask(ctx, 8, progress)).start()
    }

    /** Puts [o]'s fields into the row of its ISBN. */
    fun record(o: JSONObject) {
        // Rows are keyed by isbn13, falling back to isbn. A later record for the same key
        // overwrites matching fields and keeps the others; for example, a buy result adds to the
        // row left by its quote.
        val row = results.getOrPut(o.str("isbn13", o.str("isbn"))) { JSONObject() }
        for (k in o.keys()) row.put(k, o.get(k))
    }

    /** Merges a server status into ProStatus (the unauthenticated pricing one lacks is_pro/unpaid). */
    fun mergeStatus(o: JSONObject) {
        // A copy of the current status is edited through toString and then replaced via
        // ProStatus.update. Keys missing from o keep their old values, such as is_pro when the
        // pricing status leaves it out.
        val s = JSONObject(ProStatus.INSTANCE.j.toString())
        for (k in o.keys()) s.put(k, o.get(k))
        ProStatus.update(requireContext(), s)
        renderStatus()
    }

    fun renderStatus() {
        val s = ProStatus.INSTANCE.j
        // Offline only when "online" is present and false; a status with no "online" key counts as
        // online.
        val off = s.has("online") && !s.optBoolean("online")
        statusTitle.text = getString(if (off) R.string.pro_offline_title else R.string.pro_live_title)
        val lines = ArrayList<String>()
        if (off) {
            lines += Lang.pick(requireContext(), s.str("message"), s.str("message_hi")).ifEmpty { getString(R.string.pro_offline) }
            // back_at is in seconds and is scaled to milliseconds; with no key it is 0, so no
            // back-at lines are shown.
            val at = s.optLong("back_at") * 1000
            val now = System.currentTimeMillis()
            if (at > now) {
                lines += getString(R.string.pro_back_at) + " " + DateFormat.getTimeFormat(requireContext()).format(Date(at))
                // Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2
                // min, and exactly 3 600 000 ms gives 60, shown as "1 h 0 min".
                val m = (at - now + 59999) / 60000
                lines += getString(R.string.pro_back_in) + " " + if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min"
            }
        } else if (s.optBoolean("users_only") && !s.optBoolean("is_pro")) lines += getString(R.string.pro_users_only)
        else if (s.optBoolean("unpaid")) lines += getString(R.string.pro_unpaid)
        statusMsg.text = lines.joinToString("\n")
    }

    /** Offline, or for Pro users only and this account is not one: says so and returns true. */
    private fun blocked(): Boolean {
        // The status is drawn first, so the alert shows the title and message that match ProStatus
        // right now. Only offline and users-only-without-Pro block; unpaid shows a line but does
        // not block.
        renderStatus()
        val s = ProStatus.INSTANCE.j
        if (!(s.has("online") && !s.optBoolean("online")) && !(s.optBoolean("users_only") && !s.optBoolean("is_pro"))) return false
        ui.alert(statusTitle.text.toString(), statusMsg.text.toString())
        return true
    }

    companion object {
        /**
         * The order matters: onTiersClicked zips it with the PDF, cover and search label strings.
         */
        val KINDS = listOf("pdf", "cover", "search")

        fun fmt(v: Double) = CreditsCache.fmtCredit(v)

        @JvmStatic
        fun runLoadBalance(ctx: Context, f: ProFragment) {
            val r = Api34.wallet(ctx)
            if (r.ok) CreditsCache.updateWallet(ctx, r.json())
            f.handler.post(ActionRunnable(3, f))
        }

        @JvmStatic
        fun onBalanceLoaded(f: ProFragment) {
            if (f.view == null || !CreditsCache.hasData) return
            f.balance.text = if (CreditsCache.proUnlimited) f.getString(R.string.pro_balance_unlimited)
                else f.getString(R.string.pro_balance, fmt(CreditsCache.proLeft))
        }

        @JvmStatic
        fun loadPricingTask(ctx: Context, f: ProFragment) {
            f.handler.post(ObjectTask(f, 16, Api34.proPricing(ctx)))
        }

        @JvmStatic
        fun onPricingLoaded(f: ProFragment, r: Api.Resp) {
            if (!r.ok) return
            val j = r.json()
            f.tiers = KINDS.associateWith { ProTiers.INSTANCE.parse(j.optJSONArray(it)) }
            if (f.view != null) j.optJSONObject("status")?.let { f.mergeStatus(it) }
        }

        /** The tier table of each kind: the book counts and the price of one. */
        @JvmStatic
        fun onTiersClicked(f: ProFragment, v: View) {
            val ui = f.ui
            val box = ui.vbox(20)
            for ((k, name) in KINDS.zip(listOf(R.string.tier_pdf, R.string.tier_cover, R.string.tier_search))) {
                ui.label(box, f.getString(name), 15f).typeface = Brand.semi(v.context)
                for ((range, price) in ProTiers.INSTANCE.ranges(f.tiers.getValue(k)))
                    ui.label(box, "${f.getString(R.string.tier_row)} $range:  ${fmt(price)}")
            }
            ui.label(box, f.getString(R.string.tier_note), 12f, Brand.MUTED)
            MaterialAlertDialogBuilder(v.context).setTitle(R.string.price_tiers).setView(box).setPositiveButton(R.string.ok, null).show()
        }

        @JvmStatic
        fun buyQuoteTask(ctx: Context, arr: JSONArray, f: ProFragment) {
            f.handler.post(MultiArgRunnable(f, Api34.proQuoteItems(ctx, arr), ctx, arr, 8))
        }

        @JvmStatic
        fun onQuoteReady(f: ProFragment, r: Api.Resp, ctx: Context, arr: JSONArray) {
            if (f.view == null) return
            if (!r.ok) { f.totalLbl.text = ""; f.ui.alert(f.getString(R.string.tab_pro), Lang.detail(ctx, r)); return }
            val j = r.json()
            f.items = j.optJSONArray("items") ?: arr
            for (i in 0 until f.items.length()) f.items.getJSONObject(i).let { if (it.optBoolean("found")) f.record(it) }
            j.optJSONObject("status")?.let { f.mergeStatus(it) }
            f.renderQuote(j)
        }

        @JvmStatic
        fun doBuyTask(ctx: Context, arr: JSONArray, f: ProFragment) {
            f.handler.post(ProFragmentRespTask(f, Api34.proBuyItems(ctx, arr), ctx, 0))
        }

        /** A 402 offers the affordable first books (or the Pro plans); a buy queues each bought file. */
        @JvmStatic
        fun onBuyResult(f: ProFragment, r: Api.Resp, ctx: Context) {
            val act = f.activity ?: return
            if (f.view == null) return
            f.totalLbl.text = ""
            val j = r.json()
            if (r.code == 402) {
                val s = (0 until f.buying.length()).map { f.buying.getJSONObject(it) }
                val bal = j.optDouble("balance", CreditsCache.proLeft)
                // The shortfall is priced on the PDF tier when any item chose PDF, otherwise on
                // the cover tier. maxAffordable gives a starting count, then the loop shrinks it
                // until cost() of the first k fits the balance, with a 1e-9 margin for
                // floating-point error. Example: five items and a balance of 3.0; if the first 4
                // cost 3.2 and the first 3 cost 2.4, the offer is 3 of 5.
                var k = ProTiers.INSTANCE.maxAffordable(f.tiers.getValue(if (s.any { it.optBoolean("pdf") }) "pdf" else "cover"), bal, s.size)
                while (k > 0 && f.cost(s.take(k)) > bal + 1e-9) k--
                if (k <= 0) Billing.noProCredits(act)
                else Billing.shortfall(act, s.size, k, onYes = { f.startBuy(JSONArray(s.take(k))) }, onNo = {}, pro = true)
                return
            }
            if (!r.ok) { f.ui.alert(f.getString(R.string.tab_pro), Lang.detail(ctx, r)); return }
            // After a successful buy the credit cache is marked dirty and worker 0 is started
            // again.
            CreditsCache.dirty = true
            Thread(ProFragmentContextTask(f, ctx, 0)).start()
            val items = j.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                if (!o.optBoolean("found")) continue
                f.record(o)
                val owned = o.optJSONArray("owned").strings()
                // A file is queued only when the item chose that kind and the response lists it in
                // owned. The 0% report creates its label before downloading starts.
                for (kind in listOf("pdf", "cover")) if (o.optBoolean(kind) && kind in owned) {
                    val label = Downloads.add(o.str("isbn13"), kind)
                    f.queued[label] = o.str("isbn13") to kind
                    ProDownloadProgress.onDownloadProgress(f, label, 0, "")
                }
            }
            // download runs once, after all the files of this buy are queued, even if none were.
            f.download(ctx)
        }

        @JvmStatic
        fun runSearchTask(ctx: Context, list: List<String>, f: ProFragment) {
            f.handler.post(ProFragmentRespTask(f, Api34.proSearch(ctx, list, f.pdf, f.cover), ctx, 1))
        }

        @JvmStatic
        fun onSearchResult(f: ProFragment, r: Api.Resp, ctx: Context) {
            val act = f.activity ?: return
            if (f.view == null) return
            f.totalLbl.text = ""
            val j = r.json()
            if (r.code == 402 && j.optDouble("balance", CreditsCache.proLeft) <= 0) { Billing.noProCredits(act); return }
            if (!r.ok) { f.ui.alert(f.getString(R.string.search), Lang.detail(ctx, r)); return }
            CreditsCache.dirty = true
            Thread(ProFragmentContextTask(f, ctx, 0)).start()
            // items are cleared, so the row checkboxes and buy cannot act on an earlier quote once
            // search results take over the summary.
            f.items = JSONArray()
            f.summary.removeAllViews()
            val items = j.optJSONArray("items") ?: JSONArray()
            var found = 0
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                if (!o.optBoolean("found")) {
                    f.ui.label(f.summary, o.str("isbn") + " — " + f.getString(R.string.result_not_found), 13f, Brand.DANGER); continue }
                found++
                f.record(o)
                // Empty fields are dropped before joining with " · "; for example, no authors and
                // no year give "publisher · pages · isbn13".
                f.ui.label(f.summary, o.str("title") + "\n" + listOf(o.optJSONArray("authors").strings().joinToString(", "),
                    o.str("publisher"), o.str("year"), o.str("pages"), o.str("isbn13")).filter { s -> s.isNotEmpty() }
                    .joinToString(" · "), 13f)
            }
            f.totalLbl.text = "${f.getString(R.string.results_found)}: $found / ${items.length()}"
        }

        @JvmStatic
        fun saveExcelTask(ctx: Context, f: ProFragment) {
            // Locale.US keeps the timestamp in ASCII digits whatever the device language.
            val out = File(Downloads.dir(ctx), "Pro_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".xlsx")
            // The result is either the path string or the Throwable caught from the bridge;
            // onSaveExcelResult tells the two apart by type.
            val res: Any? = try { Py.bridge().callAttr("pro_save_excel", f.excelRows, out.absolutePath).toString() } catch (e: Throwable) { e }
            f.handler.post(ObjectTask(f, 17, res))
        }

        /** [res] is the saved path, or the Throwable of a failed save. */
        @JvmStatic
        fun onSaveExcelResult(f: ProFragment, res: Any?) {
            if (f.view == null) return
            // Anything that is not a String is a failure; a Throwable's message is shown, or a
            // generic error when there is none.
            if (res !is String) { f.ui.alert(f.getString(R.string.save_excel), (res as? Throwable)?.message ?: f.getString(R.string.error)); return }
            f.savedLbl.text = f.getString(R.string.results_saved_in) + " " + res
            f.ui.share(File(res))
        }

        @JvmStatic
        fun onPdfOptionChanged(f: ProFragment, b: CompoundButton, on: Boolean) { f.pdf = on; setAll(f, "pdf", on) }

        @JvmStatic
        fun onCoverOptionChanged(f: ProFragment, b: CompoundButton, on: Boolean) { f.cover = on; setAll(f, "cover", on) }

        @JvmStatic
        fun onRowPdfChanged(f: ProFragment, b: CompoundButton, on: Boolean) = setRow(f, b, "pdf", on)

        @JvmStatic
        fun onRowCoverChanged(f: ProFragment, b: CompoundButton, on: Boolean) = setRow(f, b, "cover", on)

        /**
         * With no quote, the toggle only stores the global flag. Otherwise every item takes the
         * new value and is quoted again.
         */
        private fun setAll(f: ProFragment, key: String, on: Boolean) {
            if (f.items.length() == 0) return
            for (i in 0 until f.items.length()) f.items.getJSONObject(i).put(key, on)
            f.requote()
        }

        private fun setRow(f: ProFragment, b: CompoundButton, key: String, on: Boolean) {
            // The row's index comes from the checkbox tag. A missing or non-Int tag, or an index
            // outside items, returns without requoting.
            f.items.optJSONObject(b.tag as? Int ?: return)?.put(key, on) ?: return
            f.requote()
        }
    }
}

/** The Excel list's bodies: the ISBNs read through the bridge off the main thread, then shown. */
object ProIsbnFile {
    @JvmStatic
    fun readIsbnsTask(f: ProFragment, file: File) {
        // Any failure, whether from the bridge or from parsing, becomes null, which onIsbnsLoaded
        // reports separately from an empty list.
        val list = try { JSONArray(Py.bridge().callAttr("pro_isbns", file.absolutePath).toString()).strings() } catch (e: Throwable) { null }
        f.handler.post(ObjectTask(f, 1, list))
    }

    /** [list] is null when the file could not be read. */
    @JvmStatic
    fun onIsbnsLoaded(f: ProFragment, list: List<String>?) {
        // A non-empty list replaces the bulk field's text, one ISBN per line; the single field is
        // left as it is.
        if (f.view == null) return
        when {
            list == null -> f.ui.toast(f.getString(R.string.file_read_failed))
            list.isEmpty() -> f.ui.toast(f.getString(R.string.enter_isbn))
            else -> f.bulk.setText(list.joinToString("\n"))
        }
    }
}

/** A download report: percent while running, 100 with the path when saved, -1 with the reason (tap to retry). */
object ProDownloadProgress {
    @JvmStatic
    fun onDownloadProgress(f: ProFragment, name: String, pct: Int, detail: String) {
        if (f.view == null) return
        // Each name gets one label view, created on its first report and reused afterwards.
        val tv = f.labels.getOrPut(name) { f.ui.label(f.files, name, 13f) }
        // The click listener is cleared on every report, so only a label in the failed state can
        // be tapped.
        tv.setOnClickListener(null)
        tv.text = "$name — " + when {
            pct < 0 -> {
                tv.setOnClickListener { v ->
                    f.queued[name]?.let { (isbn, kind) -> Downloads.add(isbn, kind); onDownloadProgress(f, name, 0, ""); f.download(v.context.applicationContext) }
                }
                f.getString(R.string.download_failed_retry) + "\n" + detail
            }
            pct >= 100 -> {
                // On completion, detail (the saved path) goes into the results row as "pdf_file"
                // or "cover_file", so a later Excel save includes it.
                f.queued[name]?.let { (isbn, kind) -> f.results[isbn]?.put(kind + "_file", detail) }
                f.getString(R.string.download_done)
            }
            else -> f.getString(R.string.downloading_pct, pct)
        }
    }
}
