/*
 * Checks Jobs' per-kind labels and busyMessage, which returns null when a job of the given kind
 * may start and otherwise the text to show. The refusal comes either from RemoteConfig's cached
 * maintenance flag or from the kind of job the Python bridge is running.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import com.chaquo.python.PyObject;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Jobs jobs = Jobs.INSTANCE;

    @After
    public void reset() {
        // RemoteConfig is a shared singleton; emptying its cache after each test keeps a
        // maintenance flag from leaking into the next.
        RemoteConfig.INSTANCE.setCached(new JSONObject());
    }

    @Test
    public void labelPerKindWithPdfFallback() {
        assertEquals(ctx.getString(R.string.tab_books), jobs.label(ctx, "books"));
        assertEquals(ctx.getString(R.string.tab_price), jobs.label(ctx, "price"));
        assertEquals(ctx.getString(R.string.bulk_title), jobs.label(ctx, "download"));
        // An empty kind falls back to the PDF tab's label.
        assertEquals(ctx.getString(R.string.tab_pdf), jobs.label(ctx, ""));
    }

    @Test
    public void maintenanceRefusesBeforeAskingTheBridge() throws Exception {
        RemoteConfig.INSTANCE.setCached(new JSONObject().put("maintenance", true).put("maintenance_msg", "Back at 5"));
        // The configured message is returned as given, here for a pdf job.
        assertEquals("Back at 5", jobs.busyMessage(ctx, "pdf"));
    }

    /** A download held offline by the bridge stays running; only pdf and books jobs may start beside it. */
    @Test
    public void runningDownloadLetsOnlyPdfAndBooksStart() {
        Py.INSTANCE.init(ctx);
        PyObject b = Py.INSTANCE.bridge();
        // With the bridge's network off the download cannot progress, so it stays the running job
        // for the checks below.
        b.callAttr("net", false);
        try {
            assertTrue(b.callAttr("start", "download", "{}").toBoolean());
            assertEquals("download", jobs.kind());
            assertNull(jobs.busyMessage(ctx, "pdf"));
            // The refusal names the running job by its label, the bulk title for a download.
            assertEquals(ctx.getString(R.string.job_busy, ctx.getString(R.string.bulk_title)), jobs.busyMessage(ctx, "price"));
        } finally {
            b.callAttr("command", "stop");
            b.callAttr("net", true);
            b.callAttr("wait_finish", 10);
        }
        // Once the download has ended, nothing blocks a price job.
        assertNull(jobs.busyMessage(ctx, "price"));
    }
}
