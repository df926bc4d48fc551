package org.zenvaria.app;

import android.content.Context;

/** Picks Hindi or English text according to the UI language. */
public final class Lang {
  public static final Lang INSTANCE = new Lang();

  private Lang() {}

  /** True when the app UI is set to Hindi. */
  public final boolean hi(Context ctx) {
    c2.d_2.e("ctx", ctx);
    // Only the first configured locale is checked. Configuration.getLocales() exists from API 24.
    return c2.d_2.a(ctx.getResources().getConfiguration().getLocales().get(0).getLanguage(), "hi");
  }

  /** Hi only when UI is Hindi and the hi text is non-blank; else the EN (or ""). */
  public final String pick(Context ctx, String en, String hi) {
    c2.d_2.e("ctx", ctx);
    // The literal text "null" counts as missing, as do null and blank values.
    if (hi(ctx) && hi != null && !j2.n.c(hi) && !c2.d_2.a(hi, "null")) return hi;
    return en != null ? en : "";
  }

  /**
   * The backend failure detail; the {@code detail_hi} text when the UI is Hindi and it is
   * present, else the EN detail.
   */
  public final String detail(Context ctx, Api.Resp r) {
    c2.d_2.e("ctx", ctx);
    c2.d_2.e("r", r);
    String hiV = r.json().optString("detail_hi", "");
    if (hi(ctx)) {
      c2.d_2.b(hiV);
      // A JSON null can come back from optString as the text "null", so it is treated as absent.
      if (hiV.length() > 0 && !hiV.equals("null")) return hiV;
    }
    String d = r.detail();
    c2.d_2.d("detail(...)", d);
    return d;
  }
}
