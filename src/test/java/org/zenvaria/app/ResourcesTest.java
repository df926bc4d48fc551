/*
 * Checks that the numeric ids in AppResources resolve in the app's resources for each kind used:
 * strings, colours, drawables, fonts, plurals, menus and item ids.
 */
package org.zenvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.res.ResourcesCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource APK serves the ids that AppResources pins, by number. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void pinnedIdsResolveByNumber() {
        Context c = RuntimeEnvironment.getApplication();
        Resources r = c.getResources();
        // The pinned number must equal the build's generated R id.
        assertEquals(R.string.tab_pdf, AppResources.string.tab_pdf);
        assertEquals("tab_pdf", r.getResourceEntryName(AppResources.string.tab_pdf));
        assertEquals(0xFF1D4ED8, r.getColor(AppResources.color.primary, null));
        assertNotNull(r.getDrawable(AppResources.drawable.ic_stat, null));
        assertNotNull(ResourcesCompat.getFont(c, AppResources.font.inter_bold));
        // getQuantityString picks the plural form for the count and formats it, giving "3 results"
        // in the default locale.
        assertEquals("3 results", r.getQuantityString(AppResources.plurals.results_count, 3, 3));
        Menu menu = new MenuBuilder(c);
        new MenuInflater(c).inflate(AppResources.menu.bottom_nav, menu);
        // The inflated bottom menu has five items, and the PDF item sits at index 1, titled with
        // tab_pdf.
        assertEquals(5, menu.size());
        assertEquals(AppResources.id.nav_pdf, menu.getItem(1).getItemId());
        assertEquals(r.getString(AppResources.string.tab_pdf), menu.getItem(1).getTitle().toString());
    }
}
