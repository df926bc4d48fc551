/*
 * Checks how Lang picks between English and Hindi text: with the default English locale the
 * English value is used, and with the "hi" qualifier the Hindi value is used unless it is null,
 * blank or the literal "null". detail applies the same choice to the detail and detail_hi fields
 * of an Api.Resp body.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LangTest {
    private final Lang lang = Lang.INSTANCE;
    /**
     * Error body carrying both language variants of detail.
     */
    private static final String BODY = "{\"detail\": \"Bad code\", \"detail_hi\": \"गलत कोड\"}";

    @Test
    public void englishIgnoresHindiText() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(lang.hi(ctx));
        assertEquals("A", lang.pick(ctx, "A", "B"));
        // A null English value comes back as an empty string, not null.
        assertEquals("", lang.pick(ctx, null, "B"));
        assertEquals("Bad code", lang.detail(ctx, new Api.Resp(400, BODY)));
    }

    @Test
    @Config(qualifiers = "hi")
    public void hindiPrefersPresentHindiText() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(lang.hi(ctx));
        assertEquals("B", lang.pick(ctx, "A", "B"));
        assertEquals("A", lang.pick(ctx, "A", " "));
        // The literal string "null" counts as missing, just like blank text and null.
        assertEquals("A", lang.pick(ctx, "A", "null"));
        assertEquals("A", lang.pick(ctx, "A", null));
        assertEquals("गलत कोड", lang.detail(ctx, new Api.Resp(400, BODY)));
        // A Hindi detail that is null or absent falls back to the English detail.
        assertEquals("Bad code", lang.detail(ctx, new Api.Resp(400, "{\"detail\": \"Bad code\", \"detail_hi\": null}")));
        assertEquals("Bad code", lang.detail(ctx, new Api.Resp(400, "{\"detail\": \"Bad code\"}")));
    }
}
