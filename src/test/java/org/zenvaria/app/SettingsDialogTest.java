/*
 * Drives the settings dialog of a signed-in MainActivity end to end. The gear on the PDF tab opens
 * it, the language buttons set the application locales, and recreate reapplies them to the
 * activity. The key field is saved and tested through the Python bridge that StandIns provides,
 * and the dark toggle sets the night mode. Locale, theme and bridge state are restored after each
 * test.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gear on a tab opens the settings: language, dark theme, the Google Books key saved and tested. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        // Locales, night mode and the bridge are process-wide, so they are put back to keep other
        // tests from inheriting Hindi or dark mode.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        SettingsDialog.applyDarkThemeToggle(app, false);
        StandIns.bridge(null);
    }

    @Test
    public void languageThemeAndGoogleKey() throws Exception {
        StandIns.start();
        StandIns.bridge(app);
        // The nanoTime suffix gives each run a new address to sign up with.
        StandIns.signUp(app, "gear" + System.nanoTime() + "@test.example");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View d = gear(c);

        CheckerServiceTest.click(d, app.getString(R.string.lang_hindi), 0);
        assertEquals("hi", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // Setting the locales does not rebuild the activity here, so recreate applies them before
        // the Hindi tab label is checked.
        recreate(c);
        assertNotNull(CheckerServiceTest.find(c.get().getWindow().getDecorView(), "PDF जाँच", 0));
        // Recreation discards the old dialog, so the gear is opened again.
        d = gear(c);
        CheckerServiceTest.click(d, c.get().getString(R.string.lang_english), 0);
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        recreate(c);
        assertNotNull(CheckerServiceTest.find(c.get().getWindow().getDecorView(), "PDF Checker", 0));
        d = gear(c);

        EditText key = (EditText) find(d, EditText.class);
        // 39 characters in all: AIza followed by 35 x.
        String good = "AIza" + "x".repeat(35);
        key.setText(good);
        CheckerServiceTest.click(d, app.getString(R.string.save), 0);
        StandIns.runUntil(() -> ShadowToast.showedToast("Google Books key saved"));
        // The saved key is read back through the bridge's get_settings call.
        assertEquals(good, new JSONObject(Py.bridge().callAttr("get_settings").toString()).getString("google_api_key"));
        CheckerServiceTest.click(d, app.getString(R.string.test), 0);
        StandIns.runUntil(() -> ShadowToast.showedToast("Key works: Google Books is responding"));
        // With a short key, Test reports a failure carrying the service's error message.
        key.setText("AIza-too-short");
        CheckerServiceTest.click(d, app.getString(R.string.test), 0);
        StandIns.runUntil(() -> ShadowToast.showedToast("Key failed: API key not valid. Please pass a valid API key."));
        // The dark toggle both persists in LocalStore and switches the default night mode to yes.
        CheckerServiceTest.click(d, app.getString(R.string.theme_dark), 0);
        assertTrue(LocalStore.INSTANCE.dark(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** As Android does after the app's language is set: the activity is recreated under that locale. */
    private static void recreate(ActivityController<MainActivity> c) {
        // The "+" prefix adds the language tag to the current qualifiers instead of replacing
        // them.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags());
        c.recreate();
    }

    /** Opens the settings from the PDF tab's gear; returns the dialog's view. */
    private View gear(ActivityController<MainActivity> c) {
        View tab = c.get().getSupportFragmentManager().findFragmentByTag("pdf").requireView();
        ArrayList<View> gear = new ArrayList<>();
        // The gear is matched by its content description, the settings string, and the first match
        // is clicked.
        tab.findViewsWithText(gear, c.get().getString(R.string.settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        gear.get(0).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first search returning the first view, in pre-order, that is an instance of type, or
     * null when there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }
}
