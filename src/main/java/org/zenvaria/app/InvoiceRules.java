/*
 * Groups stateless checks used around invoices: ISBN normalisation with check-digit validation,
 * extension whitelists for uploads and invoices, a download filename built from a JSON item, and
 * quantity parsing. Invalid values yield null or the "pdf" fallback instead of throwing. Null
 * arguments are rejected by the Intrinsics checks.
 */
package org.zenvaria.app;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;


import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Validation and naming rules for ISBNs, invoice files and quantities. */
public final class InvoiceRules {
  public static final InvoiceRules INSTANCE = new InvoiceRules();

  /**
   * Upload whitelist read by fileOk. INVOICE_EXT, used by invoiceExt, is wider and also admits
   * gif, heic/heif and office documents.
   */
  private static final Set<String> FILE_EXT =
      SetsKt.setOf(new String[] {"pdf", "png", "jpg", "jpeg", "webp"});
  private static final String[] FILE_MIME = new String[] {"application/pdf", "image/png", "image/jpeg", "image/webp"};
  private static final Set<String> INVOICE_EXT =
      SetsKt.setOf(new String[] {"pdf", "jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "doc", "docx", "xls", "xlsx"});

  /** Maximum file size: 10 MiB. */
  public static final long MAX_FILE = 10_485_760L;

  private InvoiceRules() {}

  /**
   * Sanitise an ISBN string: strip whitespace and hyphens, uppercase, then validate
   * and return only if the check digit is correct. Returns null if invalid.
   */
  public final String cleanIsbn(String raw) {
    Intrinsics.checkNotNullParameter(raw, "raw");
    Pattern ws = Pattern.compile("[\\s-]");
    Intrinsics.checkNotNullExpressionValue(ws, "compile(...)");
    // Removes every whitespace character and hyphen, so "0-306-40615-2" becomes "0306406152".
    String s = ws.matcher(raw).replaceAll("");
    Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
    // Uppercasing lets a lowercase x check digit match the ISBN-10 pattern.
    s = s.toUpperCase(Locale.ROOT);
    Intrinsics.checkNotNullExpressionValue(s, "toUpperCase(...)");

    // ISBN-10
    Pattern isbn10 = Pattern.compile("\\d{9}[\\dX]");
    Intrinsics.checkNotNullExpressionValue(isbn10, "compile(...)");
    // Weights run 10 down to 1. For "0306406152" the sum is 0+27+0+42+24+0+24+3+10+2 = 132, and
    // 132 % 11 == 0, so the string is returned.
    if (isbn10.matcher(s).matches()) {
      ArrayList<Integer> terms = new ArrayList<>(s.length());
      int index = 0;
      for (int i = 0; i < s.length(); i++) {
        int dv;
        char ch = s.charAt(i);
        int w = 10 - index;
        index++;
        // 88 is 'X', scored as 10. The pattern admits it only in the last position. Otherwise ch -
        // 48 turns a digit character into its value.
        if (ch == 88) {
          dv = 10;
        } else {
          dv = ch - 48;
        }
        terms.add(Integer.valueOf(dv * w));
      }
      return (CollectionsKt.sumOfInt(terms) % 11 == 0) ? s : null;
    }

    // ISBN-13 (978/979 prefix)
    Pattern isbn13 = Pattern.compile("\\d{13}");
    Intrinsics.checkNotNullExpressionValue(isbn13, "compile(...)");
    // Weights alternate 1,3,1,3… from the first digit. For "9780306406157" the sum is 100, and 100
    // % 10 == 0, so the string is valid.
    if (isbn13.matcher(s).matches()
        && (StringsKt.startsWith(s, "978", false) || StringsKt.startsWith(s, "979", false))) {
      ArrayList<Integer> terms = new ArrayList<>(s.length());
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        int w = (i % 2 == 0) ? 1 : 3;
        terms.add(Integer.valueOf((ch - 48) * w));
      }
      return (CollectionsKt.sumOfInt(terms) % 10 == 0) ? s : null;
    }

    // Reached for any other length, for an X outside the last place, or for 13 digits without a
    // 978/979 prefix.
    return null;
  }

  /** The invoice's file extension if it is an allowed one, else "pdf". */
  public final String invoiceExt(JSONObject o) {
    Intrinsics.checkNotNullParameter(o, "o");
    String raw = o.optString("invoice_ext");
    Intrinsics.checkNotNullExpressionValue(raw, "optString(...)");
    // A missing key gives "" from optString, which is not in the set, so "pdf" is used. " PDF " is
    // trimmed and lowercased to "pdf".
    String lower = StringsKt.trim((CharSequence) raw).toString().toLowerCase(Locale.ROOT);
    Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
    String resolved = INVOICE_EXT.contains(lower) ? lower : null;
    if (resolved == null) {
      resolved = "pdf";
    }
    return resolved;
  }

  /* Returns a clean download filename for an invoice item. */
  public final String invoiceFileName(JSONObject o) {
    Intrinsics.checkNotNullParameter(o, "o");
    int id = o.optInt("id");
    String rawIsbn = o.optString("isbn");
    Intrinsics.checkNotNullExpressionValue(rawIsbn, "optString(...)");
    Pattern nonAlnum = Pattern.compile("[^0-9A-Za-z]");
    Intrinsics.checkNotNullExpressionValue(nonAlnum, "compile(...)");
    String sanitised = nonAlnum.matcher(rawIsbn).replaceAll("");
    Intrinsics.checkNotNullExpressionValue(sanitised, "replaceAll(...)");
    // Keeps at most 20 characters after non-alphanumerics are removed.
    String isbn = StringsKt.take(sanitised, 20);
    String ext = invoiceExt(o);
    // With id 7, an isbn of "978-3-16" and no extension, the result is "Invoice_978316_7.pdf". An
    // empty isbn gives "Invoice_7.pdf". A missing id reads as 0.
    if (isbn.length() == 0) {
      return "Invoice_" + id + "." + ext;
    }
    return "Invoice_" + isbn + "_" + id + "." + ext;
  }

  /** True if the file name's extension is one of the allowed upload types. */
  public static final boolean fileOk(String name) {
    Intrinsics.checkNotNullParameter(name, "name");
    Set<String> set = FILE_EXT;
    // The text after the last dot, or "" when there is none; "" is not in FILE_EXT, so the result
    // is false. "scan.PDF" gives "pdf", which is accepted.
    String p = StringsKt.substringAfterLast(name, '.', "");
    Locale locale = Locale.ROOT;
    Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
    String ext = p.toLowerCase(locale);
    Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
    return set.contains(ext);
  }

  /** Parses a quantity; null unless it is an integer from 1 to 1 000 000 (inclusive). */
  public final Integer qty(String raw) {
    Intrinsics.checkNotNullParameter(raw, "raw");
    Integer n = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) raw).toString());
    if (n != null) {
      int v = n.intValue();
      // The exclusive bound 1000001 admits 1000000. Non-numeric text, or text outside int range,
      // makes toIntOrNull return null.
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
