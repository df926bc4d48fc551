/*
 * Robolectric tests of CheckerService running jobs from the PDF tab. signUp starts the StandIns
 * server with 2 free daily credits, ties the bridge to this app, signs up and builds MainActivity
 * online. Tests pick CSV files through the activity-result path, press Start or Download all, and
 * start CheckerService by hand with the queued intent. They then switch connectivity with
 * setOnline and watch notification 11 for the running job's title and notification 12 for the done
 * notice. stopJobs stops any bridge job, restores the network and waits for the job to finish
 * before destroying the service and clearing settings.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.chaquo.python.PyException;
import com.chaquo.python.PyObject;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The job service, with Download all and the PDF run capped at the granted credits. */
@RunWith(RobolectricTestRunner.class)
public class CheckerServiceTest {
    /**
     * Three data rows under a header; the tests expect 3 from pdf_rows and a cap of 2 found.
     */
    static final String LIST = "ISBN,Title,Year,Pages\n9789354901386,Practical Data Structures,2023,412\n"
            + "9789354901751,Cloud Systems Fundamentals,2023,356\n9789354902499,Introduction to Machine Reasoning,2023,384\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final String email = "svc" + System.nanoTime() + "@test.example";
    private ActivityController<MainActivity> main;
    private ServiceController<CheckerService> svc;

