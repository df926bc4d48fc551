package org.zenvaria.app;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.text.StringsKt;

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
      kotlin.collections.MapsKt.mapOf(
          new kotlin.Pair("books", R.string.help_books),
          new kotlin.Pair("pdf", R.string.help_pdf),
          new kotlin.Pair("price", R.string.help_price),
          new kotlin.Pair("pro", R.string.help_pro),
          new kotlin.Pair("invoice", R.string.help_invoice));

  private HelpButton() {}

  /** Builds the "?" circle into [right] (a header row's right side) at index 0. */
  public static final void add(Fragment f, LinearLayout right, String tab) {
    Intrinsics.checkNotNullParameter(f, "f");
    Intrinsics.checkNotNullParameter(right, "right");
    Intrinsics.checkNotNullParameter(tab, "tab");
    Context a = f.requireContext();
    Intrinsics.checkNotNullExpressionValue(a, "requireContext(...)");
    Ui ui = new Ui(a);

    TextView t = new TextView(a);
    t.setText("?");
    t.setTextSize(18f);
    // -1 is 0xFFFFFFFF, opaque white.
    t.setTextColor(-1);
    t.setTypeface(Brand.INSTANCE.semi(a));
    // 17 is Gravity.CENTER, horizontal 1 combined with vertical 16.
    t.setGravity(17);
    t.setContentDescription(a.getString(R.string.help));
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
    Intrinsics.checkNotNullParameter(f, "$f");
    Intrinsics.checkNotNullParameter(tab, "$tab");
    INSTANCE.show(f, tab);
  }

  public final void show(Fragment f, String tab) {
    Intrinsics.checkNotNullParameter(f, "f");
    Intrinsics.checkNotNullParameter(tab, "tab");
    Context a = f.requireActivity();
    Intrinsics.checkNotNullExpressionValue(a, "requireActivity(...)");
    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
    // Title and topic message; unknown tabs show the PDF help.
    b.setTitle(a.getString(R.string.help));
    Integer res = TOPICS.get(tab);
    b.setMessage(a.getString(res != null ? res.intValue() : R.string.help_pdf));
    b.setPositiveButton(a.getString(R.string.contact_support), new DialogClickListener(0, a));
    b.setNegativeButton(a.getString(R.string.close), null);
    // An empty result means there is no usable link, so the dialog keeps only its two buttons.
    String tg = telegram();
    if (tg.length() > 0) {
      // Neutral button opening the Telegram link.
      String s = a.getString(R.string.telegram);
      DialogActionListener listener = new DialogActionListener(a, 0, tg);
      b.setNeutralButton(s, listener);
    }
    b.show();
  }

  /** The configured Telegram link if it is a t.me link, else "". */
  public static final String telegram() {
    // Only the cached config is read. A missing key yields the empty default.
    JSONObject cfg = RemoteConfig.INSTANCE.getCached();
    String s = cfg.optString("telegram_url", "");
    Intrinsics.checkNotNull(s);
    if (StringsKt.startsWith(s, "https://t.me/", false)) {
      return s;
    }
    return "";
  }

  /** The contact-support button inside the help dialog → the Pro tickets page. */
  public static void onTicketsClick(FragmentActivity a, DialogInterface d, int w) {
    Intrinsics.checkNotNullParameter(a, "$a");
    // The dialog and button index are ignored. The tickets page opens regardless of which button
    // was pressed.
    Billing.INSTANCE.open(a, "tickets");
  }

  /** The Telegram button → opens the configured link. */
  public static void onTelegramClick(FragmentActivity a, String tg, DialogInterface d, int w) {
    Intrinsics.checkNotNullParameter(a, "$a");
    Intrinsics.checkNotNullParameter(tg, "$tg");
    // Any failure to open the link, such as no app handling the VIEW intent, is caught and
    // ignored rather than propagated.
    try {
      a.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(tg)));
    } catch (Throwable e) {
      // ignored
    }
  }
}
