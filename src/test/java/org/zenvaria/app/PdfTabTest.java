/*
 * Drives MainActivity's PDF tab in Robolectric as a user would: picking files through the document
 * picker, tapping buttons by their labels, answering dialogs and switching the device network off
 * and on. StandIns supplies the server, settings, signed-up account and Python bridge, while
 * backend.db under StandIns.data is edited directly to set credits, which are read back through
 * Api34's wallet. Services the app starts are run inside the test by until, which also advances
 * the main looper's clock, so every wait goes through it. After each test the bridge is stopped
 * and settings are reset to "{}".
 */
package org.zenvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The PDF tab's jobs as a new user runs them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PdfTabTest {
    Application app;
    MainActivity act;
    View root;
    /**
     * CheckerService controller, built from the first started service intent and reused for every
     * later one within the test.
     */
    ServiceController<CheckerService> svc;

    /**
     * Server and settings come first, then the bridge and the account, and the network is marked
     * online before the activity is built; root is the view of the fragment tagged "pdf".
     */
    void open(String email, String settings) throws Exception {
        StandIns.start();
        StandIns.settings(settings);
        app = RuntimeEnvironment.getApplication();
        StandIns.bridge(app);
        StandIns.signUp(app, email);
        online(true);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getSupportFragmentManager().findFragmentByTag("pdf").getView();
    }

    @After
    public void stopJobs() throws Exception {
        // Stops whatever job the test left running and waits up to 30 for the bridge to finish, so
        // the next test starts with it idle.
        Py.bridge().callAttr("command", "stop");
        Py.bridge().callAttr("wait_finish", 30);
        StandIns.settings("{}");
    }

    /** Runs the main looper with its clock moving until cond holds; started service intents reach the service. */
    void until(BooleanSupplier cond) throws InterruptedException {
        // Each check idles the main looper for 200 ms of clock time, then hands every pending
        // started-service intent to CheckerService's onStartCommand before testing cond.
        StandIns.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (svc == null) svc = Robolectric.buildService(CheckerService.class, i).create();
                svc.withIntent(i).startCommand(0, 1);
            }
            return cond.getAsBoolean();
        });
    }

    /**
     * Depth-first from v: a TextView matches when its text starts with text, a TextInputLayout
     * when its hint equals text exactly, and then its EditText is added; get(0) is therefore the
     * first match in layout order.
     */
    List<TextView> views(View v, String text, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) out.add((TextView) v);
        if (v instanceof TextInputLayout && text.equals(String.valueOf(((TextInputLayout) v).getHint()))) out.add(((TextInputLayout) v).getEditText());
        // The ViewGroup test sits in the loop condition, so a leaf ends the recursion at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }

    boolean shows(String text) {
        return !views(root, text, new ArrayList<>()).isEmpty();
    }

    void click(int id) throws InterruptedException {
        View b = views(root, act.getString(id), new ArrayList<>()).get(0);
        // The click is sent only once the button is enabled, so a button that becomes enabled
        // after some background work can be tapped straight away in the script.
        until(b::isEnabled);
        b.performClick();
    }

    void type(int hint, String text) {
        views(root, act.getString(hint), new ArrayList<>()).get(0).setText(text);
    }

    /**
     * which counts among the "choose file" buttons in layout order; the tests use 0 for the PDF
     * list and 1 for the bulk list. The tap must start an activity for result, and that intent is
     * answered with RESULT_OK and a file URI.
     */
    void pick(int which, File f) {
        views(root, act.getString(R.string.choose_file), new ArrayList<>()).get(which).performClick();
        ShadowActivity a = shadowOf(act);
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Presses the positive button of the dialog that offers it. */
    void answer(String button) throws InterruptedException {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && button.contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The device's network on or off; on is a network with internet. */
    void online(boolean on) {
        // Going off only clears the default network's active flag; going on also gives the active
        // network the INTERNET capability and calls onAvailable on every registered callback.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(on);
        if (!on) return;
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
    }

    double credits() {
        // Total of the wallet's "main" part as the server reports it at this moment.
        return Api34.INSTANCE.wallet(app).json().optJSONObject("main").optDouble("total");
    }

    static void setCredits(String email, int n) {
        // Sets the account's paid credits directly in the backend's SQLite file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(StandIns.data, "backend.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE users SET credits=? WHERE email=?", new Object[] {n, email});
        db.close();
    }

    void finished(String status) throws InterruptedException {
        // Waits for both the status text and CheckerService going inactive, so the run's end is
        // seen, not just a passing status.
        until(() -> shows(status) && !CheckerService.Companion.getActive());
    }

    @Test
    public void pdfCheck() throws Exception {
        // A daily allowance of 3 is what limits the first run to 3 found books.
        open("j9@pdf.test", "{\"free_daily\": 3}");
        click(R.string.start); // no file chosen yet: refused, and nothing reads as starting
        assertFalse(shows(act.getString(R.string.starting)));
        pick(0, new File("src/test/data/books.pdf").getAbsoluteFile());
        until(() -> shows("books.pdf"));
        // 7 rows, 4 with a PDF; 3 credits: the shortfall offers the affordable part, the run stops at 3 found.
        // Offline it waits; paused, it stays paused when the network is back until continued.
        online(false);
        click(R.string.start);
        answer(act.getString(R.string.yes_continue, 3));
        until(() -> shows(act.getString(R.string.waiting_internet)));
        click(R.string.pause);
        until(() -> shows(act.getString(R.string.unpause)));
        online(true);
        click(R.string.unpause);
        finished("Stopped at the limit of 3 available books");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved books_checked.xlsx"));
        // All 3 credits went on the 3 found books.
        assertEquals(0, credits(), 0.01);

        // Resumed from the checkpoint: a stopped resume gets its reservation back, the next pays for its one find.
        setCredits("j9@pdf.test", 10);
        online(false);
        click(R.string.resume);
        until(() -> shows(act.getString(R.string.waiting_internet)));
        click(R.string.stop);
        finished("Stopped: ");
        assertEquals(10, credits(), 0.01);
        online(true);
        click(R.string.resume);
        finished("Complete! 4 available, 3 not available");
        // 4 found in all, 3 already paid for, so only one more is charged: 10 - 1 = 9.
        assertEquals(9, credits(), 0.01);

        views(root, act.getString(R.string.clear_data), new ArrayList<>()).get(0).performClick();
        // The confirming dialog's positive button carries the same clear_data label as the tab's
        // button.
        answer(act.getString(R.string.clear_data));
        File live = new File(app.getFilesDir(), "work/books_live.xlsx");
        // The app ends with the bridge idle at "Cleared." and the tab showing it, whichever step ran first.
        until(() -> Py.bridge().callAttr("status").toString().contains("\"status\": \"Cleared.\"")
                && shows(act.getString(R.string.cleared)) && !live.exists());
        // The bridge reports no interrupted rows left to resume.
        assertEquals("{\"rows\": 0}", Py.bridge().callAttr("pdf_interrupted").toString());
    }

    @Test
    public void instantSearch() throws Exception {
        open("j10@pdf.test", "{}");
        // Baseline, so the charge is measured as a difference whatever the account starts with.
        double before = credits();
        type(R.string.hint_isbn, "978-93-5670-212-7");
        click(R.string.search);
        until(() -> shows(act.getString(R.string.no_pdf_found)));
        // The ISBN box is emptied so the next search carries only title, year and pages.
        type(R.string.hint_isbn, "");
        type(R.string.hint_title, "Letters from the Hill Station");
        type(R.string.hint_year, "2023");
        type(R.string.hint_pages, "250");
        click(R.string.search);
        // The shown result has 248 pages although 250 was typed.
        until(() -> shows("Rahul Kapoor · 2023 · 248 pages"));
        click(R.string.download_this);
        // Expected download name is "<title> - <ISBN-13>.pdf" inside Store.workDir.
        File f = new File(Store.workDir(app), "Letters from the Hill Station - 9789356701755.pdf");
        until(() -> f.isFile() && !CheckerService.Companion.getActive());
        // The single download costs 3 credits.
        assertEquals(before - 3, credits(), 0.01);
        // The user leaves the tab while a search and a queued download still post back to it.
        PdfCheckFragment frag = (PdfCheckFragment) act.getSupportFragmentManager().findFragmentByTag("pdf");
        act.getSupportFragmentManager().beginTransaction().remove(frag).commitNow();
        // Both calls land on a fragment that is no longer attached; the search must still be
        // written to history, and nothing may fail once the main looper runs.
        frag.runSingleSearch("9789356700000", new JSONObject().put("isbn", "9789356700000"), "");
        SingleDownloadAction.Companion.toastAndRefresh(frag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9789356700000", LocalStore.history(app).getJSONObject(0).getString("q"));
    }

    /**
     * Binds a fresh view holder for item i, as the list would, so its texts can be read without
     * scrolling; null while the adapter has fewer than i + 1 items.
     */
    PdfCheckFragment.BulkAdapter.VH row(int i) {
        PdfCheckFragment.BulkAdapter a = ((PdfCheckFragment) act.getSupportFragmentManager().findFragmentByTag("pdf")).getBulkAdapter();
        if (a.getItemCount() <= i) return null;
        PdfCheckFragment.BulkAdapter.VH vh = a.onCreateViewHolder((ViewGroup) root, 0);
        a.onBindViewHolder(vh, i);
        return vh;
    }

    boolean rowShows(int i, int state, String err) {
        PdfCheckFragment.BulkAdapter.VH vh = row(i);
        // Status text is the state label, a space and err, trimmed, so an empty err compares
        // against the label alone.
        return vh != null && vh.getSt().getText().toString().equals((act.getString(state) + " " + err).trim());
    }

    static String md5(String s) throws Exception {
        // MD5 of the string's bytes in lower-case hex, left-padded with zeros to 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void bulkDownload() throws Exception {
        // With no daily allowance and 2 paid credits, exactly two downloads can be paid for.
        open("j11@pdf.test", "{\"free_daily\": 0}");
        setCredits("j11@pdf.test", 2);
        String[] isbns = {"9789354901386", "9780000000002", "9789354903236", "9788194801382", "9789356701380"};
        StringBuilder csv = new StringBuilder("ISBN,Title,Link\n");
        // Each row links to /mirror/get/<md5 of its ISBN>; the one ISBN starting 97800 gets 32
        // zeros instead, the link row 2 later fails on with HTTP 404.
        for (String i : isbns) csv.append(i).append(",Book ").append(i).append(",").append(StandIns.sources)
                .append("/mirror/get/").append(i.startsWith("97800") ? "0".repeat(32) : md5(i)).append("\n");
        File list = new File(app.getCacheDir(), "list.csv");
        Files.writeString(list.toPath(), csv);
        pick(1, list);
        // All five rows must be detected before anything is downloaded.
        until(() -> shows(act.getString(R.string.bulk_detected, 5)));
        // The server is out of reach at first: row 1 waits on its charge, is paused; row 3 is cancelled.
        System.setProperty("zenvaria.api", "http://127.0.0.1:9");
        try {
            click(R.string.download_all);
            until(() -> rowShows(0, R.string.st_downloading, "0%"));
            // A tap on row 1's button pauses it; a long press on row 3's cancels it.
            row(0).getBtn().performClick();
            row(2).getBtn().performLongClick();
            // Row 1's button now offers resume, and row 3's is disabled.
            until(() -> act.getString(R.string.resume_row).contentEquals(row(0).getBtn().getText()) && !row(2).getBtn().isEnabled());
        } finally {
            System.setProperty("zenvaria.api", StandIns.api);
        }
        // Row 2's file is missing (charged, then refunded), row 4 takes the last credit, row 5 is refused.
        until(() -> rowShows(4, R.string.st_failed, "Not enough credits.") && !CheckerService.Companion.getActive());
        assertTrue(rowShows(1, R.string.st_failed, "HTTP 404"));
        assertTrue(rowShows(2, R.string.cancel_row, "") && !row(2).getBtn().isEnabled());
        // Row 4 took one of the two credits.
        assertTrue(rowShows(3, R.string.st_done, ""));
        // Resuming row 1 uses the other credit, so the balance ends at 0.
        row(0).getBtn().performClick();
        until(() -> rowShows(0, R.string.st_done, "") && !CheckerService.Companion.getActive());
        assertTrue(new File(Store.workDir(app), "Book 9789354901386 - 9789354901386.pdf").isFile());
        assertEquals(0, credits(), 0.01);
        // Each downloaded file is listed among the tab's results.
        until(() -> shows("Book 9789354901386 - 9789354901386.pdf") && shows("Book 9788194801382 - 9788194801382.pdf"));
    }
}
