package org.zenvaria.app;

import S0.O_2;
import j2.m_2;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Validation and naming rules for ISBNs, invoice files and quantities. */
public final class InvoiceRules {
  public static final InvoiceRules INSTANCE = new InvoiceRules();

  /**
   * These extensions are allowed for uploads. INVOICE_EXT below is the wider set accepted for
   * invoice downloads.
   */
  private static final Set<String> FILE_EXT =
      O_2.b(new String[] {"pdf", "png", "jpg", "jpeg", "webp"});
  private static final String[] FILE_MIME = new String[] {"application/pdf", "image/png", "image/jpeg", "image/webp"};
  private static final Set<String> INVOICE_EXT =
      O_2.b(new String[] {"pdf", "jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "doc", "docx", "xls", "xlsx"});

  /** Maximum file size: 10 MiB. */
  public static final long MAX_FILE = 10_485_760L;

  private InvoiceRules() {}

  /**
   * Sanitise an ISBN string: strip whitespace and hyphens, uppercase, then validate
   * and return only if the check digit is correct. Returns null if invalid.
   */
  public final String cleanIsbn(String raw) {
    c2.d_2.e("raw", raw);
    // Removes whitespace and hyphens, so "978-0-306-40615-7" becomes "9780306406157".
    Pattern ws = Pattern.compile("[\\s-]");
    c2.d_2.d("compile(...)", ws);
    String s = ws.matcher(raw).replaceAll("");
    c2.d_2.d("replaceAll(...)", s);
    s = s.toUpperCase(Locale.ROOT);
    c2.d_2.d("toUpperCase(...)", s);

    // ISBN-10
    Pattern isbn10 = Pattern.compile("\\d{9}[\\dX]");
    c2.d_2.d("compile(...)", isbn10);
    // X may appear only as the last character, standing for the value 10.
    if (isbn10.matcher(s).matches()) {
      ArrayList<Integer> terms = new ArrayList<>(s.length());
      int index = 0;
      for (int i = 0; i < s.length(); i++) {
        int dv;
        char ch = s.charAt(i);
        // Weights run from 10 down to 1. For 0306406152 the terms are 0,27,0,42,24,0,24,3,10,2.
        int w = 10 - index;
        index++;
        // 88 is the character 'X'.
        if (ch == 88) {
          dv = 10;
        } else {
          // 48 is the character '0', so this yields the digit value.
          dv = ch - 48;
        }
        terms.add(Integer.valueOf(dv * w));
      }
      return (S1.i_2.h(terms) % 11 == 0) ? s : null;
    }

    // ISBN-13 (978/979 prefix)
    Pattern isbn13 = Pattern.compile("\\d{13}");
    c2.d_2.d("compile(...)", isbn13);
    if (isbn13.matcher(s).matches()
        && (j2.n.f(s, "978") || j2.n.f(s, "979"))) {
      ArrayList<Integer> terms = new ArrayList<>(s.length());
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        // Weights alternate 1,3 starting at the first digit. For 9780306406157 the terms are
        // 9,21,8,0,3,0,6,12,0,18,1,15,7.
        int w = (i % 2 == 0) ? 1 : 3;
        terms.add(Integer.valueOf((ch - 48) * w));
      }
      return (S1.i_2.h(terms) % 10 == 0) ? s : null;
    }

    // Every other length or character set gives null, as do 13-digit strings without the prefix.
    return null;
  }

  /** The invoice's file extension if it is an allowed one, else "pdf". */
  public final String invoiceExt(JSONObject o) {
    c2.d_2.e("o", o);
    String raw = o.optString("invoice_ext");
    c2.d_2.d("optString(...)", raw);
    String lower = j2.f_2.s(raw).toString().toLowerCase(Locale.ROOT);
    c2.d_2.d("toLowerCase(...)", lower);
    // An unknown, empty or missing extension becomes "pdf".
    String resolved = INVOICE_EXT.contains(lower) ? lower : null;
    if (resolved == null) {
      resolved = "pdf";
    }
    return resolved;
  }

  /* Returns a clean download filename for an invoice item. */
  public final String invoiceFileName(JSONObject o) {
    c2.d_2.e("o", o);
    // optInt gives 0 when the id is missing or not numeric.
    int id = o.optInt("id");
    String rawIsbn = o.optString("isbn");
    c2.d_2.d("optString(...)", rawIsbn);
    Pattern nonAlnum = Pattern.compile("[^0-9A-Za-z]");
    c2.d_2.d("compile(...)", nonAlnum);
    // Keeps only ASCII letters and digits, so "978-0-306" becomes "9780306".
    String sanitised = nonAlnum.matcher(rawIsbn).replaceAll("");
    c2.d_2.d("replaceAll(...)", sanitised);
    String isbn = j2.f_2.r(20, sanitised);
    String ext = invoiceExt(o);
    // Without a usable ISBN the name is, for example, Invoice_42.pdf. Otherwise it is
    // Invoice_9780306406157_42.pdf.
    if (isbn.length() == 0) {
      return "Invoice_" + id + "." + ext;
    }
    return "Invoice_" + isbn + "_" + id + "." + ext;
  }

  /** True if the file name's extension is one of the allowed upload types. */
  public final boolean fileOk(String name) {
    c2.d_2.e("name", name);
    Set<String> set = FILE_EXT;
    String p = j2.f_2.p(name, "");
    Locale locale = Locale.ROOT;
    c2.d_2.d("ROOT", locale);
    // Lowercasing with ROOT keeps matching independent of the device locale, such as Turkish
    // dotted I.
    String ext = p.toLowerCase(locale);
    c2.d_2.d("toLowerCase(...)", ext);
    return set.contains(ext);
  }

  /** Parses a quantity; null unless it is an integer from 1 to 1 000 000 (inclusive). */
  public final Integer qty(String raw) {
    c2.d_2.e("raw", raw);
    Integer n = m_2.a(j2.f_2.s(raw).toString());
    if (n != null) {
      int v = n.intValue();
      // The upper bound < 1000001 means 1,000,000 is included. Zero and negative values give null.
      if (1 <= v && v < 1000001) {
        return n;
      }
    }
    return null;
  }

  public final Set<String> getFILE_EXT() {
    return FILE_EXT;
  }

  public final String[] getFILE_MIME() {
    return FILE_MIME;
  }

  public final Set<String> getINVOICE_EXT() {
    return INVOICE_EXT;
  }
}
