/*
 * Runs the app shell through its screens as a user would, with Robolectric and the StandIns
 * helpers: onboarding, the main screen's tabs and dialogs, per-tab help, published results, the
 * offline page and search history, credits and remote config refresh, the TopBar lines, result
 * naming, the file picker, and the root and signature checks. The find, click and dialog helpers
 * walk the decor view and idle the main looper after each click. StandIns settings and the
 * RemoteConfig cache are reset around every test, and tests that change Security's static fields
 * restore them in finally.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvaria.app.R.string.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** The shell's jobs (onboarding, main screen, help, results, offline page and history, remote config) run as users run them, against the stand-ins; then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void defaults() throws Exception {
        StandIns.start();
        StandIns.settings("{}");
        RemoteConfig.INSTANCE.setCached(new JSONObject());
    }

    /**
     * Depth-first and pre-order: the loop ends at once for a non-group view, and the first match
     * found is returned.
     */
    private View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private View find(View v, String text) {
        // && binds tighter than ||, so any view whose content description equals text matches too;
        // String.valueOf turns a missing description into "null".
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText())
                || text.contentEquals(String.valueOf(x.getContentDescription())));
    }

    private TextView starts(View v, String prefix) {
        return (TextView) find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(prefix));
    }

    private void click(View root, String text) { click(find(root, text)); }

    /**
     * Idling the main looper lets work posted by the click, such as a dialog or a tab switch, run
     * before the assertions.
     */
    private void click(View v) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private void press(int button) { click(dialog().getButton(button)); }

    private String msg(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    private boolean shown(String m) {
        // Dialogs that are no longer showing do not count, so this can also wait for a dialog to
        // go away.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && m.equals(msg(d)));
    }

    private String s(int id, Object... args) { return app.getString(id, args); }

    /**
     * Each call removes one started intent, so calls must follow the order in which the app
     * started activities.
     */
    private Intent next() { return shadowOf(app).getNextStartedActivity(); }

    private String started() { return next().getComponent().getClassName(); }

    private View root(ActivityController<?> c) { return c.get().getWindow().getDecorView(); }

    private View tab(MainActivity a, String tag) { return a.getSupportFragmentManager().findFragmentByTag(tag).requireView(); }

    private void signIn() throws Exception { StandIns.signUp(app, "shell" + System.nanoTime() + "@example.com"); }

    private ActivityController<MainActivity> main() throws Exception {
        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Activities started during setup are dropped, so next() sees only what the test triggers;
        // the wait ends once the top bar shows 20 credits.
        shadowOf(app).clearNextStartedActivities();
        StandIns.waitFor(() -> find(c.get().getTopBar().getView(), s(credits_total, "20")) != null);
        return c;
    }

    /** Back on screen over two minutes after the last fetch: the remote config is fetched again. */
    private void comeBack(ActivityController<MainActivity> c) {
        // Resetting refreshedAt to 0 puts the last fetch far in the past, so pause then resume
        // crosses the two-minute gap.
        RemoteConfig.INSTANCE.setRefreshedAt(0);
        c.pause().resume();
    }

    @Test
    public void onboardingThenSignInOrMain() throws Exception {
        ActivityController<OnboardingActivity> c = Robolectric.buildActivity(OnboardingActivity.class).setup();
        // The step line for page 1 of 4 ends with one filled dot and three empty ones.
        assertTrue(starts(root(c), s(step_of, 1, 4)).getText().toString().endsWith("● ○ ○ ○"));
        // Three Next clicks move from the first page to the fourth.
        for (int i = 0; i < 3; i++) click(root(c), s(next));
        assertNotNull(find(root(c), s(onboard_4_title)));
        click(root(c), s(get_started));
        // Without an account, Get started leads to AuthActivity.
        assertEquals(AuthActivity.class.getName(), started());

        signIn();
        // Once signed in, opening onboarding forwards straight to MainActivity.
        Robolectric.buildActivity(OnboardingActivity.class).setup();
        assertEquals(MainActivity.class.getName(), started());
        // The page extra is zero-based: 2 opens the third page, and Skip still leads to
        // MainActivity.
        c = Robolectric.buildActivity(OnboardingActivity.class, new Intent().putExtra("page", 2)).setup();
        assertNotNull(find(root(c), s(onboard_3_title)));
        click(root(c), s(skip));
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void mainScreen() throws Exception {
        // A real temp file listed as the only su path makes Security report root, which later
        // shows the root warning dialog alongside the maintenance message.
        File su = File.createTempFile("su-bin", "");
        List<String> paths = Security.paths;
        Security.paths = List.of(su.getPath());
        // Books is switched off, and maintenance is on with a custom message.
        StandIns.settings("{\"features\": {\"books\": false}, \"maintenance\": true, \"maintenance_msg\": \"Back at 5\"}");
        try {
            ActivityController<MainActivity> c = main();
            MainActivity a = c.get();
            View top = a.getTopBar().getView();
            assertTrue(starts(top, s(plan_label)).getText().toString().contains(s(plan_free) + " 20/20"));
            TextView reset = starts(top, s(free_resets_at));
            String before = reset.getText().toString();
            // The real sleep moves the wall clock, and idling the looper for a second lets the
            // reset line refresh, after which its text must differ.
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotEquals(before, reset.getText().toString());

            StandIns.waitFor(() -> shown("Back at 5"));
            assertTrue(shown(s(root_warning)));
            // The navigation view is the grandparent of an item's view.
            BottomNavigationView nav = (BottomNavigationView) a.findViewById(R.id.nav_pdf).getParent().getParent();
            assertFalse(nav.getMenu().findItem(R.id.nav_books).isVisible());
            String[] tags = {"price", "pro", "invoice", "pdf"};
            int[] ids = {R.id.nav_price, R.id.nav_pro, R.id.nav_invoice, R.id.nav_pdf};
            // Clicking each item shows its tab and hides the others; books stays hidden because
            // its feature is off.
            for (int i = 0; i < ids.length; i++) {
                click(a.findViewById(ids[i]));
                for (String t : a.tags)
                    assertEquals(t, t.equals(tags[i]), tab(a, t).getVisibility() == View.VISIBLE);
            }
            // Asking for the disabled books tab through an intent gives a toast and leaves the tab
            // hidden.
            c.newIntent(new Intent().putExtra("tab", "books"));
            assertEquals(s(feature_disabled), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, tab(a, "books").getVisibility());
        } finally {
            // Restoring the paths and deleting the file keep later tests from seeing root.
            Security.paths = paths;
            su.delete();
        }
    }

    @Test
    public void helpOnEachTab() throws Exception {
        ActivityController<MainActivity> c = main();
        String[] tags = {"books", "pdf", "price", "pro", "invoice"};
        int[] topics = {help_books, help_pdf, help_price, help_pro, help_invoice};
        // Each tab's help dialog shows its own topic, and with no telegram_url the neutral button
        // is gone.
        for (int i = 0; i < tags.length; i++) {
            click(tab(c.get(), tags[i]), s(help));
            assertEquals(s(topics[i]), msg(dialog()));
            assertEquals(View.GONE, dialog().getButton(Dialog.BUTTON_NEUTRAL).getVisibility());
            dialog().dismiss();
        }
        // Once the new settings arrive through a refresh, the neutral button opens the Telegram
        // link and the positive one opens the tickets page.
        StandIns.settings("{\"telegram_url\": \"https://t.me/zenvaria_help\"}");
        comeBack(c);
        StandIns.waitFor(() -> !HelpButton.telegram().isEmpty());
        click(tab(c.get(), "price"), s(help));
        press(Dialog.BUTTON_NEUTRAL);
        assertEquals("https://t.me/zenvaria_help", next().getDataString());
        click(tab(c.get(), "price"), s(help));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("tickets", next().getStringExtra("page"));
    }

    @Test
    public void results() throws Exception {
        // As on a device, the public folders lie inside external storage (the FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        StandIns.resetFileProvider();
        File out = new File(app.getCacheDir(), "Books 2024.xlsx");
        Files.writeString(out.toPath(), "rows");
        // publish copies the file into the results under the books kind and returns its info,
        // including the location and path used below.
        JSONObject info = Results.INSTANCE.publish(app, out, "books");
        MainActivity a = main().get();
        // The results card is the parent of its title view.
        View card = (View) find(tab(a, "books"), s(results_title)).getParent();
        assertNotNull(find(card, "Books 2024.xlsx"));
        assertNotNull(find(card, app.getResources().getQuantityString(R.plurals.results_count, 1, 1)));
        click(card, s(open));
        Intent view = next();
        // Open uses ACTION_VIEW with a content: URI from the FileProvider.
        assertEquals(Intent.ACTION_VIEW + " content", view.getAction() + " " + view.getData().getScheme());
        click(card, s(share));
        // Share sends a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The saved dialog names the file and its location, and its positive button opens the
        // file.
        Results.INSTANCE.showSaved(a, info);
        assertEquals(s(result_saved, "Books 2024.xlsx", info.getString("location")), msg(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, next().getAction());

        click(card, s(results_view_all));
        // View all starts ResultsActivity, which is built here from the intent it was given.
        ActivityController<ResultsActivity> r = Robolectric.buildActivity(ResultsActivity.class, next()).setup();
        assertNotNull(find(root(r), "Books 2024.xlsx"));
        // Confirming the removal shows a toast, empties the list and deletes the file at the
        // published path.
        click(root(r), s(results_remove));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(s(results_removed), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root(r), s(results_empty)));
        assertFalse(new File(info.getString("path")).exists());
    }

    @Test
    public void offlinePageAndSearchHistory() throws Exception {
        signIn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Empty capabilities make the active network look offline, so MainActivity sends the user
        // to AccountActivity's offline page.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class, next()).setup();
        assertNotNull(find(root(c), s(offline_title)));
        click(root(c), s(retry)); // still offline: MainActivity comes back to the offline page
        Robolectric.buildActivity(MainActivity.class, next()).setup();
        c = Robolectric.buildActivity(AccountActivity.class, next()).setup();
        assertNotNull(find(root(c), s(offline_title)));
        // With the network back, Retry reaches a MainActivity that stays open.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        click(root(c), s(retry));
        assertFalse(Robolectric.buildActivity(MainActivity.class, next()).setup().get().isFinishing());

        // History entries are listed under a label for their kind: books with the tab_books title,
        // and search with the search string.
        LocalStore.addHistory(app, "search", "9780306406157");
        LocalStore.addHistory(app, "books", "Acme Press 2024");
        click(root(c), s(search_history));
        c = Robolectric.buildActivity(AccountActivity.class, next()).setup();
        assertNotNull(find(root(c), s(tab_books) + ": Acme Press 2024"));
        // Tapping an entry copies its value to the clipboard and shows a toast.
        click(root(c), s(search) + ": 9780306406157");
        assertEquals("9780306406157", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(s(copied_value, "9780306406157"), ShadowToast.getTextOfLatestToast());
        click(root(c), s(history_clear));
        assertEquals(s(history_cleared), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root(c), s(history_empty)));
    }

    @Test
    public void creditsAndRemoteConfigRefresh() throws Exception {
        ActivityController<MainActivity> c = main();
        View top = c.get().getTopBar().getView();
        // The charge returns "" here and marks the credits cache dirty; the next refresh shows 19
        // of the 20 credits.
        assertEquals("", CreditGate.chargeDownload("shell-j25-book"));
        assertTrue(CreditsCache.INSTANCE.getDirty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.waitFor(() -> find(top, s(credits_total, "19")) != null);

        // Maintenance without a message shows the default text, the brand name appears in the top
        // bar, and going back to "{}" closes the dialog.
        StandIns.settings("{\"brand\": {\"name\": \"Acme Books\"}, \"maintenance\": true}");
        comeBack(c);
        StandIns.waitFor(() -> shown(s(maintenance_default)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(find(top, "Acme Books"));
        StandIns.settings("{}");
        comeBack(c);
        StandIns.waitFor(() -> !shown(s(maintenance_default)));
    }

    /** The TopBar line starting with the string [prefix], or null while it is hidden. */
    private String line(TopBar bar, int prefix) {
        // render runs first so the view reflects the current cache values.
        bar.render();
        TextView t = starts(bar.getView(), s(prefix));
        return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
    }

    @Test
    public void topBarCountdownAndCreditLines() throws Exception {
        TopBar bar = new TopBar(Robolectric.buildActivity(MainActivity.class).create().get());
        CreditsCache c = CreditsCache.INSTANCE;
        // With no data, the plan line stays hidden.
        c.setHasData(false);
        assertNull(line(bar, plan_label));
        c.setHasData(true);
        c.setPlan("Free");
        c.setFreeLeft(5);
        c.setFreeTotal(20);
        c.setPurchased(2.5);
        c.setResetsAt(System.currentTimeMillis() / 1000 + 3725);
        String free = s(plan_free);
        // The plan line joins the plan, the free count out of the total and the bonus credits with
        // middle dots.
        assertEquals(s(plan_label) + ": " + free + " · " + free + " 5/20 · " + s(credits_bonus) + " 2.5",
                line(bar, plan_label));
        // 3725 seconds ahead is 1:02:05; the pattern also accepts 1:02:04 in case a second passes
        // before rendering.
        assertTrue(line(bar, free_resets_at).matches(".*\\(1:02:0[45]\\)"));
        assertNull(line(bar, pro_credits_of));
        // Pro credits above zero show their line, and a reset time in the past (1) hides the
        // countdown.
        c.setProLeft(3);
        c.setResetsAt(1);
        assertEquals(s(pro_credits_of) + ": 3", line(bar, pro_credits_of));
        assertNull(line(bar, free_resets_at));
        // An unlimited plan shows only the plan name and no countdown, even with a reset a minute
        // away.
        c.setUnlimited(true);
        c.setPlan("Plus");
        c.setResetsAt(System.currentTimeMillis() / 1000 + 60);
        assertEquals(s(plan_label) + ": Plus", line(bar, plan_label));
        assertNull(line(bar, free_resets_at));
        // CreditsCache is a shared singleton, so these flags are put back for later tests.
        c.setUnlimited(false);
        c.setProLeft(0);
    }

    private List<String> names() {
        // Names in the order Results.list gives them.
        return Results.INSTANCE.list(app).stream().map(o -> o.optString("name")).toList();
    }

    @Test
    public void resultsNamingAndListing() throws Exception {
        Results r = Results.INSTANCE;
        File list = new File(app.getCacheDir(), "list.csv");
        File notes = new File(app.getCacheDir(), "notes");
        Files.writeString(list.toPath(), "isbn");
        Files.writeString(notes.toPath(), "n");
        // A repeated name gets " (2)" before the extension, or at the end when there is no
        // extension; the list runs newest first.
        JSONObject a = r.publish(app, list, "pdf");
        JSONObject b = r.publish(app, list, "pdf");
        r.publish(app, notes, "books");
        r.publish(app, notes, "books");
        assertEquals(List.of("notes (2)", "notes", "list (2).csv", "list.csv"), names());
        // Publishing a file that is already a result keeps its path and moves it to the front.
        assertEquals(a.getString("path"), r.publish(app, new File(a.getString("path")), "price").getString("path"));
        assertEquals(List.of("list.csv", "notes (2)", "notes", "list (2).csv"), names());
        // A result whose file was deleted drops out of the list and gets no open intent, and a
        // missing source publishes nothing.
        assertTrue(new File(b.getString("path")).delete());
        assertEquals(List.of("list.csv", "notes (2)", "notes"), names());
        assertNull(r.openIntent(app, b));
        assertNull(r.publish(app, new File(app.getCacheDir(), "none.xlsx"), "pdf"));
    }

    /**
     * Minimal fragment that creates a FilePicker in onCreate, so the test can call pick and feed
     * results back through its activity.
     */
    public static class Picking extends Fragment {
        FilePicker picker;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            picker = new FilePicker(this);
        }
    }

    @Test
    public void filePickerCopiesOrReportsAnUnreadableUri() throws Exception {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Picking f = new Picking();
        act.getSupportFragmentManager().beginTransaction().add(f, "p").commitNow();
        File src = new File(app.getCacheDir(), "Book List.pdf");
        Files.writeString(src.toPath(), "%PDF");
        // Three picks: a cancel reports nothing, an unresolvable content URI reports
        // file_read_failed, and a file URI delivers a copy under its own name.
        Uri[] picked = {null, Uri.parse("content://org.zenvaria.none/list.pdf"), Uri.fromFile(src)};
        String[] want = {null, s(file_read_failed), "Book List.pdf"};
        String[] got = new String[1];
        for (int i = 0; i < 3; i++) {
            // got is cleared so each pick is judged on its own.
            got[0] = null;
            f.picker.pick(file -> { got[0] = file.getName(); return Unit.INSTANCE; }, e -> { got[0] = e; return Unit.INSTANCE; });
            Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
            // A null pick is answered as a cancel with no data.
            shadowOf(act).receiveResult(ask, picked[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    picked[i] == null ? null : new Intent().setData(picked[i]));
            int k = i;
            // In the cancel case the wait ends at once, since no callback is expected.
            StandIns.waitFor(() -> got[0] != null || want[k] == null);
            assertEquals(want[i], got[0]);
        }
    }

    @Test
    public void securityChecks() throws Exception {
        List<String> paths = Security.paths;
        File su = File.createTempFile("su-bin", "");
        try {
            // With no su file present, release-keys tags mean not rooted and test-keys tags mean
            // rooted; an existing file anywhere in the list means rooted.
            Security.paths = List.of(su.getPath() + ".none");
            ShadowBuild.setTags("release-keys");
            assertFalse(Security.INSTANCE.isRooted());
            ShadowBuild.setTags("test-keys");
            assertTrue(Security.INSTANCE.isRooted());
            ShadowBuild.setTags("release-keys");
            Security.paths = List.of(su.getPath() + ".none", su.getPath());
            assertTrue(Security.INSTANCE.isRooted());

            PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            // The installed certificate holds the bytes 0xab 0xcd given by the hex string.
            pi.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
            ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(new Signature[] {new Signature("abcd")});
            assertFalse(Security.INSTANCE.isTampered(app));
            // A pin of 64 zeros differs from the certificate digest, so the app reads as tampered.
            Security.certSha256 = "00".repeat(32);
            assertTrue(Security.INSTANCE.isTampered(app));
            // %064X zero-pads the uppercase hex of the SHA-256 digest to 64 characters, and signum
            // 1 keeps the BigInteger positive, so the pin matches.
            Security.certSha256 = String.format("%064X",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(new byte[] {(byte) 0xab, (byte) 0xcd})));
            assertFalse(Security.INSTANCE.isTampered(app));
        } finally {
            // The static fields are restored so later tests see their earlier values.
            Security.paths = paths;
            Security.certSha256 = "";
            su.delete();
        }
    }
}
