/*
 * Runs the Pro and Invoice tabs of MainActivity against the backend started by StandIns, with a
 * new account for each test. Helpers find views by their visible text or field hint, tap them and
 * idle the main looper, while StandIns.waitFor covers work that finishes later. Server behaviour
 * is switched through StandIns.settings, and results are checked both on screen and directly in
 * backend.db through sql. A python3 process writes the Excel list the Pro tab reads and reads back
 * the workbook it saves.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Pro tab and the Invoice tab against the stand-ins, then their refusals and the download retry. */
@RunWith(RobolectricTestRunner.class)
public class ProInvoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ISBN-13 values used as books; NONE is the one the Pro search reports as not found.
     */
    private static final String A = "9789354901386", B = "9789354901751", C = "9789354902499", D = "9789354902864",
            E = "9789354903236", NONE = "9780306406157";
    private MainActivity act;
    private String email;

    @Before
    public void up() throws Exception {
        StandIns.start();
        StandIns.settings("{}");
        // As on a device, the public folders lie inside external storage (the FileProvider's external-path),
        // and FileProvider's static cache keeps no earlier test's roots.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        StandIns.resetFileProvider();
    }

    @After
    public void down() throws Exception {
        StandIns.settings("{}");
        // Clears the scan value so a later test's Scan tap is not answered with it.
        System.clearProperty("zenvaria.scan");
    }

    @Test
    public void proIsbnService() throws Exception {
        ProFragment f = (ProFragment) open(R.id.nav_pro, "pro");
        View root = f.requireView();
        // Waits for the three PDF price tiers to load before anything is quoted.
        StandIns.waitFor(() -> f.getTiers().get("pdf").size() == 3);
        click(root, "Price tiers");
        shown("Books 10\u201349:  4").dismiss();

        field(root, "Single ISBN").setText("978-93-5490-138-6");
        click(root, "Continue");
        // One PDF at 5 each.
        StandIns.waitFor(() -> f.getTotalLbl().getText().toString().startsWith("Total: 5  (PDF 1 × 5"));
        // With zenvaria.scan set, tapping Scan fills the field with that code, hyphens removed.
        System.setProperty("zenvaria.scan", "978-93-5490-175-1");
        click(root, "Scan");
        assertEquals(B, field(root, "Single ISBN").getText().toString());
        File xlsx = new File(app.getCacheDir(), "list.xlsx");
        // With python3 -c, sys.argv[0] is "-c", so the file path is argv[1] and the ISBNs follow;
        // D appears twice, once with hyphens.
        py("import openpyxl,sys;wb=openpyxl.Workbook();ws=wb.active;ws.append(['Title','ISBN'])\n"
                + "for i in sys.argv[2:]: ws.append(['Book',i])\nwb.save(sys.argv[1])", xlsx.getPath(), C, D, "978-93-5490-286-4", E, NONE);
        pick(root, "Choose file", xlsx);
        // The duplicate D is dropped once its hyphens are gone, keeping first-seen order.
        StandIns.waitFor(() -> field(root, "Bulk ISBNs").getText().toString().equals(String.join("\n", C, D, E, NONE)));
        click(root, "Continue");
        // B from the single field plus C, D and E found: 4 PDFs at 5 is 20, with NONE listed apart
        // as not found.
        StandIns.waitFor(() -> f.getTotalLbl().getText().toString().startsWith("Total: 20  (PDF 4 × 5"));
        assertEquals("Not found: " + NONE, text(root, "Not found"));

        click(root, "Download selected");
        press(shown("Total: 20"), "OK");
        // A new account has no Pro credits, so the download is refused after the total is
        // accepted.
        shown(app.getString(R.string.no_pro_credits_msg)).dismiss();
        sql("UPDATE users SET pro_credits=13 WHERE email=?", email);
        StandIns.settings("{\"pro\": {\"down_nodes\": [\"n1\"]}}");
        click(root, "Download selected");
        press(shown("Total: 20"), "OK");
        // 13 credits at 5 per PDF cover floor(13 / 5) = 2 of the 4.
        press(shown("You asked for 4, but your credits cover only 2."), "Continue with 2");
        for (String i : new String[]{B, C}) {
            StandIns.waitFor(() -> text(root, i + " PDF").endsWith(app.getString(R.string.download_done)));
            // Read as ISO-8859-1 so each byte maps to one char and the header can be compared as
            // text.
            assertTrue(Files.readString(new File(Downloads.INSTANCE.dir(app), i + ".pdf").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
        // 13 - 2 × 5 = 3 left.
        assertEquals("3", sql("SELECT pro_credits FROM users WHERE email=?", email));

        click(root, "Search");
        press(shown(app.getString(R.string.confirm_search)), "OK");
        StandIns.waitFor(() -> f.getTotalLbl().getText().toString().equals("Results found: 4 / 5"));
        assertEquals(NONE + " — Not found", text(root, NONE));
        // The search brings the balance from 3 down to 1.
        assertEquals("1", sql("SELECT pro_credits FROM users WHERE email=?", email));
        click(root, "Save as Excel");
        StandIns.waitFor(() -> f.getSavedLbl().getText().length() > 0);
        // The label reads "Saved in <path>"; the prefix is cut off to get the file path.
        String saved = f.getSavedLbl().getText().toString().substring("Saved in ".length());
        // Header row plus one row per searched ISBN, 1 + 5 = 6, and the header holds a pdf_file
        // column.
        assertEquals("6 True\n", py("import openpyxl,sys;ws=openpyxl.load_workbook(sys.argv[1]).active\n"
                + "print(ws.max_row, 'pdf_file' in [c.value for c in ws[1]])", saved));
        Intent i;
        // Skips other started activities until a chooser turns up or none is left.
        while ((i = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_CHOOSER.equals(i.getAction())) { }
        assertNotNull(i); // offered to share

        click(root, "PDF");
        // With the PDF unticked and no cover chosen, Continue refuses with choose_pdf_or_cover.
        click(root, "Continue");
        shown(app.getString(R.string.choose_pdf_or_cover)).dismiss();
    }

    @Test
    public void quoteToBuyRefusals() throws Exception {
        ProFragment f = (ProFragment) open(R.id.nav_pro, "pro");
        View root = f.requireView();
        StandIns.waitFor(() -> f.getTiers().get("pdf").size() == 3);
        click(root, "Continue");
        // Continue with no ISBN only shows a toast.
        assertEquals(app.getString(R.string.enter_isbn), ShadowToast.getTextOfLatestToast());
        field(root, "Single ISBN").setText(A);
        // One hour ahead in epoch seconds, which gives "Back in 1 h 0 min" below.
        long back = System.currentTimeMillis() / 1000 + 3600;
        StandIns.settings("{\"pro\": {\"online\": false, \"message\": \"Back soon\", \"back_at\": " + back + "}}");
        click(root, "Continue"); // the tab still holds the online status: the server refuses
        shown("Back soon").dismiss();
        // Polling updates the Pro status the tab checks before asking the server.
        Notifier.INSTANCE.pollAndShow(app);
        click(root, "Continue"); // now the polled status refuses before asking
        // Three lines: the message, the local back-at time and the time remaining.
        assertTrue(message(shown("Back soon")).matches("Back soon\nBack at .+\nBack in 1 h 0 min"));
        assertEquals("Pro offline", f.getStatusTitle().getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // A users-only status is refused with its own message.
        StandIns.settings("{\"pro\": {\"users_only\": true}}");
        Notifier.INSTANCE.pollAndShow(app);
        click(root, "Continue");
        shown(app.getString(R.string.pro_users_only)).dismiss();

        StandIns.settings("{}");
        Notifier.INSTANCE.pollAndShow(app);
        click(root, "Continue");
        StandIns.waitFor(() -> f.getTotalLbl().getText().toString().startsWith("Total: 5 "));
        click(root, "Book"); // the row's PDF unticked: nothing left to quote
        assertEquals(app.getString(R.string.choose_pdf_or_cover), ShadowToast.getTextOfLatestToast());
        click(root, "Download selected");
        // With nothing ticked, downloading is refused too.
        assertEquals(app.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRetriedWhenBothNodesFail() throws Exception {
        ProFragment f = (ProFragment) open(R.id.nav_pro, "pro");
        View root = f.requireView();
        // 5 credits pay for exactly one PDF.
        sql("UPDATE users SET pro_credits=5 WHERE email=?", email);
        // Both listed download nodes fail in this setting, and the last error is HTTP 503.
        StandIns.settings("{\"pro\": {\"down_nodes\": [\"n1\", \"n2\"]}}");
        field(root, "Single ISBN").setText(A);
        click(root, "Continue");
        StandIns.waitFor(() -> f.getTotalLbl().getText().toString().startsWith("Total: 5 "));
        click(root, "Download selected");
        press(shown("Total: 5"), "OK");
        // The failed row shows the retry text and the last error on a second line.
        String failed = A + " PDF — " + app.getString(R.string.download_failed_retry) + "\nHTTP 503";
        StandIns.waitFor(() -> text(root, A + " PDF").equals(failed));
        StandIns.settings("{}");
        // Tapping the failed row retries once settings are back to normal.
        click(root, failed);
        StandIns.waitFor(() -> text(root, A + " PDF").endsWith(app.getString(R.string.download_done)));
        assertTrue(new File(Downloads.INSTANCE.dir(app), A + ".pdf").length() > 0);
        // Paid once despite the failed first attempt: 5 - 5 = 0.
        assertEquals("0", sql("SELECT pro_credits FROM users WHERE email=?", email));
    }

    @Test
    public void invoiceRequest() throws Exception {
        InvoiceFragment f = (InvoiceFragment) open(R.id.nav_invoice, "invoice");
        View root = f.requireView();
        // Two taps make three ISBN lines.
        click(root, "+ ISBN");
        click(root, "+ ISBN");
        String[] isbn = {"978-93-5490-138-6", B, "0-306-40615-2"};
        for (int i = 0; i < 3; i++) {
            fields(root, "ISBN").get(i).setText(isbn[i]);
            fields(root, "Qty").get(i).setText(String.valueOf(i + 1));
        }
        field(root, "Company name").setText("Acme Books");
        field(root, "Billing address").setText("1 Main Road, Pune");
        field(root, "Date paid").performClick();
        // Accepting the date picker fills the field as yyyy-MM-dd.
        press(ShadowDialog.getLatestDialog(), "OK");
        assertTrue(field(root, "Date paid").getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));

        File bad = new File(app.getCacheDir(), "receipt.exe"), big = new File(app.getCacheDir(), "big.pdf");
        Files.write(bad.toPath(), new byte[10]);
        // 10 × 1024 × 1024 + 1 bytes is expected to be refused with inv_err_file_size.
        Files.write(big.toPath(), new byte[10 * 1024 * 1024 + 1]);
        pick(root, "Attach file", bad);
        shown(app.getString(R.string.inv_err_file_type)).dismiss();
        pick(root, "Attach file", big);
        shown(app.getString(R.string.inv_err_file_size)).dismiss();
        File png = new File(app.getCacheDir(), "receipt.png");
        // Only the first four bytes of a PNG header are written.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        pick(root, "Attach file", png);
        StandIns.waitFor(() -> f.getExtra() != null);
        assertEquals("File attached: receipt.png", text(root, "File attached"));

        click(root, "Submit request");
        // 3 lines at 5 each cost 15, shown after the confirm text.
        press(shown(app.getString(R.string.inv_confirm_msg) + "\n\nCost 15"), "Send");
        shown(app.getString(R.string.inv_sent_msg)).dismiss();
        StandIns.waitFor(() -> text(root, "My requests").equals("My requests (1)"));
        String id = sql("SELECT i.id FROM invoices i JOIN users u ON u.id=i.user_id WHERE u.email=?", email);
        // 20 free credits less 15 leaves 5, summed over free and paid.
        assertEquals("5", sql("SELECT free_left+credits FROM users WHERE email=?", email));
        // SQLite's || joins the line count with the boolean (attachment<>''), which is 1: "3 1".
        assertEquals("3 1", sql("SELECT json_array_length(lines)||' '||(attachment<>'') FROM invoices WHERE id=?", id));
        assertNotNull(find(root, "#" + id + "  Acme Books"));
        assertNotNull(find(root, "Pending"));

        // Marks this invoice ready in the server settings.
        StandIns.settings("{\"invoices\": {\"" + id + "\": \"ready\"}}");
        Notifier.INSTANCE.pollAndShow(app);
        List<Notification> ns = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Invoice ready", shadowOf(ns.get(ns.size() - 1)).getContentTitle().toString());
        StandIns.waitFor(() -> find(root, "Ready") != null); // the bulletin reloaded the list
        click(root, "Download invoice");
        // The name uses the first line's ISBN without hyphens and the invoice id.
        File out = new File(Store.workDir(app), "Invoice_9789354901386_" + id + ".pdf");
        StandIns.waitFor(out::exists);
        assertTrue(Files.readString(out.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void invoiceRefusals() throws Exception {
        InvoiceFragment f = (InvoiceFragment) open(R.id.nav_invoice, "invoice");
        View root = f.requireView();
        EditText isbn = field(root, "ISBN"), qty = field(root, "Qty");
        // A wrong check digit marks the ISBN field with the enter_isbn error.
        isbn.setText("9780306406158");
        click(root, "Submit request");
        assertEquals(app.getString(R.string.enter_isbn), isbn.getError().toString());
        isbn.setText("9780306406157");
        // A zero quantity marks the Qty field.
        qty.setText("0");
        click(root, "Submit request");
        assertEquals(app.getString(R.string.inv_qty), qty.getError().toString());
        qty.setText("2");
        click(root, "Submit request");
        // Company, address and date are still empty.
        shown(app.getString(R.string.fill_required)).dismiss();
        field(root, "Company name").setText("Acme Books");
        field(root, "Billing address").setText("1 Main Road");
        field(root, "Date paid").setText("2024-05-01");
        for (int i = 0; i < 4; i++) click(root, "+ ISBN"); // 5 lines cost 25, over the 20 free credits
        for (EditText e : fields(root, "ISBN")) e.setText(A);
        click(root, "Submit request");
        press(shown(app.getString(R.string.inv_confirm_msg)), "Send");
        // After Send the server refuses, and no invoice row is written.
        shown(app.getString(R.string.no_credits_msg)).dismiss();
        assertEquals("0", sql("SELECT count(*) FROM invoices i JOIN users u ON u.id=i.user_id WHERE u.email=?", email));
    }

    /** Signs a new account up, opens the main screen and taps the tab [id]; returns its fragment. */
    private androidx.fragment.app.Fragment open(int id, String tag) throws Exception {
        // nanoTime gives each test a new account.
        email = "pro" + System.nanoTime() + "@t.example";
        StandIns.signUp(app, email);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(id).performClick();
        // Idles so the tab switch's fragment transaction has run before the tag is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps [button] and answers the document picker with [file]. */
    private void pick(View root, String button, File file) {
        click(root, button);
        ShadowActivity a = shadowOf(act);
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String py(String code, String... args) throws Exception {
        // Runs python3 -c with the code, then args; stderr is merged into the output, and a
        // non-zero exit fails with that output as the message.
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/python3", "-c", code));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** One statement on the backend stand-in's store: an UPDATE, or a SELECT's first value. */
    private static String sql(String s, String... args) {
        // Opened per call and closed in finally; a statement starting with UPDATE is executed and
        // gives null, anything else returns the first column of the first row, or null if there is
        // none.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(StandIns.data, "backend.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        try {
            if (s.startsWith("UPDATE")) { db.execSQL(s, args); return null; }
            try (Cursor c = db.rawQuery(s, args)) { return c.moveToFirst() ? c.getString(0) : null; }
        } finally {
            db.close();
        }
    }

    private static List<View> views(View v, List<View> out) {
        // Every view, in pre-order, parents before children.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The shown view whose text is [text], or null. */
    private static TextView find(View root, String text) {
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && !(v instanceof EditText) && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        return null;
    }

    private static void click(View root, String text) {
        TextView v = find(root, text);
        assertNotNull("no view " + text, v);
        v.performClick();
        // Idling right after the tap runs what it posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the first shown view whose text starts with [prefix]. */
    private static String text(View root, String prefix) {
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return ((TextView) v).getText().toString();
        return "";
    }

    /** The fields whose box has the hint [hint]. */
    private static List<EditText> fields(View root, String hint) {
        List<EditText> r = new ArrayList<>();
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) v).getHint())) r.add(((TextInputLayout) v).getEditText());
        return r;
    }

    private static EditText field(View root, String hint) {
        return fields(root, hint).get(0);
    }

    /** Waits for a dialog showing a text that holds [text]; returns it. */
    private static Dialog shown(String text) throws InterruptedException {
        StandIns.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return false;
            // Any TextView in the dialog counts: title, message or button.
            for (View v : views(d.getWindow().getDecorView(), new ArrayList<>()))
                if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
            return false;
        });
        // Returns the latest dialog, the one just matched.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // The standard AlertDialog message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(Dialog d, String button) {
        // Dialog buttons are found by their text like any other view.
        click(d.getWindow().getDecorView(), button);
    }
}
