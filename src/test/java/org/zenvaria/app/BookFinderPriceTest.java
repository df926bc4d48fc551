/*
 * Robolectric tests that drive the book finder and price updater tabs end to end. tab() signs up a
 * new account, marks the device online, points shared storage at one sdcard directory, writes
 * settings.json and sets up the Py bridge, all before MainActivity is built. Each test fills
 * fields it finds by text or hint and presses Start. runJob then starts CheckerService with the
 * intent the app queued and waits for the "file saved" dialog, which open() follows to the saved
 * xlsx that rows() parses. Every wait goes through await, which advances the main looper so the
 * app's timers fire.
 */
package org.zenvaria.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.io.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The book finder and the price updater through their tabs, the credit calls, the job service and Results. */
@RunWith(RobolectricTestRunner.class)
public class BookFinderPriceTest {
    /**
     * The one application object, used for strings, the files directory and the Robolectric
     * shadows that record started services and activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by tab(); the price test reads its fragment through it.
     */
    private MainActivity act;

    @Test
    public void bookFinderFindsFiltersAndSavesAWorkbook() throws Exception {
        View v = tab("j12@zenvaria.test", "books", R.id.nav_books);
        click(v, s(R.string.start)); // a new user's empty publisher field
        // Start with an empty publisher field must only toast: the next two checks confirm no
        // "starting" text appears and no service is queued.
        await(() -> s(R.string.need_publisher).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(find(v, s(R.string.starting)));
        assertNull(shadowOf(app).peekNextStartedService());
        type(v, s(R.string.hint_publisher), "Northwind Press, Lotus Academic");
        type(v, s(R.string.hint_year), "2023");
        type(v, s(R.string.hint_count), "10");
        // The advanced section is opened by its header text, the arrow glyph and two spaces before
        // the label, so that the pages-minimum field exists when type() looks for its hint.
        click(v, "▸  " + s(R.string.advanced_options));
        // The minimum field's hint is the column name followed by " min".
        type(v, s(R.string.col_pages) + " min", "300");
        click(v, s(R.string.start));
        assertEquals("10", runJob("books").getString("count")); // the credits reserved
        // Sheet 1 of the saved workbook: a header row, then one row per book found.
        List<String[]> rows = rows(open(), 1);
        // Only the first six header cells are fixed here; cells after them are not checked.
        assertEquals("ISBN-13 Title Author Publisher Year Pages", String.join(" ", Arrays.asList(rows.get(0)).subList(0, 6)));
        assertEquals(7, rows.size()); // 6 of the 8 books of 2023: two have fewer than 300 pages
        Set<String> pubs = new HashSet<>();
        // Each data row must pass both filters; the title in column B is the assertion message.
        for (String[] r : rows.subList(1, 7)) {
            assertTrue(r[1], Integer.parseInt(r[5]) >= 300 && r[4].equals("2023"));
            pubs.add(r[3]);
        }
        // Both publishers typed into the field must appear among the results.
        assertEquals(2, pubs.size());
        // The duplicates figure is the first child of the label's parent, so the label is found by
        // text and its sibling is read.
        ViewGroup dup = (ViewGroup) find(v, s(R.string.stat_duplicates)).getParent();
        await(() -> "7".contentEquals(((TextView) dup.getChildAt(0)).getText()));
        assertEquals(14, Api34.INSTANCE.wallet(app).json().getJSONObject("main").getInt("free_left")); // 6 of 10 settled
        click(v, s(R.string.share));
        // Share opens a chooser rather than a single target.
        assertNotNull(started(Intent.ACTION_CHOOSER));
    }

    @Test
    public void priceUpdaterPricesAPickedWorkbookThenFiltersIt() throws Exception {
        View v = tab("j13@zenvaria.test", "price", R.id.nav_price);
        // The fragment is fetched by tag so its sheet and column dropdowns and its labels can be
        // read and set directly.
        PriceFragment f = (PriceFragment) act.getSupportFragmentManager().findFragmentByTag("price");
        // Digit-only cells become numeric cells and the others inline strings: "9789354901386" is
        // stored as a number, "978-93-5490-175-1" as text. Row B ends in "|", so its MRP cell is
        // written empty.
        File book = workbook(new File(app.getFilesDir(), "stock.xlsx"), "Notes", "Note\nprices on the next sheet", "Stock",
                "Title|Code|MRP\nA|9789354901386|700\nB|978-93-5490-175-1|\nC|9780000000002|\nD|8194801389|\nE|9788194802129|\n"
                        + "F|9789356702127|\nG|9789356701380|\nH|9781234567897|"); // C and H unknown
        click(v, s(R.string.choose_file));
        // Answers the file picker the app launched by handing back the workbook's file URI, as the
        // system picker would.
        shadowOf(act).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(book)));
        // Until a sheet is picked, the sheet dropdown shows the workbook's first sheet, "Notes".
        await(() -> "Notes".contentEquals(f.getSheet().getText()));
        assertEquals("stock.xlsx", f.getFileLbl().getText().toString());
        // Position 1 is the second sheet, Stock.
        pick(f.getSheet(), "Stock", 1);
        await(() -> f.getInfo().getText().toString().startsWith("ISBN column: Code"));
        // Code is the second column of Stock, so its dropdown position is 1.
        pick(f.getCol(), "Code", 1);
        await(() -> f.getInfo().getText().toString().startsWith("Code: 8 rows: 8 ISBNs"));
        // With both price choices toggled by these two clicks, Start must show the pu_need_one
        // dialog and queue no service; the later clicks toggle them back.
        click(v, s(R.string.pu_want_mrp));
        click(v, s(R.string.pu_want_sale));
        click(v, s(R.string.start));
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s(R.string.pu_need_one)) != null);
        assertNull(shadowOf(app).peekNextStartedService());
        click(v, s(R.string.pu_want_mrp));
        click(v, s(R.string.pu_want_sale));
        await(() -> CreditsCache.INSTANCE.getCosts().optInt("price") > 0); // so Start prechecks the credits
        click(v, s(R.string.start));
        JSONObject p = runJob("price");
        // isbn_col counts from 1: Code is the second column, picked at dropdown position 1.
        assertEquals("Stock 2", p.getString("sheet") + " " + p.getInt("isbn_col"));
        String out = open();
        assertTrue(out, out.endsWith("/Download/BookFinder/PriceUpdater/stock_prices.xlsx"));
        // Sheet 2 of the output is Stock, since Notes stays sheet 1.
        List<String[]> rows = rows(out, 2);
        // Four rows of three expected cells, read at columns C, D and L. For example, i = 7 gives
        // row 7 / 3 = 2 (book B) and column at[7 % 3] = 3 (D), expecting "722". Nulls are cells
        // left empty for the unknown book C.
        String[] cols = {"MRP", "Selling Price", "On Amazon", "700", "589", "Found", "850", "722", "Found", null, null, "Not found"};
        int[] at = {2, 3, 11};
        for (int i = 0; i < 12; i++) assertEquals(cols[i], rows.get(i / 3)[at[i % 3]]); // A's MRP in the sheet kept
        assertEquals(14, Api34.INSTANCE.wallet(app).json().getJSONObject("main").getInt("free_left")); // 6 found, charged

        click(v, "▸  " + s(R.string.advanced_options));
        // The minimum field's hint is built from the min_of format around the selling price label.
        type(v, app.getString(R.string.min_of, s(R.string.pu_selling)), "500");
        click(v, s(R.string.test));
        await(() -> "3 of 8 rows match the filters".contentEquals(f.getOutputLbl().getText()));
        type(v, s(R.string.save), "Only filtered rows"); // the save mode dropdown
        // Searching only from the Test button's parent finds the Save button beside it, not the
        // save-mode field whose hint is the same text.
        click((View) find(v, s(R.string.test)).getParent(), s(R.string.save));
        // The share file travels inside the chooser as its EXTRA_INTENT.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/PriceUpdater/stock_prices_filtered.xlsx"));
        // The output label now holds the filtered file's path; 4 rows means the header plus the 3
        // matching rows.
        assertEquals(4, rows(f.getOutputLbl().getText().toString(), 1).size());
    }

    private String s(int id) {
        return app.getString(id);
    }

    /**
     * A missing view makes find return null, so the click fails the test with a
     * NullPointerException.
     */
    private static void click(View v, String text) {
        find(v, text).performClick();
    }

    /**
     * The hint is matched on a TextInputLayout, and find hands back that layout's EditText to
     * receive the text.
     */
    private static void type(View v, String hint, String text) {
        ((TextView) find(v, hint)).setText(text);
    }

    /** Signs a new account in and opens the main screen on a tab, once its form is built. */
    private View tab(String email, String tag, int nav) throws Exception {
        StandIns.start();
        StandIns.signUp(app, email);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class); // a device online
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Path sd = new File(StandIns.data, "sdcard").toPath(); // one shared storage for the JVM, as on a device
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        StandIns.resetFileProvider();
        // Written before Py.INSTANCE.init so the bridge reads this sources_url rather than an
        // earlier test's.
        java.nio.file.Files.writeString(new File(app.getFilesDir(), "settings.json").toPath(), "{\"sources_url\": \"" + StandIns.sources + "\"}");
        Py.INSTANCE.init(app); // the JVM's one bridge serves this test's app (its settings above), as after a fresh start
        // The bridge is given the app's files, work and private output directories before the
        // activity exists, so the tabs talk to a prepared bridge.
        Py.bridge().callAttr("setup", app.getFilesDir(), Store.INSTANCE.workDir(app), Store.INSTANCE.privateOut(app));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches tabs by clicking the bottom navigation item, as a user would.
        act.findViewById(nav).performClick();
        View v = act.getSupportFragmentManager().findFragmentByTag(tag).requireView();
        // The tab's form is built asynchronously; once Start is present its fields can be found.
        await(() -> find(v, s(R.string.start)) != null);
        return v;
    }

    /** Runs the job service as Jobs.start asked for it until the "file saved" dialog; returns the job's params. */
    private JSONObject runJob(String kind) throws Exception {
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // getNextStartedService removes the intent that peek only looked at.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(kind, i.getStringExtra("kind"));
        // Robolectric does not run started services itself, so the service is built from the
        // queued intent and given start id 1.
        Robolectric.buildService(CheckerService.class, i).create().startCommand(0, 1);
        await(() -> saved() != null);
        return new JSONObject(i.getStringExtra("params"));
    }

    /** Waits while the app's clock runs (the job service polls every 1.5 s, the tabs every second). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each check first idles the main looper for 50 ms, so the app's clock moves on. A 1.5 s
        // service poll thus needs about 30 checks.
        StandIns.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** Opens the saved result from the "file saved" dialog; returns the file the viewer gets. */
    private String open() throws Exception {
        find(saved().getWindow().getDecorView(), s(R.string.open)).performClick();
        // The viewer's URI and the newest Results entry's path must name the same file.
        String uri = started(Intent.ACTION_VIEW).getData().toString(), path = Results.INSTANCE.list(app).get(0).getString("path");
        // Only the part of the URI from "/Download/" on is compared, as the path's directory
        // prefix differs from the URI's.
        assertTrue(uri + " " + path, path.endsWith(uri.substring(uri.indexOf("/Download/"))));
        return path;
    }

    private Dialog saved() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only while it shows and carries the file_saved_title text, so other
        // dialogs are ignored.
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), s(R.string.file_saved_title)) != null ? d : null;
    }

    /** The next activity the app started for this action (earlier ones, like the permission request, skipped). */
    private Intent started(String action) throws InterruptedException {
        // A one-slot array lets the lambda hand its match out.
        Intent[] hit = {null};
        await(() -> {
            // Drains the started activities in order; those with other actions are consumed and
            // dropped, so a later call never sees them.
            for (Intent i; hit[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) hit[0] = i;
            return hit[0] != null;
        });
        return hit[0];
    }

    /** Picks an item of an exposed dropdown as a tap on its list does. */
    private static void pick(AutoCompleteTextView dd, String item, int pos) {
        // The false argument sets the text without filtering the dropdown's list.
        dd.setText(item, false);
        // Calls the item listener directly with pos as both position and id; the parent argument
        // is null, so the listener must not use it.
        dd.getOnItemClickListener().onItemClick(null, dd, pos, pos);
    }

    /** The view showing this text, or the field with this hint. */
    private static View find(View v, String text) {
        // A TextInputLayout whose hint matches yields its EditText, which is what type() needs.
        if (v instanceof TextInputLayout && text.contentEquals(((TextInputLayout) v).getHint())) return ((TextInputLayout) v).getEditText();
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // Depth-first over children in order; the first match found wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** The rows of sheet n of an xlsx, cells by column (A = 0), shared and inline strings read. */
    static List<String[]> rows(String path, int n) throws IOException {
        Map<String, String> z = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(path))) {
            // Every zip entry is read whole into a map from entry name to UTF-8 text.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) z.put(e.getName(), new String(zin.readAllBytes(), UTF_8));
        }
        List<String> ss = new ArrayList<>();
        // A workbook without a sharedStrings part leaves the list empty. Tags inside each si are
        // stripped, so rich-text runs join into one string.
        Matcher m = Pattern.compile("<si>(.*?)</si>").matcher(z.getOrDefault("xl/sharedStrings.xml", ""));
        while (m.find()) ss.add(m.group(1).replaceAll("<[^>]+>", ""));
        List<String[]> rows = new ArrayList<>();
        // The sheet is found by its part name, sheet{n}.xml; if no such part exists the matcher
        // gets null and the call throws.
        Matcher r = Pattern.compile("<row[^>]*>(.*?)</row>").matcher(z.get("xl/worksheets/sheet" + n + ".xml"));
        while (r.find()) {
            // 26 slots cover columns A to Z. The cell pattern matches only one-letter references,
            // so later columns are not read.
            String[] row = new String[26];
            Matcher c = Pattern.compile("<c r=\"([A-Z])\\d+\"([^>]*?)(/>|>(.*?)</c>)").matcher(r.group(1));
            while (c.find()) {
                // Self-closing cells stay null; otherwise tags are stripped, so both <v>7</v> and
                // <is><t>x</t></is> yield their text.
                String val = c.group(4) == null ? null : c.group(4).replaceAll("<[^>]+>", "");
                // A t="s" cell holds an index into the shared strings: <c r="B2"
                // t="s"><v>3</v></c> becomes the fourth entry.
                row[c.group(1).charAt(0) - 'A'] = val != null && c.group(2).contains("t=\"s\"") ? ss.get(Integer.parseInt(val)) : val;
            }
            rows.add(row);
        }
        return rows;
    }

    /** An xlsx as spreadsheet programs save it: sheets given as name, rows ("\n") of cells ("|"); digits as numbers. */
    static File workbook(File f, String... sheets) throws IOException {
        String ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
        String r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        StringBuilder names = new StringBuilder(), rels = new StringBuilder();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments come in name/content pairs, so i steps by 2. Two sheets get sheetId 1 and
            // 3, relationship ids r0 and r2, and parts s0.xml and s2.xml.
            for (int i = 0; i < sheets.length; i += 2) {
                names.append("<sheet name=\"" + sheets[i] + "\" sheetId=\"" + (i + 1) + "\" r:id=\"r" + i + "\"/>");
                rels.append("<Relationship Id=\"r" + i + "\" Type=\"" + r + "/worksheet\" Target=\"worksheets/s" + i + ".xml\"/>");
                put(z, "xl/worksheets/s" + i + ".xml", "<worksheet " + ns + "><sheetData>" + Arrays.stream(sheets[i + 1].split("\n"))
                        .map(row -> "<row>" + Arrays.stream(row.split("\\|", -1)).map(c -> c.isEmpty() ? "<c/>"
                                : c.matches("\\d+") ? "<c><v>" + c + "</v></c>" : "<c t=\"inlineStr\"><is><t>" + c + "</t></is></c>")
                                .collect(joining()) + "</row>").collect(joining()) + "</sheetData></worksheet>");
            }
            String pr = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
            // The content-types part declares only the workbook's type plus a default for .xml,
            // which covers the sheets and the other parts.
            put(z, "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/xl/workbook.xml\" "
                    + "ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/></Types>");
            // The package's root relationship points at xl/workbook.xml, where a reader starts.
            put(z, "_rels/.rels", pr + "<Relationship Id=\"r\" Type=\"" + r + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            put(z, "xl/_rels/workbook.xml.rels", pr + rels + "</Relationships>");
            // The workbook lists the sheets in argument order, each tied by r:id to its
            // relationship and thus to its part.
            put(z, "xl/workbook.xml", "<workbook " + ns + " xmlns:r=\"" + r + "\"><sheets>" + names + "</sheets></workbook>");
        }
        return f;
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        // Each putNextEntry also closes the entry written before it.
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(UTF_8));
    }
}
