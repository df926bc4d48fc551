/*
 * Exercises the CreditsCache singleton through two feeds: update, which reads a credits reply
 * wrapped under "credits" or given flat, and updateWallet, which reads the wallet's main and pro
 * parts, saves them and lets load restore them. INSTANCE is shared, so each test first sets the
 * fields it checks, such as the daily limit, the dirty flag, left and hasData, instead of relying
 * on a fresh object.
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
public class CreditsCacheTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CreditsCache c = CreditsCache.INSTANCE;

    @Test
    public void fmtCreditRoundsAndTrims() {
        // Amounts are rounded to two places and trailing zeros are dropped: 2.456 gives 2.46, 2.5
        // stays "2.5", and 2.999 rounds to 3.00, which trims to "3".
        assertEquals("2.46", c.fmtCredit(2.456, false));
        assertEquals("2.5", c.fmtCredit(2.5, false));
        assertEquals("3", c.fmtCredit(2.999, false));
        // A negative amount, or true as the second argument, is shown as the infinity sign
        // whatever the number.
        assertEquals("\u221E", c.fmtCredit(-1, false));
        assertEquals("\u221E", c.fmtCredit(5, true));
    }

    @Test
    public void updateReadsWrapperOrFlatObject() throws Exception {
        // Zeroes any limit left by earlier tests, so the daily figure below comes only from this
        // reply.
        c.setDailyLimit(0);
        c.setDirty(true);
        c.update(ctx, new JSONObject("{\"credits\": {\"left\": 7.5, \"daily_limit\": 10, \"used_today\": 3, \"plan\": \"Basic\"},"
                + " \"pro_credits\": {\"left\": 4}, \"is_pro\": true}"));
        // The reply has no daily_left, so the expected value is daily_limit minus used_today, 10 -
        // 3 = 7, while the headline text shows left, 7.5.
        assertEquals(7.0, c.getDailyLeft(), 0);
        assertEquals(4.0, c.getProLeft(), 0);
        assertTrue(c.isPro());
        assertEquals(ctx.getString(R.string.credits_total, "7.5"), c.getText());
        // update leaves the dirty flag as it was; updateWallet clears it.
        assertTrue(c.getDirty());
        // Flat form: a null left reads as 0, used_today 12 over the kept limit of 10 gives 0
        // rather than -2, and the absent plan keeps "Basic" from before.
        c.update(ctx, new JSONObject("{\"left\": null, \"used_today\": 12}"));
        assertEquals(0.0, c.getLeft(), 0);
        assertEquals(0.0, c.getDailyLeft(), 0);
        assertEquals("Basic", c.getPlan());
        // An explicit daily_left of 2 wins over limit minus used (9), and a negative left shows as
        // "0", not as the infinity sign fmtCredit gives for negatives.
        c.update(ctx, new JSONObject("{\"left\": -3, \"daily_left\": 2, \"used_today\": 1}"));
        assertEquals(2.0, c.getDailyLeft(), 0);
        assertEquals(ctx.getString(R.string.credits_total, "0"), c.getText());
        // unlimited replaces the amount with its own string.
        c.update(ctx, new JSONObject("{\"unlimited\": true}"));
        assertEquals(ctx.getString(R.string.credits_unlimited), c.getText());
    }

    @Test
    public void updateWalletSavesAndLoadRestores() throws Exception {
        String text = ctx.getString(R.string.credits_total, "12.5");
        c.setDirty(true);
        // free_left becomes the daily figure, purchased the bonus and pro free_total the pro
        // limit, and resets_at 1.7e9 is read as the whole second count 1700000000.
        c.updateWallet(ctx, new JSONObject("{\"main\": {\"free_left\": 2, \"purchased\": 10.5, \"total\": 12.5},"
                + " \"pro\": {\"total\": 3, \"free_total\": 4}, \"testing\": true, \"resets_at\": 1.7e9}"));
        assertEquals(2.0, c.getDailyLeft(), 0);
        assertEquals(10.5, c.getBonus(), 0);
        assertEquals(4.0, c.getProLimit(), 0);
        assertEquals(1700000000L, c.getResetsAt());
        assertFalse(c.getDirty());
        assertEquals(text, c.getText());
        // Overwrites left and hasData so that only load can bring back 12.5 and true from what
        // updateWallet saved.
        c.setLeft(99);
        c.setHasData(false);
        c.load(ctx);
        assertEquals(12.5, c.getLeft(), 0);
        assertEquals(text, c.getText());
        assertTrue(c.getTesting());
        assertTrue(c.getHasData());
        // An empty wallet leaves the amounts as they were but reads the missing testing flag as
        // false.
        c.updateWallet(ctx, new JSONObject());
        assertEquals(12.5, c.getLeft(), 0);
        assertFalse(c.getTesting());
        // Corrupt saved JSON under "credits_json": load must not throw and must leave left, text
        // and hasData untouched.
        ctx.getSharedPreferences("bf_session", 0).edit().putString("credits_json", "{").commit();
        c.setHasData(false);
        c.setLeft(1);
        c.load(ctx);
        assertEquals(1.0, c.getLeft(), 0);
        assertEquals(text, c.getText());
        assertFalse(c.getHasData());
    }
}
