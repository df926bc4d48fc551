/*
 * Tests Reservations, which keeps per-kind JSON records in the bf_resv preferences: take returns
 * the newest put for a kind once and removes it, and a stored value that fails to parse gives null
 * and is deleted.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {
    @Test
    public void takeOnceLatestPerKindCorruptDropped() {
        Context ctx = RuntimeEnvironment.getApplication();
        Reservations rs = Reservations.INSTANCE;
        rs.put(ctx, "pdf", 1, 10);
        // The second put replaces the first, so take sees id 7 and granted 30.
        rs.put(ctx, "pdf", 7, 30);
        assertNull(rs.take(ctx, "books"));
        JSONObject r = rs.take(ctx, "pdf");
        assertEquals(7, r.optInt("id"));
        assertEquals(30, r.optInt("granted"));
        assertNull(rs.take(ctx, "pdf"));
        ctx.getSharedPreferences("bf_resv", 0).edit().putString("pdf", "{oops").commit();
        assertNull(rs.take(ctx, "pdf"));
        assertFalse(ctx.getSharedPreferences("bf_resv", 0).contains("pdf"));
    }
}
