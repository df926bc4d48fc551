/*
 * Tests RemoteConfig, a singleton whose cached JSON holds the maintenance state, per-feature
 * switches, maintenance messages and brand settings. save and load round it through the bf_remote
 * preferences under cfg, and each getter falls back to a default when its value is missing or
 * unusable.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RemoteConfig rc = RemoteConfig.INSTANCE;

    /**
     * The singleton outlives each test, so its cache is emptied to keep later tests on defaults.
     */
    @After
    public void reset() {
        rc.setCached(new JSONObject());
    }

    @Test
    public void savedCopyReloadsAndCorruptOneTurnsAllOn() throws Exception {
        rc.save(ctx, new JSONObject("{\"maintenance\": true, \"features\": {\"pdf\": false, \"books\": \"false\", \"price\": \"maybe\"}}"));
        // Emptying the cache first shows that load reads the saved copy back.
        rc.setCached(new JSONObject());
        rc.load(ctx);
        assertTrue(rc.maintenance());
        // Boolean false and the string "false" turn a feature off, while "maybe" and an absent key
        // leave it on.
        assertFalse(rc.featureOn("pdf"));
        assertFalse(rc.featureOn("books"));
        assertTrue(rc.featureOn("price"));
        assertTrue(rc.featureOn("invoice"));
        // Unparseable stored JSON makes load fall back to an empty config: no maintenance, and
        // features on.
        ctx.getSharedPreferences("bf_remote", 0).edit().putString("cfg", "{broken").commit();
        rc.load(ctx);
        assertFalse(rc.maintenance());
        assertTrue(rc.featureOn("pdf"));
    }

    @Test
    public void maintenanceMessageFallsBackToDefault() throws Exception {
        String dflt = ctx.getString(R.string.maintenance_default);
        // The string "null" and blank text both count as no message; in the default locale the
        // English message wins over maintenance_msg_hi.
        rc.setCached(new JSONObject().put("maintenance_msg", "null"));
        assertEquals(dflt, rc.maintenanceMsg(ctx));
        rc.setCached(new JSONObject().put("maintenance_msg", "  "));
        assertEquals(dflt, rc.maintenanceMsg(ctx));
        rc.setCached(new JSONObject().put("maintenance_msg", "Back at 5").put("maintenance_msg_hi", "5 बजे"));
        assertEquals("Back at 5", rc.maintenanceMsg(ctx));
    }

    @Test
    @Config(qualifiers = "hi")
    public void hindiGetsOnlyTheHindiMessage() throws Exception {
        // Under the hi qualifier the Hindi key is used, and without it the localized default
        // replaces the English message.
        rc.setCached(new JSONObject().put("maintenance_msg", "Back at 5").put("maintenance_msg_hi", "5 बजे"));
        assertEquals("5 बजे", rc.maintenanceMsg(ctx));
        rc.setCached(new JSONObject().put("maintenance_msg", "Back at 5"));
        assertEquals(ctx.getString(R.string.maintenance_default), rc.maintenanceMsg(ctx));
    }

    @Test
    public void brandWithFallbacks() throws Exception {
        // An empty cache gives the default primary colour and an empty banner; an empty name or an
        // unparseable colour falls back as well.
        assertEquals(0xFF1D4ED8, rc.primary());
        assertEquals("", rc.banner());
        rc.setCached(new JSONObject("{\"brand\": {\"name\": \"\", \"primary\": \"#zz\"}}"));
        assertEquals(ctx.getString(R.string.app_name), rc.brandName(ctx));
        assertEquals(0xFF1D4ED8, rc.primary());
        rc.setCached(new JSONObject("{\"brand\": {\"name\": \"Acme\", \"primary\": \"#FF0000\", \"banner\": \"Sale\"}}"));
        assertEquals("Acme", rc.brandName(ctx));
        assertEquals(0xFFFF0000, rc.primary());
        assertEquals("Sale", rc.banner());
    }
}
