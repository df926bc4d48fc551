/*
 * Pins InvoiceRules' input checks: ISBN cleaning with check digits, quantity parsing, attachment
 * name checks, and the invoice file name built from an invoice's JSON.
 */
package org.zenvaria.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoiceRulesTest {
    private final InvoiceRules r = InvoiceRules.INSTANCE;

    @Test
    public void cleanIsbnNormalisesAndChecksDigits() {
        // Separators and spaces go; ISBN-10 weights 10 down to 1 give
        // 0*10+3*9+0*8+6*7+4*6+0*5+6*4+1*3+5*2+2*1 = 132, a multiple of 11.
        assertEquals("0306406152", r.cleanIsbn(" 0-306-40615-2 "));
        // A lowercase x check digit, worth 10, comes back upper-case.
        assertEquals("080442957X", r.cleanIsbn("0-8044-2957-x"));
        assertEquals("9780306406157", r.cleanIsbn("978 0 306 40615 7"));
        assertEquals("9791034304530", r.cleanIsbn("979-1-034-30453-0"));
        assertNull(r.cleanIsbn("0306406153"));
        // ISBN-13 weights alternating 1 and 3 sum to 100 for the digits ending 157 and to 101 for
        // those ending 158, so only the first passes.
        assertNull(r.cleanIsbn("9780306406158"));
        // Same weighted sum as the valid 978 number, 100, but a 977 prefix, so this one is refused
        // on its prefix.
        assertNull(r.cleanIsbn("9770306406158"));
        assertNull(r.cleanIsbn("X306406152"));
    }

    @Test
    public void qtyFileOkAndNames() throws Exception {
        // Trimmed whole numbers from 1 to 1,000,000 inclusive are accepted; zero and fractions
        // give null.
        assertEquals(Integer.valueOf(1), r.qty(" 1 "));
        assertEquals(Integer.valueOf(1000000), r.qty("1000000"));
        assertNull(r.qty("1000001"));
        assertNull(r.qty("0"));
        assertNull(r.qty("2.5"));
        assertTrue(r.fileOk("Scan.JPEG"));
        // Only the last extension counts, and a bare "pdf" with no dot has no extension.
        assertFalse(r.fileOk("report.pdf.exe"));
        assertFalse(r.fileOk("pdf"));
        assertEquals("docx", r.invoiceExt(new JSONObject().put("invoice_ext", " DOCX ")));
        // The stored extension is trimmed and lower-cased; one outside the accepted set falls back
        // to "pdf".
        assertEquals("pdf", r.invoiceExt(new JSONObject().put("invoice_ext", "exe")));
        assertEquals("Invoice_9780306406157_42.png", r.invoiceFileName(
                new JSONObject().put("id", 42).put("isbn", "978-0-306-40615-7").put("invoice_ext", "png")));
        // A non-numeric id becomes 0, and an ISBN with no letters or digits drops its part of the
        // name entirely.
        assertEquals("Invoice_0.pdf", r.invoiceFileName(new JSONObject().put("id", "x").put("isbn", "--/")));
        // The ISBN part is cut to its first 20 characters, A through T.
        assertEquals("Invoice_ABCDEFGHIJKLMNOPQRST_7.pdf",
                r.invoiceFileName(new JSONObject().put("id", 7).put("isbn", "ABCDEFGHIJKLMNOPQRSTUVWXYZ")));
    }
}
