/*
 * Schedules PollJob, runs it twice as JobScheduler would, and checks that a bulletin added between
 * the runs becomes a notification. The account email carries System.nanoTime(), so it is new to
 * the backend each run. StandIns.settings carries the bulletin list and is reset to "{}" once the
 * second run has read it.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 15-minute background poll reaches Notifier through PollJob's dispatcher and shows a new bulletin. */
@RunWith(RobolectricTestRunner.class)
public class PollJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pollJobShowsANewBulletin() throws Exception {
        StandIns.start();
        String email = "poll" + System.nanoTime() + "@test.example";
        StandIns.signUp(app, email);
        PollJob.Companion.schedule(app);
        // The pending job with id 4711 repeats every 15 minutes: 15 * 60 * 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, app.getSystemService(JobScheduler.class).getPendingJob(4711).getIntervalMillis());
        runJob(); // the first poll only records how far the bulletins go
        // The bulletin is addressed to this account's email.
        StandIns.settings("{\"bulletins\": [{\"email\": \"" + email + "\", \"title\": \"Stock update\", \"body\": \"New titles are in\"}]}");
        runJob();
        StandIns.settings("{}");
        // The first notification is expected to be the bulletin, its title and body copied into
        // the notification extras.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Stock update", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("New titles are in", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * A fresh PollJob service per run; onStartJob returning true means the work continues after it
     * returns, so the test waits until the shadow records that the job finished.
     */
    private void runJob() throws Exception {
        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        assertTrue(job.onStartJob(null));
        StandIns.runUntil(() -> shadowOf(job).getIsJobFinished());
    }
}
