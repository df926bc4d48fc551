package org.zenvaria.app;

import S0.H;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Per-tab "?" button. Shows a topic-specific help note with a "Contact support" action
 * (Pro tickets) and a Telegram link when one is configured.
 */
public final class HelpButton {
  public static final HelpButton INSTANCE = new HelpButton();

  /**
   * Maps a tab key to its help text. Keys not listed here fall back to the PDF help in show.
   */
  private static final Map<String, Integer> TOPICS =
      S1.t_2.b(
          new R1.c_2("books", AppResources.string.help_books),
          new R1.c_2("pdf", AppResources.string.help_pdf),
          new R1.c_2("price", AppResources.string.help_price),
          new R1.c_2("pro", AppResources.string.help_pro),
          new R1.c_2("invoice", AppResources.string.help_invoice));

  private HelpButton() {}

  /** Builds the "?" circle into [right] (a header row's right side) at index 0. */
  public final void add(Fragment f, LinearLayout right, String tab) {
    c2.d_2.e("f", f);
    c2.d_2.e("right", right);
    c2.d_2.e("tab", tab);
    Context a = f.requireContext();
    c2.d_2.d("requireContext(...)", a);
    Ui ui = new Ui(a);

    TextView t = new TextView(a);
    t.setText("?");
    t.setTextSize(18f);
    // -1 is 0xFFFFFFFF, opaque white.
    t.setTextColor(-1);
    t.setTypeface(Brand.INSTANCE.semi(a));
    // 17 is Gravity.CENTER, horizontal 1 combined with vertical 16.
    t.setGravity(17);
    t.setContentDescription(a.getString(AppResources.string.help));
    GradientDrawable circle = new GradientDrawable();
    // Shape 1 is GradientDrawable.OVAL, so the fixed 36dp square box draws as a circle.
    circle.setShape(1);
    // White at alpha 0x33, about 20% opacity.
    circle.setColor(0x33FFFFFF);
    t.setBackground(circle);
    android.widget.LinearLayout.LayoutParams lp =
        new android.widget.LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
    lp.setMarginEnd(ui.dp(8));
    t.setLayoutParams(lp);
    t.setOnClickListener(new ClickHandler(f, 3, tab));
    // Index 0 places the button before any views already in the row.
    right.addView(t, 0);
  }

  /** Click on the "?" button: opens the help dialog for [tab]. */
  public static void onHelpClick(Fragment f, String tab, View v) {
    c2.d_2.e("$f", f);
    c2.d_2.e("$tab", tab);
    INSTANCE.show(f, tab);
  }

  public final void show(Fragment f, String tab) {
    c2.d_2.e("f", f);
    c2.d_2.e("tab", tab);
    Context a = f.requireActivity();
    c2.d_2.d("requireActivity(...)", a);
    p1.b_2 b = new p1.b_2(a);
    f.f_2 params = (f.f_2) b.b;
    // Title and topic message; unknown tabs show the PDF help.
    params.d = a.getString(AppResources.string.help);
    Integer res = TOPICS.get(tab);
    params.f = a.getString(res != null ? res.intValue() : AppResources.string.help_pdf);
    b.e(a.getString(AppResources.string.contact_support), new DialogClickListener(0, a));
    b.c(a.getString(AppResources.string.close), null);
    // An empty result means there is no usable link, so the dialog keeps only its two buttons.
    String tg = telegram();
    if (tg.length() > 0) {
      // Neutral button opening the Telegram link.
      String s = a.getString(AppResources.string.telegram);
      DialogActionListener listener = new DialogActionListener(a, 0, tg);
      params.k = s;
      params.l = listener;
    }
    b.b();
  }

  /** The configured Telegram link if it is a t.me link, else "". */
  public final String telegram() {
    // Only the cached config is read. A missing key yields the empty default.
    JSONObject cfg = RemoteConfig.INSTANCE.getCached();
    String s = cfg.optString("telegram_url", "");
    c2.d_2.b(s);
    if (j2.n.f(s, "https://t.me/")) {
      return s;
    }
    return "";
  }

  /** The contact-support button inside the help dialog → the Pro tickets page. */
  public static void onTicketsClick(FragmentActivity a, DialogInterface d, int w) {
    c2.d_2.e("$a", a);
    // The dialog and button index are ignored. The tickets page opens regardless of which button
    // was pressed.
    Billing.INSTANCE.open(a, "tickets");
  }

  /** The Telegram button → opens the configured link. */
  public static void onTelegramClick(FragmentActivity a, String tg, DialogInterface d, int w) {
    c2.d_2.e("$a", a);
    c2.d_2.e("$tg", tg);
    // Any failure to open the link, such as no app handling the VIEW intent, is caught and handed
    // to H.a rather than propagated.
    try {
      a.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(tg)));
    } catch (Throwable e) {
      H.a(e);
    }
  }
}
