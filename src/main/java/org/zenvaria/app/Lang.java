package org.zenvaria.app;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

/** Picks Hindi or English text according to the UI language. */
public final class Lang {
  public static final Lang INSTANCE = new Lang();

  private Lang() {}

  /** True when the app UI is set to Hindi. */
  public static final boolean hi(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    // Only the first configured locale is checked. Configuration.getLocales() exists from API 24.
    return Intrinsics.areEqual(ctx.getResources().getConfiguration().getLocales().get(0).getLanguage(), "hi");
  }

  /** Hi only when UI is Hindi and the hi text is non-blank; else the EN (or ""). */
  public static final String pick(Context ctx, String en, String hi) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    // The literal text "null" counts as missing, as do null and blank values.
    if (hi(ctx) && hi != null && !StringsKt.isBlank(hi) && !Intrinsics.areEqual(hi, "null")) return hi;
    return en != null ? en : "";
  }

  /**
   * The backend failure detail; the {@code detail_hi} text when the UI is Hindi and it is
   * present, else the EN detail.
   */
  public static final String detail(Context ctx, Api.Resp r) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(r, "r");
    String hiV = r.json().optString("detail_hi", "");
    if (hi(ctx)) {
      Intrinsics.checkNotNull(hiV);
      // A JSON null can come back from optString as the text "null", so it is treated as absent.
      if (hiV.length() > 0 && !hiV.equals("null")) return hiV;
    }
    String d = r.detail();
    Intrinsics.checkNotNullExpressionValue(d, "detail(...)");
    return d;
  }
}
