/*
 * Builds the Invoice tab and runs its requests and downloads. onCreateView builds the two pages,
 * and listeners and tasks carrying small integer codes lead into the companion's static handlers.
 * Network calls run on new threads through Api.call and come back to the UI thread. Each handler
 * first checks that the view still exists. per, balance, rows and extra are shared between the
 * form, the pills and those handlers.
 */
package org.zenvaria.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The Invoice tab: a "new" page (ISBN lines, company, address, paid date, notes, optional attachment,
 * cost and balance) that sends a request, and a "mine" page listing the requests and downloading
 * ready invoices.
 */
class InvoiceFragment : Fragment() {
    /**
     * Created in onCreateView; the companion handlers use f.ui, so they must not run before it.
     */
    lateinit var ui: Ui
    /** The checked attachment (set by RenderFileChecker), or null. */
    var extra: File? = null

    /**
     * Must be created during onCreateView, because constructing FilePicker registers its result
     * launcher.
     */
    private lateinit var picker: FilePicker
    private lateinit var form: LinearLayout
    private lateinit var mine: LinearLayout
    private lateinit var newTab: MaterialButton
    private lateinit var mineTab: MaterialButton
    private lateinit var linesBox: LinearLayout
    /**
     * Each pair holds the ISBN field and the quantity field of one line, in screen order. Its size
     * sets the cost pill, and submit walks it in order.
     */
    private val rows = ArrayList<Pair<TextInputEditText, TextInputEditText>>()
    private lateinit var company: TextInputEditText
    private lateinit var address: TextInputEditText
    private lateinit var date: TextInputEditText
    private lateinit var notes: TextInputEditText
    private lateinit var fileLbl: TextView
    private lateinit var removeBtn: MaterialButton
    private lateinit var pricePill: TextView
    private lateinit var costPill: TextView
    private lateinit var balPill: TextView
    private lateinit var sendBtn: MaterialButton
    // Cost per ISBN line and the main balance; the list reply replaces the cached values.
    private var per = CreditsCache.costs.optDouble("invoice", 0.0)
    /**
     * This can be negative; renderPills shows it clamped at 0.
     */
    private var balance = CreditsCache.left

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, b: Bundle?): View {
        ui = Ui(requireContext())
        picker = FilePicker(this)
        val (root, body, header) = ui.screen(getString(R.string.inv_hero_title), Color.parseColor("#C2410C"))
        HelpButton.add(this, header, "invoice")
        ui.label(body, getString(R.string.inv_hero_sub), 13f, "#64748B")
        ui.hbox().also { body.addView(it) }.let {
            newTab = ui.button(it, getString(R.string.inv_tab_new), "#C2410C", fill = true) { show(false) }
            mineTab = ui.button(it, getString(R.string.inv_tab_mine), "#C2410C", fill = true) { show(true) }
        }
        form = ui.vbox().also { body.addView(it) }
        mine = ui.vbox().also { body.addView(it) }
        // Order matters: show needs form and mine, and load returns early until mine is
        // initialized.
        buildForm()
        show(false)
        load()
        return root
    }

    private fun buildForm() {
        val card = ui.card(form, getString(R.string.inv_form_title))
        ui.label(card, getString(R.string.inv_isbn), 13f, "#475569")
        linesBox = ui.vbox().also { card.addView(it) }
        addRow()
        ui.hbox().also { card.addView(it) }.let { ui.button(it, "+ " + getString(R.string.inv_line_isbn), outlined = true) { addRow() } }
        company = ui.field(card, getString(R.string.inv_company))
        address = ui.field(card, getString(R.string.inv_address)).apply { isSingleLine = false; minLines = 2 }
        date = ui.field(card, getString(R.string.inv_date)).apply {
            isFocusable = false
            // The field is not focusable, so typing is impossible and the date only comes from the
            // picker opened by the click listener.
            setOnClickListener(InvoiceClickListener(this@InvoiceFragment, 1))
        }
        // Walks up from the date field to the nearest TextInputLayout to add a calendar end icon;
        // if there is none, no icon is added.
        generateSequence(date.parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()?.apply {
            endIconMode = TextInputLayout.END_ICON_CUSTOM
            setEndIconDrawable(android.R.drawable.ic_menu_my_calendar)
            setEndIconOnClickListener(InvoiceClickListener(this@InvoiceFragment, 2))
        }
        notes = ui.field(card, getString(R.string.inv_notes)).apply { isSingleLine = false }
        ui.hbox().also { card.addView(it) }.let {
            ui.button(it, getString(R.string.inv_attach), outlined = true) {
                picker.pick(RenderFileChecker(this), RenderFileErrorAlert(this))
            }
            // The button is created with an empty action, and the next line replaces its listener.
            removeBtn = ui.button(it, getString(R.string.inv_remove), danger = true) {}
            removeBtn.setOnClickListener(InvoiceClickListener(this, 0))
        }
        fileLbl = ui.label(card, "", 12f, "#64748B")
        // renderFile uses fileLbl and removeBtn, so it must come after both are created.
        renderFile()
        ui.hbox().also { card.addView(it) }.let {
            pricePill = pill(it, "#0F766E"); costPill = pill(it, "#C2410C"); balPill = pill(it, "#2563EB")
        }
        ui.label(card, getString(R.string.inv_cost_note), 12f, "#64748B")
        ui.hbox().also { card.addView(it) }.let {
            sendBtn = ui.button(it, getString(R.string.inv_submit), "#16A34A", fill = true) { submit() }
        }
        // Only now do the pills exist; the addRow call above returned early from renderPills.
        renderPills()
    }

    private fun pill(parent: ViewGroup, hex: String): TextView = ui.label(parent, "", 13f, hex).apply {
        setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
        background = GradientDrawable().apply {
            // Keeps the RGB of hex and sets alpha to 0x1F. For example, #0F766E becomes
            // 0x1F0F766E, a faint tint behind text of the same color.
            cornerRadius = ui.dp(12).toFloat(); setColor(Color.parseColor(hex) and 0x00FFFFFF or 0x1F000000)
        }
    }

    private fun addRow() {
        val row = ui.hbox().also { linesBox.addView(it) }
        val line = ui.field(row, getString(R.string.inv_line_isbn), weight = 2f) to
            ui.field(row, getString(R.string.inv_line_qty), "1", numeric = true, weight = 1f)
        rows.add(line)
        ui.button(row, getString(R.string.inv_remove), outlined = true) {
            // The form keeps at least one line.
            if (rows.size > 1) { rows.remove(line); linesBox.removeView(row); renderPills() }
        }
        renderPills()
    }

    private fun renderPills() {
        // addRow calls this from buildForm before the pills are created.
        if (!::balPill.isInitialized) return
        pricePill.text = getString(R.string.inv_price_pill) + " " + CreditsCache.fmtCredit(per)
        // The cost counts lines, not quantities. For example, per = 2.5 with 3 lines gives 7.5 (as
        // fmtCredit formats it), whatever the quantities are.
        costPill.text = getString(R.string.inv_cost) + " " + CreditsCache.fmtCredit(per * rows.size)
        balPill.text = if (CreditsCache.unlimited) getString(R.string.inv_balance_unl)
            else getString(R.string.inv_balance_pill) + " " + CreditsCache.fmtCredit(maxOf(0.0, balance))
    }

    /** Shows the attachment, or the hint when there is none. */
    fun renderFile() {
        val f = extra
        fileLbl.text = if (f == null) getString(R.string.inv_attach_hint) else getString(R.string.inv_attached) + ": " + f.name
        // The remove button is shown only while there is an attachment.
        removeBtn.visibility = if (f == null) View.GONE else View.VISIBLE
    }

    private fun show(mineOn: Boolean) {
        form.visibility = if (mineOn) View.GONE else View.VISIBLE
        mine.visibility = if (mineOn) View.VISIBLE else View.GONE
        // The inactive tab is dimmed to 0.55 alpha.
        newTab.alpha = if (mineOn) 0.55f else 1f
        mineTab.alpha = if (mineOn) 1f else 0.55f
        // Every switch to the list page reloads it.
        if (mineOn) load()
    }

    /** Reloads the list of requests (also on an invoice bulletin). */
    fun load() {
        val ctx = context ?: return
        // load can be called from outside before the view exists, or after the fragment is
        // detached; both cases do nothing.
        if (!::mine.isInitialized) return
        Thread(ObjectTask(this, 10, ctx.applicationContext)).start()
    }

    private fun submit() {
        val lines = JSONArray()
        // Lines are checked in order. The first bad ISBN or quantity gets a field error and stops
        // the submit, so no request is sent.
        for ((i, q) in rows) {
            val isbn = InvoiceRules.INSTANCE.cleanIsbn(i.text.toString()) ?: run { i.error = getString(R.string.enter_isbn); return }
            val n = InvoiceRules.INSTANCE.qty(q.text.toString()) ?: run { q.error = getString(R.string.inv_qty); return }
            lines.put(JSONObject().put("isbn", isbn).put("qty", n))
        }
        // All lines go as one multipart field holding JSON array text, e.g. [{"isbn":…,"qty":2}].
        // Values are trimmed.
        val fields = mapOf("lines" to lines.toString(), "company" to company.text.toString().trim(),
            "address" to address.text.toString().trim(), "paid_date" to date.text.toString().trim(),
            "notes" to notes.text.toString().trim())
        // Company, address and paid date are required, and whitespace alone counts as empty; notes
        // may be empty.
        if (listOf("company", "address", "paid_date").any { fields[it].isNullOrEmpty() }) {
            ui.alert(getString(R.string.inv_form_title), getString(R.string.fill_required)); return
        }
        // The dialog repeats the current cost pill text. Only Send goes on, through
        // DialogActionListener with fields; Cancel just closes the dialog.
        MaterialAlertDialogBuilder(requireContext()).setTitle(getString(R.string.inv_confirm_title))
            .setMessage(getString(R.string.inv_confirm_msg) + "\n\n" + costPill.text)
            .setPositiveButton(getString(R.string.inv_send), DialogActionListener(this, 1, fields))
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    private fun item(o: JSONObject) {
        val st = o.optString("status")
        val card = ui.card(mine, "#" + o.optInt("id") + "  " + o.optString("company"))
        // Any status other than the three named ones is shown as pending.
        val (txt, hex) = when (st) {
            "ready" -> R.string.inv_status_ready to "#16A34A"
            "rejected" -> R.string.inv_status_rejected to "#DC2626"
            "refunded" -> R.string.inv_refunded to "#2563EB"
            else -> R.string.inv_status_pending to "#D97706"
        }
        ui.hbox().also { card.addView(it) }.let { pill(it, hex).text = getString(txt) }
        val lines = o.optJSONArray("lines") ?: JSONArray()
        for (k in 0 until lines.length()) lines.optJSONObject(k)?.let {
            ui.label(card, it.optString("isbn") + " · " + getString(R.string.inv_qty) + " " + it.optInt("qty"))
        }
        // created is seconds as a double and is multiplied by 1000 to get milliseconds, so 1.5
        // becomes 1500 ms; when it is missing, the date shown is the epoch.
        ui.label(card, getString(R.string.inv_requested) + " " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.SHORT).format(Date((o.optDouble("created", 0.0) * 1000).toLong())), 12f, "#64748B")
        ui.label(card, getString(R.string.inv_cost) + " " + CreditsCache.fmtCredit(o.optDouble("cost", 0.0)), 12f, "#64748B")
        // org.json's optString turns JSON null into the text "null", so both that and blank values
        // count as no reason.
        val reason = o.optString("reason").takeIf { it.isNotBlank() && it != "null" }
        if (st == "rejected" && reason != null) ui.label(card, getString(R.string.inv_reason) + ": " + reason, 13f, "#DC2626")
        if (st == "rejected" && o.optBoolean("refunded")) ui.label(card, getString(R.string.inv_refunded), 13f, "#2563EB")
        if (st == "pending") ui.label(card, getString(R.string.inv_pending_note), 12f, "#64748B")
        if (st == "ready") ui.hbox().also { card.addView(it) }.let {
            ui.button(it, getString(R.string.inv_download), "#16A34A") {
                ui.toast(getString(R.string.inv_downloading))
                // DownloadTask's kind-1 constructor makes the new thread run downloadInBackground
                // with this request and its id.
                Thread(DownloadTask(requireActivity(), o, this, o.optInt("id"))).start()
            }
        }
    }

    companion object {
        /** The confirm dialog's Send: sends the request with the attachment on a worker thread. */
        @JvmStatic
        fun onSendConfirmed(f: InvoiceFragment, fields: Map<String, String>, d: DialogInterface, which: Int) {
            // The button stays disabled until onSendFinished re-enables it, so a second send
            // cannot start from it meanwhile.
            f.sendBtn.isEnabled = false
            f.sendBtn.text = f.getString(R.string.inv_sending)
            // The attachment is read now, at confirm time; later changes to extra do not affect
            // this send.
            Thread(MultiArgRunnable(f, f.requireActivity(), fields, f.extra, 2)).start()
        }

        @JvmStatic
        fun sendInBackground(f: InvoiceFragment, act: FragmentActivity, fields: Map<String, String>, file: File?) {
            // Because fields is not null, the body is multipart, and the file goes as "attachment"
            // only when there is one. auth is left at its default, so a 401 gets one token refresh
            // and one retry.
            val r = Api.call(act, "POST", "/api/v1/invoice-requests", null, fields, file?.let { "attachment" to it })
            act.runOnUiThread(MultiArgTask(f, r, act, 14))
        }

        @JvmStatic
        fun onSendFinished(f: InvoiceFragment, res: Any?, act: FragmentActivity) {
            val r = res as Api.Resp
            // The view was destroyed while the request ran, so the result is dropped and the
            // button is not reset.
            if (f.view == null) return
            f.sendBtn.isEnabled = true
            f.sendBtn.text = f.getString(R.string.inv_submit)
            if (!r.ok) {
                // 402 goes to Billing.noCredits; every other failure, code 0 included, shows the
                // server's detail.
                if (r.code == 402) Billing.noCredits(act) else f.ui.alert(f.getString(R.string.error), Lang.detail(act, r))
                return
            }
            CreditsCache.dirty = true
            // Takes the new balance from the reply, keeping the old one when the reply has none.
            f.balance = r.json().optDouble("balance", f.balance)
            // Resets the form to one empty line and clears the notes and attachment, but keeps
            // company, address and date for the next request.
            f.rows.clear(); f.linesBox.removeAllViews(); f.addRow()
            f.notes.setText("")
            f.extra = null; f.renderFile()
            f.ui.alert(f.getString(R.string.inv_sent_title), f.getString(R.string.inv_sent_msg))
            // Switching to the list also reloads it, so the new request shows up.
            f.show(true)
        }

        @JvmStatic
        fun clearAttachment(f: InvoiceFragment, v: View) {
            f.extra = null
            f.renderFile()
        }

        /** Opens the date picker; the paid date is written as yyyy-MM-dd. */
        @JvmStatic
        fun onDateFieldClick(f: InvoiceFragment, v: View) {
            val c = Calendar.getInstance()
            // DatePickerDialog months are zero-based, hence m + 1. For example, m = 0 and d = 5
            // are written as "-01-05". Locale.US keeps the digits ASCII.
            DatePickerDialog(f.requireContext(), { _, y, m, d ->
                f.date.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        @JvmStatic
        fun onDateIconClick(f: InvoiceFragment, v: View) = onDateFieldClick(f, v)

        @JvmStatic
        fun fetchInvoices(f: InvoiceFragment, ctx: Context) {
            // Runs on a worker thread, and the answer is posted to the main looper.
            val r = Api.call(ctx, "GET", "/api/v1/invoice-requests")
            Handler(Looper.getMainLooper()).post(ObjectTask(f, 9, r))
        }

        @JvmStatic
        fun onListLoaded(f: InvoiceFragment, r: Api.Resp) {
            // Results that arrive after the view is gone are ignored.
            if (f.view == null) return
            val box = f.mine
            box.removeAllViews()
            if (!r.ok) {
                val card = f.ui.card(box, f.getString(R.string.inv_load_failed))
                f.ui.label(card, Lang.detail(f.requireContext(), r), 12f, "#64748B")
                return
            }
            val j = r.json()
            // The list reply updates the price and balance, keeping the current values for missing
            // keys.
            f.per = j.optDouble("cost_per_line", f.per)
            f.balance = j.optDouble("balance", f.balance)
            f.renderPills()
            val items = j.optJSONArray("items") ?: JSONArray()
            // The tab title shows how many requests there are.
            f.mineTab.text = f.getString(R.string.inv_tab_mine_n) + " (" + items.length() + ")"
            if (items.length() == 0) {
                f.ui.label(f.ui.card(box, f.getString(R.string.inv_empty)), f.getString(R.string.inv_empty_sub), 13f, "#64748B")
                return
            }
            // Entries that are not JSON objects are skipped.
            for (i in 0 until items.length()) items.optJSONObject(i)?.let { f.item(it) }
        }

        /** [id] is the request's id. */
        @JvmStatic
        fun downloadInBackground(act: FragmentActivity, inv: JSONObject, f: InvoiceFragment, id: Int) {
            // This is an authenticated GET whose reply carries the file as base64 in "data".
            val r = Api.call(act, "GET", "/api/v1/invoice-requests/$id/file")
            act.runOnUiThread(MultiArgRunnable(f, inv, act, r, 3))
        }

        /** Saves the base64 file under InvoiceRules' name in the work folder and shares it. */
        @JvmStatic
        fun onDownloadFinished(f: InvoiceFragment, inv: JSONObject, act: FragmentActivity, r: Api.Resp) {
            if (f.view == null) return
            if (!r.ok) { f.ui.alert(f.getString(R.string.inv_download), Lang.detail(act, r)); return }
            // The name comes from InvoiceRules, so a file of the same name in the work folder is
            // overwritten.
            val out = File(Store.workDir(act), InvoiceRules.INSTANCE.invoiceFileName(inv))
            // Bad base64 or a failed write shows the error and returns before sharing.
            runCatching { out.writeBytes(Base64.decode(r.json().optString("data"), Base64.DEFAULT)) }
                .onFailure { f.ui.alert(f.getString(R.string.error), it.toString()); return }
            // The file is shared only after it has been written.
            f.ui.share(out)
        }
    }
}
