/*
 * Checks LocalStore's search history kept in the "bf_local" preferences: newest first, capped at
 * 50 entries, cleared on request, and unusable once its stored JSON is corrupt. The dark-mode and
 * onboarding flags are checked to survive a history clear.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LocalStore ls = LocalStore.INSTANCE;

    /** No de-duplication: a repeated search comes back as the newest entry beside the old one. */
    @Test
    public void historyNewestFirstCappedAtFiftyCorruptThrows() throws Exception {
        ls.addHistory(ctx, "search", "a");
        ls.addHistory(ctx, "books", "b");
        ls.addHistory(ctx, "search", "a");
        JSONArray h = ls.history(ctx);
        // Robolectric starts each test with empty preferences, so the three adds are the whole
        // list, the newest at index 0.
        assertEquals(3, h.length());
        assertEquals("books", h.getJSONObject(1).getString("kind"));
        for (int i = 0; i < 60; i++) ls.addHistory(ctx, "search", "q" + i);
        h = ls.history(ctx);
        // 3 + 60 = 63 entries are cut to the newest 50, q59 down to q10, so q0 to q9 and the first
        // three are gone.
        assertEquals(50, h.length());
        assertEquals("q59", h.getJSONObject(0).getString("q"));
        assertEquals("q10", h.getJSONObject(49).getString("q"));
        ls.clearHistory(ctx);
        assertEquals(0, ls.history(ctx).length());
        // Corrupt stored history makes the next add throw instead of starting a fresh list.
        ctx.getSharedPreferences("bf_local", 0).edit().putString("history", "{").commit();
        assertThrows(JSONException.class, () -> ls.addHistory(ctx, "search", "x"));
    }

    @Test
    public void flagsAreSeparateFromHistory() {
        assertFalse(ls.dark(ctx));
        ls.setDark(ctx, true);
        assertFalse(ls.onboardingDone(ctx));
        ls.setOnboarded(ctx);
        // Clearing the history must leave both flags set.
        ls.clearHistory(ctx);
        assertTrue(ls.onboardingDone(ctx));
        assertTrue(ls.dark(ctx));
    }
}