    @Before
    public void signUp() throws Exception {
        StandIns.start();
        StandIns.settings("{\"free_daily\": 2}"); // a new account's free credits: fewer than the list's rows
        // Ties the bridge to this app; stopJobs undoes it with bridge(null).
        StandIns.bridge(app);
        StandIns.signUp(app, email);
        setOnline(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopJobs() throws Exception {
        PyObject b = Py.bridge();
        // Stops any job, restores the bridge's network flag and waits for the finish, so a later
        // test starts with no job running.
        b.callAttr("command", "stop");
        b.callAttr("net", true);
        b.callAttr("wait_finish", 30);
        if (svc != null) svc.destroy(); // a live service would keep CheckerService.active for later test classes
        StandIns.settings("{}");
        StandIns.bridge(null);
    }

    /** Download all waits offline, is paused, and a PDF run pre-empts it; the run gets the 2 credits the account has,
     *  stops at 2 books found, is published and settled; then the download resumes and is refused its charge. */
    @Test
    public void pdfRunCappedAtTheGrantedCreditsPreemptsTheDownload() throws Exception {
        // nth 1 is the second choose-file button, the bulk queue's; startPdf uses nth 0 for the
        // list.
        pick(1, "queue.csv", "ISBN,Title\n9789356701380,The River Between Seasons\n");
        StandIns.runUntil(() -> find(pdf(), s(R.string.bulk_detected, 1), 0) != null);
        setOnline(false);
        // The bridge's own network flag is set too, as the existing comment explains.
        Py.bridge().callAttr("net", false); // offline before the job starts, not only once the service's callback says so
        click(pdf(), s(R.string.download_all), 0);
        Intent dl = nextService();
        assertEquals("download", dl.getStringExtra("kind"));
        // Download all queues a "download" job whose ids list is empty.
        assertEquals("{\"ids\":[]}", dl.getStringExtra("params"));
        // Start ids 1, 2 and 3 mark three separate commands delivered to the same service.
        svc = Robolectric.buildService(CheckerService.class, dl).create().startCommand(0, 1);
        StandIns.runUntil(() -> title(11).equals(s(R.string.bulk_title) + " - " + s(R.string.waiting_internet)));
        // The pause command goes to the running service as a second start with the pause action.
        svc.withIntent(new Intent(app, CheckerService.class).setAction(CheckerService.ACTION_PAUSE)).startCommand(0, 2);
        StandIns.runUntil(() -> status().optBoolean("paused"));
        setOnline(true);
        // Once back online while paused, the title ends with the pause label instead of the
        // waiting text.
        StandIns.runUntil(() -> title(11).endsWith(" - " + s(R.string.pause)));
        setOnline(false); // lost: checked again after 1.5 s
        StandIns.runUntil(() -> title(11).endsWith(s(R.string.waiting_internet)));
        setOnline(true);
        StandIns.runUntil(() -> title(11).endsWith(" - " + s(R.string.pause)));

        Intent pdfJob = startPdf();
        // max_found equals the 2 free credits set in signUp, fewer than the list's 3 rows.
        assertEquals(2, new JSONObject(pdfJob.getStringExtra("params")).getInt("max_found"));
        // The PDF job reaches the service already holding the paused download.
        svc.withIntent(pdfJob).startCommand(0, 3);
        StandIns.runUntil(() -> ShadowToast.showedToast(s(R.string.downloads_resumed)));
        StandIns.runUntil(() -> shadowOf(svc.get()).isStoppedBySelf());
        JSONObject result = Store.readState(app).getJSONObject("result");
        // With 3 rows and at most 2 found, the run stops with 1 row remaining.
        assertEquals("2 2 1", result.get("yes") + " " + result.get("yes_new") + " " + result.get("remaining"));
        assertEquals("list_checked.xlsx", Results.INSTANCE.list(app).get(0).optString("name"));
        // No reservation is left for "pdf" once the run has been settled.
        assertNull(Reservations.take(app, "pdf"));
        // The resumed download's queued row records that its charge was refused.
        assertEquals("Not enough credits.", new JSONObject(Py.bridge().callAttr("bulk_list").toString())
                .getJSONArray("rows").getJSONObject(0).getString("err"));
        assertEquals(s(R.string.job_done_title, s(R.string.bulk_title)), text(12, Notification.EXTRA_TITLE));
        assertEquals(s(R.string.job_done_body, 0, 1, 1), text(12, Notification.EXTRA_TEXT));
    }

    /** Held offline with the app hidden for over a minute, then stopped from the notification: the reserved credits
     *  come back, the done notice says stopped, and the server gets the job-complete report. */
    @Test
    public void stoppedRunIsSettledNotifiedAndReported() throws Exception {
        setOnline(false);
        // Offline from the start, the PDF job waits, holding its reserved credits.
        svc = Robolectric.buildService(CheckerService.class, startPdf()).create().startCommand(0, 1);
        StandIns.runUntil(() -> title(11).equals(s(R.string.tab_pdf) + " - " + s(R.string.waiting_internet)));
        assertEquals(0, Api34.INSTANCE.wallet(app).json().getJSONObject("main").optInt("total")); // both reserved
        // Pausing the activity hides the app, as the test's description requires.
        main.pause();
        Field started = CheckerService.class.getDeclaredField("startedAt"); // a run of over a minute
        started.setAccessible(true);
        // Moves the private start time back 61,000 ms so the run counts as over a minute.
        started.setLong(svc.get(), started.getLong(svc.get()) - 61_000);
        // The first action on the progress notification is Stop; its PendingIntent's saved intent
        // is delivered as the next command.
        Notification.Action stop = shadowOf(nm).getNotification(11).actions[0];
        assertEquals(s(R.string.stop), stop.title.toString());
        svc.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        StandIns.runUntil(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertEquals(s(R.string.job_stopped_title, s(R.string.tab_pdf)), text(12, Notification.EXTRA_TITLE));
        String body = text(12, Notification.EXTRA_TEXT);
        // Only the start is fixed; the body may go on after the counts.
        assertTrue(body, body.startsWith(s(R.string.job_done_body, 0, 3, 0)));
        // Both reserved credits are back once the run is stopped.
        assertEquals(2, Api34.INSTANCE.wallet(app).json().getJSONObject("main").optInt("total"));
        // Reads the server's database file directly for this account's job-complete report.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(StandIns.data, "backend.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT data FROM reports r JOIN users u ON u.id = r.user_id"
                     + " WHERE u.email = ? AND r.kind = 'job-complete'", new String[] {email})) {
            assertTrue(c.moveToFirst());
            JSONObject r = new JSONObject(c.getString(0));
            assertEquals("pdf 0 3 true", r.get("kind") + " " + r.get("ok") + " " + r.get("total") + " " + r.get("stopped"));
        }
    }

    @Test
    public void swipeAwayStopsTheJobAndTheService() throws Exception {
        // Clears the bulk queue so the download job has nothing from earlier tests.
        Py.bridge().callAttr("bulk_clear");
        setOnline(false);
        Jobs.start(app, "download", new JSONObject().put("ids", new JSONArray()));
        svc = Robolectric.buildService(CheckerService.class, nextService()).create().startCommand(0, 1);
        StandIns.runUntil(() -> title(11).endsWith(s(R.string.waiting_internet)));
        // Passing null stands for the swipe that removes the app's task.
        svc.get().onTaskRemoved(null);
        StandIns.runUntil(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(Jobs.running());
        assertFalse(CheckerService.Companion.getActive());
    }

    /** The Chaquopy stand-in converts as Chaquopy does and hands a Python exception on as a Java one. */
    @Test
    public void bridgeConvertsLikeChaquopy() throws Exception {
        PyObject b = Py.bridge();
        String list = write("rows.csv", LIST).getPath();
        // 3 counts the data rows of LIST, the header excluded.
        assertEquals(3, b.callAttr("pdf_rows", list).toInt());
        // An integer result cannot be read as a boolean, and a boolean cannot be read as an
        // integer.
        assertThrows(ClassCastException.class, () -> b.callAttr("pdf_rows", list).toBoolean());
        assertThrows(ClassCastException.class, () -> b.callAttr("is_running").toInt());
        assertFalse(b.callAttr("is_running").toBoolean());
        // A missing file surfaces as a PyException whose message starts with the Python error
        // name.
        PyException e = assertThrows(PyException.class, () -> b.callAttr("pdf_rows", "/nowhere/rows.csv"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("FileNotFoundError"));
        // With no job running, Jobs.kind is the empty string.
        assertEquals("", Jobs.kind());
    }

    private Intent startPdf() throws Exception {
        pick(0, "list.csv", LIST);
        // Waits until the picked file's name shows on the tab before pressing Start.
        StandIns.runUntil(() -> find(pdf(), "list.csv", 0) != null);
        click(pdf(), s(R.string.start), 0);
        StandIns.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextService();
    }

    private void pick(int nth, String name, String text) throws Exception {
        File f = write(name, text);
        click(pdf(), s(R.string.choose_file), nth);
        ShadowActivity a = shadowOf(main.get());
        // Answers the picker that the click launched with the file's URI, as the system picker
        // would.
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private File write(String name, String text) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private Intent nextService() throws InterruptedException {
        Intent[] got = new Intent[1];
        // getNextStartedService consumes the intent; the array carries it out of the lambda.
        StandIns.runUntil(() -> (got[0] = shadowOf(app).getNextStartedService()) != null);
        return got[0];
    }

    private void setOnline(boolean on) {
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Offline is a capabilities object without the internet capability.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        // The registered callbacks are called directly, on a copy of the list, so a callback that
        // registers or unregisters during the loop does not disturb it.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (on) cb.onAvailable(n);
            else cb.onLost(n);
        }
    }

    private static JSONObject status() {
        try {
            return new JSONObject(Py.bridge().callAttr("status").toString());
        } catch (Exception e) {
            // Wrapping the checked exception lets status() be called inside runUntil conditions.
            throw new AssertionError(e);
        }
    }

    private String title(int id) {
        // An empty title while no notification exists lets the equals and endsWith checks just
        // return false while waiting.
        return shadowOf(nm).getNotification(id) == null ? "" : text(id, Notification.EXTRA_TITLE);
    }

    private String text(int id, String key) {
        // A missing extra reads as "null" through String.valueOf.
        return String.valueOf(shadowOf(nm).getNotification(id).extras.getCharSequence(key));
    }

    private View pdf() {
        return main.get().getSupportFragmentManager().findFragmentByTag("pdf").requireView();
    }

    private String s(int id, Object... args) {
        return app.getString(id, args);
    }

    static void click(View root, String text, int nth) {
        // The searched text is the assertion message, so a missing view names what was sought.
        TextView v = find(root, text, nth);
        assertNotNull(text, v);
        v.performClick();
    }

    static TextView find(View root, String text, int nth) {
        List<TextView> hits = new ArrayList<>();
        collect(root, text, hits);
        // Returns the nth match in depth-first order, or null when there are fewer matches.
        return hits.size() > nth ? hits.get(nth) : null;
    }

    private static void collect(View v, String text, List<TextView> out) {
        // Matches text exactly, without the hint lookup that BookFinderPriceTest's find also does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }
}
