/*
 * Robolectric tests of sign-up, sign-in with email codes, sign-out, crash reports, reservation
 * settling and the Api, CreditGate and Billing rules, run against the StandIns backend. Screens
 * are driven by the position of their buttons and fields, and server effects are checked by
 * opening backend.db under StandIns.data directly through sql(). up() starts StandIns and marks
 * onboarding done before each test. Every account uses a nanoTime-unique address, so tests do not
 * clash in the shared database.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, sign-in, sign-out, the crash report and the stale reservation against the backend stand-in, then the Api, CreditGate and settle rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Api api = Api.INSTANCE;

    @Before
    public void up() throws Exception {
        StandIns.start();
        LocalStore.setOnboarded(app);
    }

    @Test
    public void signUp() throws Exception {
        // A referrer account: its referral code is typed into the sign-up form, and its id must
        // end up in the new user's referred_by.
        JSONObject ref = StandIns.signUp(app, mail("ref"));
        // The session is cleared so AuthActivity opens signed out.
        api.clearSession(app);
        Activity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        of(a, Button.class).get(1).performClick(); // Create account
        String e = mail("j2");
        List<EditText> f = of(a, EditText.class);
        f.get(0).setText("Asha Rao");
        f.get(1).setText(e);
        f.get(2).setText("9876543210");
        f.get(3).setText(ref.getString("referral_code"));
        of(a, Button.class).get(0).performClick(); // Send code
        // Three buttons mean the code-entry step is showing.
        StandIns.waitFor(() -> of(a, Button.class).size() == 3);
        // StandIns.otp returns the code the server issued for this address.
        of(a, EditText.class).get(0).setText(StandIns.otp(e));
        of(a, Button.class).get(0).performClick(); // Verify
        waitStarted(MainActivity.class);
        assertEquals(e, new JSONObject(api.userJson(app)).getString("email"));
        assertEquals(ref.getString("id"), sql("SELECT referred_by FROM users WHERE email=?", e));
    }

    @Test
    public void signInWithEmailCode() throws Exception {
        String e = mail("j3"), unknown = mail("nobody");
        StandIns.signUp(app, e);
        api.clearSession(app);
        Activity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        of(a, EditText.class).get(0).setText(unknown);
        of(a, Button.class).get(0).performClick();
        // The same request is sent directly to get the server's detail, which the dialog message
        // must equal.
        String detail = api.requestOtp(app, unknown).detail();
        StandIns.waitFor(() -> dialogText().equals(detail));
        of(a, EditText.class).get(0).setText(e);
        of(a, Button.class).get(0).performClick();
        StandIns.waitFor(() -> of(a, Button.class).size() == 3);
        Button resend = of(a, Button.class).get(1);
        String first = StandIns.otp(e);
        // Resend starts disabled, is enabled after 31 s of main-looper time, and is disabled again
        // once used.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled());
        resend.performClick();
        StandIns.waitFor(() -> a.getString(R.string.code_resent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(resend.isEnabled());
        String code = StandIns.otp(e);
        // A resend must issue a new code.
        assertNotEquals(first, code);
        // A wrong code made by changing the first digit: '9' becomes '0' and any other digit
        // becomes '9', so "123456" turns into "923456" and always differs.
        of(a, EditText.class).get(0).setText((code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        of(a, Button.class).get(0).performClick();
        StandIns.waitFor(() -> dialogText().startsWith("Wrong code"));
        of(a, EditText.class).get(0).setText(code);
        of(a, Button.class).get(0).performClick();
        waitStarted(MainActivity.class);
        assertTrue(api.isSignedIn(app));
    }

    @Test
    public void signOutFromTopBarAndAccountHome() throws Exception {
        StandIns.signUp(app, mail("j22a"));
        String token = api.access(app);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The top-bar sign-out asks for confirmation in a dialog, while the account-home sign-out
        // below is clicked without one.
        find(m.getTopBar().getView(), m.getString(R.string.sign_out)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signedOut(m, token);
        StandIns.signUp(app, mail("j22b"));
        token = api.access(app);
        AccountActivity acc = Robolectric.buildActivity(AccountActivity.class).setup().get();
        find(acc.getWindow().getDecorView(), acc.getString(R.string.sign_out)).performClick();
        signedOut(acc, token);
    }

    private void signedOut(Activity a, String token) throws Exception {
        waitStarted(AuthActivity.class);
        assertTrue(a.isFinishing());
        assertFalse(api.isSignedIn(app));
        // The old access token is put back locally to show that the server revoked it, since /me
        // then answers 401; the session is cleared again afterwards.
        api.saveSession(app, token, "", new JSONObject()); // the old token is revoked on the server
        assertEquals(401, api.me(app).getCode());
        api.clearSession(app);
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        String id = StandIns.signUp(app, mail("j27")).getString("id");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so the wait below passes only once MainActivity installs its own handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            StandIns.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() != null);
            // The screen created again (as on rotation) keeps the one handler: one crash, one report.
            MainActivity.installCrashHandler(Robolectric.buildActivity(MainActivity.class).setup().get());
            // An exception thrown in a new thread reaches the default handler; join waits until it
            // has run.
            Thread t = new Thread(() -> { throw new IllegalStateException("boom " + id); });
            t.start();
            t.join();
        } finally {
            // The earlier handler is restored even if the setup fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("1", sql("SELECT COUNT(*) FROM reports WHERE kind='error' AND user_id=?", id));
        // The report's data column is JSON carrying kind, message and a stack that starts with the
        // exception class name.
        JSONObject r = new JSONObject(sql("SELECT data FROM reports WHERE kind='error' AND user_id=?", id));
        assertEquals("crash", r.getString("kind"));
        assertEquals("boom " + id, r.getString("message"));
        assertTrue(r.getString("stack").startsWith("java.lang.IllegalStateException"));
    }

    @Test
    public void staleReservationSettledAtStart() throws Exception {
        String e = mail("j28");
        StandIns.signUp(app, e);
        // Reserves 6 for "pdf_found" on the server and records it locally under "pdf".
        String id = Api34.INSTANCE.reserve(app, "pdf_found", 6).json().getString("reservation_id");
        Reservations.put(app, "pdf", Integer.parseInt(id), 6);
        // A status file describing a stopped pdf run with yes_new 2; starting MainActivity must
        // settle the reservation with used 2.
        Files.writeString(new File(app.getFilesDir(), "status.json").toPath(), "{\"running\":false,\"kind\":\"pdf\","
                + "\"total\":8,\"done\":5,\"yes\":4,\"no\":1,\"yes_new\":2,\"status\":\"Stopped\",\"ts\":"
                + System.currentTimeMillis() / 1000 + "}");
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.waitFor(() -> "1".equals(sql("SELECT settled FROM reservations WHERE id=?", id)));
        assertEquals("2", sql("SELECT used FROM reservations WHERE id=?", id));
        assertEquals(18, Double.parseDouble(sql("SELECT free_left FROM users WHERE email=?", e)), 1e-9);
    }

    @Test
    public void apiCallErrorPaths() throws Exception {
        String base = System.getProperty("zenvaria.api");
        Api.Resp r;
        try {
            // Nothing listens on a closed port: code 0, not ok, and a non-empty detail.
            System.setProperty("zenvaria.api", "http://127.0.0.1:" + closedPort());
            r = api.config(app);
            assertEquals(0, r.getCode());
            assertFalse(r.getOk());
            assertFalse(r.detail().isEmpty());
            // The sources server answers with a non-JSON page: code 501, an empty JSON object and
            // an empty detail.
            System.setProperty("zenvaria.api", StandIns.sources); // answers a POST with an HTML error page
            r = api.requestOtp(app, "a@b.example");
            assertEquals(501, r.getCode());
            assertEquals(0, r.json().length());
            assertEquals("", r.detail());
        } finally {
            // The base URL is restored even when an assertion fails, since later calls need it.
            System.setProperty("zenvaria.api", base);
        }
        r = api.plans(app, "main"); // a JSON array reads as an empty object
        assertTrue(r.getOk());
        assertEquals(0, r.json().length());
        r = api.requestOtp(app, mail("nobody"));
        assertEquals(404, r.getCode());
        // Lang.detail returns "detail" by default and "detail_hi" once the locale qualifier is
        // "hi".
        assertEquals(r.json().getString("detail"), Lang.detail(app, r));
        RuntimeEnvironment.setQualifiers("hi");
        assertEquals(r.json().getString("detail_hi"), Lang.detail(app, r));
    }

    @Test
    public void expiredTokenRefreshedOnceRefusedRefreshEndsSession() throws Exception {
        StandIns.signUp(app, mail("ttl"));
        String first = api.access(app);
        // access_exp 0 expires the access token; me() still gets 200 with a new token, so one
        // refresh happened. With both expiries at 0 the answer is 401 and the session ends.
        sql("UPDATE sessions SET access_exp=0 WHERE access=?", first);
        assertEquals(200, api.me(app).getCode());
        assertNotEquals(first, api.access(app));
        sql("UPDATE sessions SET access_exp=0, refresh_exp=0 WHERE access=?", api.access(app));
        assertEquals(401, api.me(app).getCode());
        assertFalse(api.isSignedIn(app));
    }

    @Test
    public void creditGateRetriesThenFinalCodes() throws Exception {
        // Without a session the gate returns the sign_in_required text.
        assertEquals(app.getString(R.string.sign_in_required), CreditGate.chargeDownload("k0"));
        String e = mail("gate"), base = System.getProperty("zenvaria.api");
        StandIns.signUp(app, e);
        // One-element array so the thread's lambda can hand back its result; an interrupt leaves
        // it null.
        String[] out = {null};
        System.setProperty("zenvaria.api", "http://127.0.0.1:" + closedPort());
        Thread t = new Thread(() -> { try { out[0] = CreditGate.chargeDownload("k1"); } catch (InterruptedException ignored) { } });
        long t0 = System.currentTimeMillis();
        t.start();
        Thread.sleep(1000); // the first try found no server; the server is back before the retry 2 s later
        System.setProperty("zenvaria.api", base);
        t.join();
        assertEquals("", out[0]);
        // At least 2 s elapsed, which shows the gate waited before retrying; a single charge row
        // shows the retry was not counted twice.
        assertTrue(System.currentTimeMillis() - t0 >= 2000);
        assertEquals("1", sql("SELECT COUNT(*) FROM charges c JOIN users u ON u.id=c.user_id WHERE u.email=?", e));
        try {
            StandIns.settings("{\"maintenance\": true, \"maintenance_msg\": \"Back at noon\"}");
            t0 = System.currentTimeMillis();
            assertEquals("Back at noon", CreditGate.chargeDownload("k2")); // 503 is final, not retried
            // Under 1.9 s shows no retry wait happened.
            assertTrue(System.currentTimeMillis() - t0 < 1900);
        } finally {
            StandIns.settings("{}");
        }
        sql("UPDATE users SET free_left=0, credits=0 WHERE email=?", e);
        assertEquals("Not enough credits.", CreditGate.chargeDownload("k3")); // 4xx: the server's detail
    }

    @Test
    public void settleForClampsToGrantedAndZero() throws Exception {
        String e = mail("clamp");
        StandIns.signUp(app, e);
        String id = Api34.INSTANCE.reserve(app, "pdf_found", 5).json().getString("reservation_id");
        Reservations.put(app, "pdf", Integer.parseInt(id), 2); // the app holds less than the server granted
        // Used 9 is clamped to the 2 held locally, and -3 below is clamped to 0 and still settled.
        Billing.INSTANCE.settleFor(app, "pdf", 9);
        assertEquals("2", sql("SELECT used FROM reservations WHERE id=?", id));
        String id2 = Api34.INSTANCE.reserve(app, "pdf_found", 5).json().getString("reservation_id");
        Reservations.put(app, "pdf", Integer.parseInt(id2), 5);
        Billing.INSTANCE.settleFor(app, "pdf", -3);
        assertEquals("0", sql("SELECT used FROM reservations WHERE id=? AND settled=1", id2));
        Billing.INSTANCE.settleFor(app, "pdf", 4); // nothing stored: nothing settled
        // free_left must read 18 after these settlements.
        assertEquals(18, Double.parseDouble(sql("SELECT free_left FROM users WHERE email=?", e)), 1e-9);
    }

    private static String mail(String tag) {
        // nanoTime makes each address unique within a run.
        return tag + System.nanoTime() + "@t.example";
    }

    private static int closedPort() throws Exception {
        // Binds port 0 to get a free port and closes it on return, so that port normally has no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** One statement on the backend stand-in's store: an UPDATE, or a SELECT's first value. */
    private static String sql(String s, String... args) {
        // The database file is opened on each call and closed in the finally block.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(StandIns.data, "backend.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        try {
            // Only statements starting with "UPDATE" are executed, and they return null. Anything
            // else runs as a query and returns the first column of the first row as text, for
            // example "1" for a COUNT, or null when no row matches.
            if (s.startsWith("UPDATE")) { db.execSQL(s, args); return null; }
            try (Cursor c = db.rawQuery(s, args)) { return c.moveToFirst() ? c.getString(0) : null; }
        } finally {
            db.close();
        }
    }

    private void waitStarted(Class<?> cls) throws InterruptedException {
        StandIns.waitFor(() -> {
            // Drains started intents until one targets cls; intents that do not match are consumed
            // and dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
            return false;
        });
    }

    private static List<View> views(View v, List<View> out) {
        // Pre-order list of the root and all its descendants.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T> List<T> of(Activity a, Class<T> c) {
        List<T> r = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (c.isInstance(v)) r.add(c.cast(v));
        return r;
    }

    private static TextView find(View root, String text) {
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        throw new AssertionError("no view " + text);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the standard message view of the latest dialog; returns "" when there is no dialog
        // or no message view.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }
}
