/*
 * Robolectric tests that drive AccountActivity pages through their view trees against the StandIns
 * backend. Most tests sign up a fresh account, open a page through its "page" and "id" extras,
 * click buttons found by label prefix, and wait until the expected screen text, toast or dialog
 * appears. The helpers flatten the decor view into newline-joined TextView texts, so assertions
 * match substrings of that text rather than view ids. The last two tests call the page directly:
 * ocrAndShow on a generated PNG, and PayTimerTick runs on the main looper. reset() empties the
 * cached remote config and the server settings after each test, so values set by one test do not
 * reach the next.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account pages against the backend stand-in; then the OCR extraction and the pay timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * Static so that the static helper s() can reach resources; init() reassigns it before every
     * test.
     */
    static Application app;
    /**
     * JUnit builds a new instance per test, so each test gets a nanoTime-unique address and
     * sign-ups never collide in the shared backend store.
     */
    final String email = "asha" + System.nanoTime() + "@mail.example";

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() throws Exception {
        // Replaces whatever config a test cached, such as the one saved in
        // accountHomeLinksEveryPage, with an empty object.
        RemoteConfig.INSTANCE.setCached(new JSONObject());
        // Server settings are reset only when StandIns.api is non-null; "{}" drops the Telegram
        // link and bulletins that tests put there.
        if (StandIns.api != null) StandIns.settings("{}");
    }

    // ---- helpers: the texts shown, the views by text, the dialog on top ----
    static String text(View v) {
        // A TextView, which includes Button and EditText, adds its text plus a newline and is not
        // descended into; this is why expected strings join consecutive views with "\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // Children are visited depth-first in child order, so the text follows layout order;
        // non-text leaves add nothing.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * Pre-order walk that also tests the root itself and appends each view of type c to the
     * caller's list, which it returns.
     */
    static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /**
     * The decor view is the window's top view, so searches cover the title area and the content.
     */
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Waits for the condition; on a time-out tells what the screen, the last toast and the top dialog show. */
    static void until(Activity a, java.util.function.BooleanSupplier c) throws Exception {
        // On a time-out the AssertionError is rethrown with the screen text, the latest toast and
        // the top dialog's text joined by "|"; a null activity leaves the screen part empty, as
        // the dialog and toast waits do.
        try { StandIns.waitFor(c); } catch (AssertionError e) {
            throw new AssertionError((a == null ? "" : text(root(a))) + "|" + ShadowToast.getTextOfLatestToast() + "|" + (top() == null ? "" : text(top().getWindow().getDecorView())));
        }
    }

    static android.app.Dialog top() { return ShadowDialog.getLatestDialog(); }

    static String shown(Activity a, String part) throws Exception {
        // Waits only for the substring, then returns the whole screen text so the caller can
        // assert on more of it.
        until(a, () -> text(root(a)).contains(part));
        return text(root(a));
    }

    static void click(View root, String label) {
        // Picks the first Button in tree order whose label starts with the text, so "Starter"
        // matches a plan button that goes on to show its price. A missing label fails at once
        // instead of waiting.
        for (Button b : all(root, Button.class, new ArrayList<>())) if (b.getText().toString().startsWith(label)) { b.performClick(); return; }
        fail("no button " + label);
    }

    static AlertDialog dialog(String part) throws Exception {
        // Waits until the latest dialog's text contains part; the cast to the androidx AlertDialog
        // lets callers reach getButton.
        until(null, () -> top() != null && text(top().getWindow().getDecorView()).contains(part));
        return (AlertDialog) top();
    }

    static void toast(String msg) throws Exception { until(null, () -> msg.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Formats a string resource with its arguments; for example, s(R.string.referral_code, "")
     * gives the label with an empty code, which is how the home test checks for it.
     */
    static String s(int id, Object... args) { return app.getString(id, args); }

    static AccountActivity open(String page, int... id) {
        // The id is optional; without one the extra is 0, and open("ticket", 7) sends 7.
        Intent i = new Intent(app, AccountActivity.class).putExtra("page", page).putExtra("id", id.length > 0 ? id[0] : 0);
        return Robolectric.buildActivity(AccountActivity.class, i).setup().get();
    }

    static Intent started() {
        // The main looper is idled first so posted click work runs. getNextStartedActivity
        // consumes the intent, so each call sees only the next start, or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** A screenshot: black lines of text on white, saved as PNG. */
    static File png(String... lines) throws Exception {
        // Each line gets 90 px of height plus a 60 px margin, so four lines give a 420 px image;
        // baselines sit at 90, 180 and so on, which keeps 44 px text from overlapping.
        Bitmap b = Bitmap.createBitmap(1000, 90 * lines.length + 60, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(44);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 40, 90 * (i + 1), p);
        File f = File.createTempFile("shot", ".png");
        // PNG is lossless, so the quality argument has no effect; the temp file is left for the
        // caller.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    /** Answers the picker the page opened with this file. */
    static void pick(Activity a, File f) {
        // Takes the next start-for-result request, checks that it is a GET_CONTENT picker, and
        // answers that same request with RESULT_OK and a file Uri so the page's result handler
        // runs.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    // ---- jobs ----
    @Test
    public void accountHomeLinksEveryPage() throws Exception {
        StandIns.start();
        StandIns.settings("{\"telegram_url\": \"https://t.me/zenvaria\"}");
        StandIns.signUp(app, email);
        // Config and credits are fetched and cached before the page opens, so the home text can
        // show the Telegram link and the " · Free" plan.
        RemoteConfig.INSTANCE.save(app, Api.INSTANCE.config(app).json());
        CreditsCache.INSTANCE.update(app, Api.INSTANCE.me(app).json());
        AccountActivity a = open("account");
        // The profile name, the email and the phone must appear as three consecutive text lines.
        String t = shown(a, "Asha Rao\n" + email + "\n9876543210");
        assertTrue(t, t.contains(s(R.string.account)) && t.contains(" · Free") && t.contains(s(R.string.referral_code, "")));
        // ids and pages are parallel arrays: the i-th label must start AccountActivity with the
        // i-th page extra, for example support_cases → "tickets". An entry added to one array must
        // be added at the same index in the other.
        int[] ids = {R.string.pro_dashboard, R.string.view_plans, R.string.buy_pro_credits, R.string.notifications, R.string.profile,
                R.string.support_cases, R.string.credit_history, R.string.invite_friends, R.string.rate_app, R.string.payment_history, R.string.search_history};
        String[] pages = "dashboard plans pro_plans notifications profile tickets ledger referral feedback payments history".split(" ");
        for (int i = 0; i < ids.length; i++) {
            click(root(a), s(ids[i]));
            // started() consumes the intent, so each check sees only the start caused by this
            // click.
            assertEquals(pages[i], started().getStringExtra("page"));
        }
        // Each pair is a button label and the data URI of the intent that click must start.
        for (String[] link : new String[][]{{s(R.string.telegram), "https://t.me/zenvaria"},
                {s(R.string.privacy_policy), "https://site.example/privacy"}, {s(R.string.terms), "https://site.example/terms"}}) {
            click(root(a), link[0]);
            assertEquals(link[1], started().getDataString());
        }
        // The dark theme must be stored and must also set the process-wide night mode.
        click(root(a), s(R.string.theme_dark));
        assertTrue(LocalStore.INSTANCE.dark(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        click(root(a), s(R.string.sign_out));
        // Sign-out finishes asynchronously, so the test waits for the session to end before
        // expecting AuthActivity as the next started screen.
        StandIns.waitFor(() -> !Api.INSTANCE.isSignedIn(app));
        assertEquals(AuthActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void buyCreditsPayFormOcrAndPendingPayment() throws Exception {
        StandIns.signUp(app, email);
        Py.INSTANCE.init(app);
        AccountActivity a = open("plans");
        shown(a, "Starter · ₹99");
        // An unknown coupon shows an error dialog; it is dismissed so that it no longer covers the
        // page for the next click.
        a.couponField.setText("NOPE");
        click(root(a), "Starter");
        dialog("This coupon is not valid.").dismiss();
        a.couponField.setText("WELCOME10");
        click(root(a), "Starter");
        // WELCOME10 takes 10% off ₹99: 99 × 0.9 = 89.10, which the order title shows with two
        // decimals.
        String form = shown(a, s(R.string.pay_order_title, "89.10"));
        // The countdown has only just begun, so the expiry line shows 14 minutes.
        assertTrue(form, form.contains("Order code: ZV") && form.contains("UPI ID: zenvaria@upi") && form.contains("Expires in 14:"));
        assertTrue(all(root(a), ImageView.class, new ArrayList<>()).stream().anyMatch(v -> v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() % 12 == 0));

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // nothing resolves. Only the system chooser is registered, so the UPI intent has no
        // handler and the page must show the no_upi_app toast.
        shadowOf(app).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo(); // a phone always has the system chooser, and here no UPI app
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        click(root(a), s(R.string.pay_with_upi_app));
        toast(s(R.string.no_upi_app));
        // Switched back off so the next UPI start is recorded instead of failing.
        shadowOf(app).checkActivities(false);
        click(root(a), s(R.string.pay_with_upi_app));
        Intent upi = started();
        // The UPI link must carry the payee and the discounted amount of this order.
        assertTrue(upi.getDataString(), upi.getDataString().startsWith("upi://pay?pa=zenvaria@upi") && upi.getDataString().contains("am=89.10"));

        click(root(a), s(R.string.upload_screenshot));
        // The file does not exist in the cache dir, so reading fails, a toast shows and no
        // screenshot is kept.
        pick(a, new File(app.getCacheDir(), "gone.png")); // an image that can't be read attaches nothing
        toast(s(R.string.file_read_failed));
        assertNull(a.getShotFile());
        click(root(a), s(R.string.upload_screenshot));
        // OCR must take the 12-digit reference, the amount and the date from these rendered lines.
        pick(a, png("Payment successful", "UPI Ref No 412345678901", "Paid Rs 89.10", "Date 05/03/2024"));
        // Fields are filled asynchronously, so the test waits until the date field has text before
        // it checks all three.
        until(a, () -> a.dateField.getText().length() > 0);
        assertEquals("412345678901", a.utrField.getText().toString());
        assertEquals("89.10", a.amtField.getText().toString());
        assertEquals("05/03/2024", a.dateField.getText().toString());
        // A five-digit UTR is refused with need_utr; the twelve-digit one is then accepted.
        a.utrField.setText("41234");
        click(root(a), s(R.string.submit_payment));
        toast(s(R.string.need_utr));
        a.utrField.setText("412345678901");
        click(root(a), s(R.string.submit_payment));
        dialog(s(R.string.payment_submitted));
        // The payment is listed first as pending; getDouble reads 89.10 as 89.1, hence "89.1" in
        // the joined string. Purchased credits stay 0 after submission.
        JSONObject p = Api34.INSTANCE.payHistory(app).json().getJSONArray("items").getJSONObject(0);
        assertEquals("pending 412345678901 89.1 Starter", p.getString("status") + " " + p.getString("utr") + " " + p.getDouble("amount") + " " + p.getString("plan"));
        assertEquals(0, Api.INSTANCE.me(app).json().getJSONObject("credits").getDouble("purchased"), 0);

        AccountActivity pro = open("pro_plans");
        shown(pro, s(R.string.pro_balance, "0"));
        click(root(pro), "Pro 100");
        shown(pro, s(R.string.pay_order_title, "199.00"));
        // Choosing "Pro 100" at ₹199.00 makes plan id 11 the selected plan.
        assertEquals(11, pro.getSelectedPlan());
    }

    @Test
    public void paymentsLedgerNotificationsDashboard() throws Exception {
        StandIns.signUp(app, email);
        // The bulletin is addressed to this account's email, and the notifications page must list
        // its title and body.
        StandIns.settings("{\"bulletins\": [{\"title\": \"Hello Asha\", \"body\": \"Plans are live\", \"email\": \"" + email + "\"}]}");
        // The order for plan 3 is created and paid directly through Api, without the form; the
        // payments page lists it as "Plus  ·  ₹299" with its code and UTR.
        String code = Api.INSTANCE.createOrder(app, 3, "").json().getString("code");
        assertTrue(Api.INSTANCE.submitPayment(app, 3, "UTR778899", 299.0, "", "", png("x"), code, "").getOk());
        // A null result from requireCredit goes with one search charge, which the ledger lists as
        // -1 and the dashboard counts as "search: 1" with a "█ 1" bar.
        assertNull(Api.INSTANCE.requireCredit(app, "search"));
        String t = shown(open("payments"), s(R.string.st_pending));
        assertTrue(t, t.contains("Plus  ·  ₹299") && t.contains(s(R.string.order_utr, code, "UTR778899")));
        t = shown(open("ledger"), "Instant search");
        assertTrue(t, t.contains("-1"));
        t = shown(open("notifications"), "Hello Asha");
        assertTrue(t, t.contains("Plans are live"));
        t = shown(open("dashboard"), "search: 1");
        assertTrue(t, t.contains(s(R.string.chart_14d)) && t.contains("█ 1"));
    }

    @Test
    public void supportCaseWithPhotoListOpenReply() throws Exception {
        StandIns.signUp(app, email);
        AccountActivity a = open("new_ticket");
        // Field 0 is the subject and field 1 the message. "Hi" is refused with case_need_text, and
        // "Credits missing" is then accepted.
        List<EditText> f = all(root(a), EditText.class, new ArrayList<>());
        f.get(0).setText("Hi");
        f.get(1).setText("Help me please");
        click(root(a), s(R.string.submit_case));
        toast(s(R.string.case_need_text));
        f.get(0).setText("Credits missing");
        click(root(a), s(R.string.attach_photo));
        pick(a, png("photo"));
        shown(a, s(R.string.photo_selected));
        click(root(a), s(R.string.submit_case));
        // On success the page finishes, toasts a code beginning "Case ZV-" and starts the tickets
        // page.
        until(a, a::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Case ZV-"));
        assertEquals("tickets", started().getStringExtra("page"));

        AccountActivity list = open("tickets");
        // The row is found by the text line ending "·  Credits missing" (two spaces). Its
        // clickable container is three parents up, so a change in the row's nesting breaks this
        // lookup.
        View row = all(root(list), TextView.class, new ArrayList<>()).stream()
                .filter(v -> v.getText().toString().endsWith("·  Credits missing")).findFirst().get();
        ((View) row.getParent().getParent().getParent()).performClick();
        Intent open = started();
        // The id carried by the list's intent opens that thread directly.
        AccountActivity t = open("ticket", open.getIntExtra("id", 0));
        String thread = shown(t, "Help me please");
        assertTrue(thread, thread.contains(s(R.string.photo_attached)) && thread.contains(s(R.string.you)));
        all(root(t), EditText.class, new ArrayList<>()).get(0).setText("Any news?");
        click(root(t), s(R.string.send_message));
        // Waits until the server's ticket body holds the reply.
        StandIns.waitFor(() -> Api34.INSTANCE.ticket(app, open.getIntExtra("id", 0)).getBody().contains("Any news?"));
    }

    @Test
    public void profileEditAndDeleteRequest() throws Exception {
        StandIns.signUp(app, email);
        AccountActivity a = open("profile");
        List<EditText> f = all(root(a), EditText.class, new ArrayList<>());
        // Field 0 holds the name and field 2 the deletion reason.
        assertEquals("Asha Rao", f.get(0).getText().toString());
        f.get(0).setText("Asha R. Rao");
        click(root(a), s(R.string.save_profile));
        // The save toast uses the same string as the button label.
        toast(s(R.string.save_profile));
        assertEquals("Asha R. Rao", new JSONObject(Api.INSTANCE.userJson(app)).getString("name"));
        f.get(2).setText("Moving away");
        click(root(a), s(R.string.delete_account));
        // Delete first asks for confirmation with delete_window_note; its positive button submits,
        // and a delete_submitted dialog follows.
        dialog(s(R.string.delete_window_note)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(s(R.string.delete_submitted));
    }

    @Test
    public void referralShareAndFeedback() throws Exception {
        StandIns.signUp(app, email);
        String code = new JSONObject(Api.INSTANCE.userJson(app)).getString("referral_code");
        AccountActivity a = open("referral");
        shown(a, s(R.string.referral_code, code));
        click(root(a), s(R.string.share));
        // Share starts a chooser; the send intent inside EXTRA_INTENT carries the code and the app
        // link.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s(R.string.referral_share, code, "https://app.example"), send.getStringExtra(Intent.EXTRA_TEXT));
        AccountActivity fb = open("feedback");
        List<EditText> f = all(root(fb), EditText.class, new ArrayList<>());
        // Field 0 takes the rating and field 1 the comment.
        f.get(0).setText("4");
        f.get(1).setText("Handy app");
        click(root(fb), s(R.string.submit_feedback));
        dialog(s(R.string.thanks_feedback));
    }

    // ---- rules ----
    /** The UTR falls back to the longest token holding a digit; a bare number is no amount; unfound fields keep their text. */
    @Test
    public void ocrFillsOnlyWhatItFinds() throws Exception {
        // Seconds since the epoch, the unit the order's created and expires_at use.
        double now = System.currentTimeMillis() / 1000.0;
        // The page is built from a "data" extra with one plan and an open order, without any
        // server call; the order is for 199 and expires in 900 s.
        Intent i = new Intent(app, AccountActivity.class).putExtra("page", "pro_plans").putExtra("data", new JSONObject()
                .put("plans", new org.json.JSONArray().put(new JSONObject().put("id", 11).put("name", "Pro 100").put("price", 199)))
                .put("order", new JSONObject().put("code", "ZV1").put("amount", 199).put("created", now).put("expires_at", now + 900)).toString());
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, i).setup().get();
        a.ocrAndShow(png("Congratulations", "Ref AXIS2403051234", "Total 250"));
        toast(s(R.string.ocr_done));
        // "AXIS2403051234" is the longest token that holds a digit, so it becomes the UTR. "Total
        // 250" is a bare number, so the amount keeps the order's 199.00, and the date stays empty,
        // hence the trailing space.
        assertEquals("AXIS2403051234 199.00 ", a.utrField.getText() + " " + a.amtField.getText() + " " + a.dateField.getText());
        // The raw OCR text is kept even for lines that filled nothing.
        assertTrue(a.getOcrText().contains("Total 250"));
    }

    /** The countdown shows m:ss and reposts itself each second; once expired it says so and stops. */
    @Test
    public void payTimerCountsDownThenStopsAtExpiry() throws Exception {
        // The activity only hosts the TextViews and is handed to PayTimerTick.
        AccountActivity a = open("offline");
        TextView live = new TextView(a), over = new TextView(a);
        // 125.5 s left shows as 2:05, that is 2 minutes and 5 seconds.
        new PayTimerTick(System.currentTimeMillis() + 125_500, 0, live, a).run();
        new PayTimerTick(System.currentTimeMillis() - 1, 0, over, a).run();
        assertEquals(s(R.string.pay_order_expires, "2:05"), live.getText().toString());
        assertEquals(s(R.string.pay_order_expired), over.getText().toString());
        // Both texts are cleared so the next checks see only what later ticks write.
        live.setText("");
        over.setText("");
        // After 2 s the live tick has reposted and rewritten its text; the expired one did not
        // repost, so its text stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(live.getText().toString().startsWith("Expires in 2:0"));
        assertEquals("", over.getText().toString());
    }
}
