/*
 * Robolectric tests of bulletins and the in-app update, using helpers and the app field imported
 * statically from AccountTest. Bulletins and update offers are set by writing JSON settings to the
 * StandIns server, and titles() reads back the notifications posted. The poller keeps its last
 * seen bulletin id under "last_id" in the bf_notif preferences. reset() clears the server settings
 * and any dialog after each test, so offers do not reach later tests.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvaria.app.AccountTest.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Bulletins by the heartbeat and PollJob, the in-app update; then bulletin de-duplication and download resume. */
@RunWith(RobolectricTestRunner.class)
public class BulletinUpdateTest {
    /**
     * nanoTime gives a new address on each run, so signUp creates a fresh account, and bulletins
     * are addressed to it.
     */
    final String email = "ravi" + System.nanoTime() + "@mail.example";
    NotificationManager nm;

    @Before
    public void init() throws Exception {
        // Sets the app field that the AccountTest helpers also use.
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        StandIns.resetFileProvider();
    }

    @After
    public void reset() throws Exception {
        // The settings are cleared only once the StandIns server has been started, which is when
        // api is set.
        if (StandIns.api != null) StandIns.settings("{}");
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> titles() {
        // A notification with no title is listed as "null", through String.valueOf.
        return shadowOf(nm).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    void bulletin(String title) throws Exception {
        StandIns.settings("{\"bulletins\": [{\"title\": \"" + title + "\", \"body\": \"b\", \"email\": \"" + email + "\"}]}");
    }

    @Test
    public void bulletinsByHeartbeatAndPollJob() throws Exception {
        StandIns.signUp(app, email);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences p = app.getSharedPreferences("bf_notif", 0);
        // The first poll only records the id, so this waits for it before a bulletin is posted as
        // news.
        StandIns.waitFor(() -> p.contains("last_id"));
        bulletin("Heartbeat news");
        // Sixty seconds of looper time lets the main screen's heartbeat poll again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StandIns.waitFor(() -> titles().contains("Heartbeat news"));

        // PollJob is scheduled under job id 4711 every 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000L, shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(4711).getIntervalMillis());
        bulletin("Background news");
        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        // true from onStartJob means the poll goes on in the background; the next line waits for
        // its notification.
        assertTrue(job.onStartJob(null));
        StandIns.waitFor(() -> titles().contains("Background news"));
        main.pause().stop().destroy();
    }

    @Test
    public void requiredUpdateDownloadsWithRetryThenInstalls() throws Exception {
        StandIns.start();
        // With fail_times 1, the download must show the retrying text before it completes.
        StandIns.settings("{\"update\": {\"version_code\": 18, \"version_name\": \"3.7.0\", \"required\": true, \"fail_times\": 1, "
                + "\"size_kb\": 64, \"changelog_en\": \"Faster checks\"}}");
        StandIns.signUp(app, email);
        // Without the install permission, a finished download leads to the allow_install dialog
        // rather than the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = dialog(s(R.string.update_required_title));
        assertTrue(text(d.getWindow().getDecorView()).contains("Version 3.7.0\n" + s(R.string.whats_new) + "\nFaster checks"));
        // A required update cannot be dismissed by back or by a tap outside.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> text(d.getWindow().getDecorView()).contains(s(R.string.retrying)));
        dialog(s(R.string.allow_install)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        // The settings screen is opened for this package's unknown-sources permission.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:org.zenvaria.app", settings.getAction() + " " + settings.getDataString());
        assertTrue(text(d.getWindow().getDecorView()).contains(s(R.string.download_done)));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).clearNextStartedActivities();
        // With the permission granted and old activities cleared, the same button now starts the
        // installer.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // size_kb 64 means 65,536 bytes, allowing 1,024 bytes either way.
        assertEquals(64 * 1024, new File(m.getCacheDir(), "updates/bookfinder_18.apk").length(), 1024);
        d.dismiss();
    }

    // ---- rules ----
    /** The first poll only records the last id; later polls show what is newer, once; a failed poll keeps the id. */
    @Test
    public void bulletinsShownOnceByLastId() throws Exception {
        StandIns.signUp(app, email);
        bulletin("Old news");
        int first = Notifier.INSTANCE.pollAndShow(app);
        // The first poll returns a positive id yet shows nothing.
        assertTrue(first > 0 && titles().isEmpty());
        bulletin("Fresh news");
        int last = Notifier.INSTANCE.pollAndShow(app);
        assertEquals(Arrays.asList("Fresh news"), titles());
        nm.cancelAll();
        // Polling again with no newer bulletin keeps the same id and posts nothing.
        assertEquals(last, Notifier.INSTANCE.pollAndShow(app));
        // The API property is pointed at another address so the poll fails; the finally block
        // restores it for later tests.
        System.setProperty("zenvaria.api", "http://127.0.0.1:9");
        try {
            assertEquals(last, Notifier.INSTANCE.pollAndShow(app));
        } finally {
            System.setProperty("zenvaria.api", StandIns.api);
        }
        assertTrue(first < last && titles().isEmpty());
        assertEquals(last, app.getSharedPreferences("bf_notif", 0).getInt("last_id", 0));
    }

    /** A partial download is continued from its end (Range), and stale files of other versions are removed. */
    @Test
    public void updateDownloadResumesThePartFile() throws Exception {
        StandIns.start();
        StandIns.settings("{\"update\": {\"version_code\": 19, \"size_kb\": 32}}");
        String url = StandIns.api + "/files/app-19.apk";
        byte[] full;
        // The whole file is fetched directly, to compare against what the updater writes.
        try (InputStream in = new URL(url).openStream()) { full = in.readAllBytes(); }
        AccountActivity a = open("offline");
        File dir = new File(a.getCacheDir(), "updates");
        dir.mkdirs();
        File stale = new File(dir, "bookfinder_17.apk");
        Files.write(stale.toPath(), new byte[10]);
        // A stale apk of version 17 and a 1,000-byte part file of version 19 are placed as earlier
        // runs would leave them.
        Files.write(new File(dir, "bookfinder_19.apk.part").toPath(), new byte[1000]);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog d = Updater.INSTANCE.show(a, new JSONObject().put("version_code", 19).put("url", url));
        shadowOf(Looper.getMainLooper()).idle();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(a, () -> shadowOf(app).peekNextStartedActivity() != null);
        byte[] got = Files.readAllBytes(new File(dir, "bookfinder_19.apk").toPath());
        // The first 1,000 bytes are the part file's zeros, and the rest matches the server's file
        // from offset 1,000, so the download continued rather than restarted.
        assertArrayEquals(new byte[1000], Arrays.copyOf(got, 1000));
        assertArrayEquals(Arrays.copyOfRange(full, 1000, full.length), Arrays.copyOfRange(got, 1000, got.length));
        assertFalse(stale.exists());
        d.dismiss();
    }
}
