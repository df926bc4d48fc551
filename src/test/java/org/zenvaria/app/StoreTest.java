/*
 * Checks Store's state file and its choice of work folder under Robolectric. It checks that a
 * written state reads back, and that a missing or cut-off state file reads as an empty object. It
 * also checks that workDir drops down its three candidate folders as each one is turned into a
 * plain file.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Store st = Store.INSTANCE;

    @Test
    public void stateRoundTripMissingAndCorrupt() throws Exception {
        File f = st.stateFile(ctx);
        assertEquals(0, st.readState(ctx).length());
        st.writeState(ctx, new JSONObject().put("kind", "pdf").put("done", 3));
        assertEquals(3, st.readState(ctx).getInt("done"));
        // Writing the state must leave no ".tmp" sibling behind.
        assertFalse(new File(f.getPath() + ".tmp").exists());
        // Cut-off JSON must read as an empty object rather than throw.
        Files.writeString(f.toPath(), "{\"kind\": ");
        assertEquals(0, st.readState(ctx).length());
    }

    /** A plain file where a candidate folder should be makes it unwritable. */
    @Test
    public void workDirFallsBackToTheNextWritableDir() throws Exception {
        File pub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BookFinder");
        File ext = new File(ctx.getExternalFilesDir(null), "BookFinder");
        File out = new File(ctx.getFilesDir(), "output");
        // With nothing in the way, the public Downloads folder comes first; the delete below
        // succeeding shows workDir created it.
        assertEquals(pub, st.workDir(ctx));
        assertTrue(pub.delete());
        Files.writeString(pub.toPath(), "x");
        assertEquals(ext, st.workDir(ctx));
        assertTrue(ext.delete());
        Files.writeString(ext.toPath(), "x");
        assertEquals(out, st.workDir(ctx));
        assertTrue(out.delete());
        Files.writeString(out.toPath(), "x");
        // With all three candidates blocked by plain files, workDir still returns the last one,
        // the files-dir output folder.
        assertEquals(out, st.workDir(ctx));
    }
}
