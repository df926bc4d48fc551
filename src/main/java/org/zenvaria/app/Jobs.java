package org.zenvaria.app;
import androidx.core.content.ContextCompat;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;


import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts and controls long-running jobs in {@link CheckerService} and reads their state from
 * the Python bridge.
 */
public final class Jobs {
  public static final Jobs INSTANCE = new Jobs();

  /**
   * English names keyed by job kind. label() uses localized resources instead, and this map has no
   * fallback for unknown kinds.
   */
  private static final Map<String, String> names =
      MapsKt.mapOf(
          new Pair("pdf", "Book Data PDF Download"),
          new Pair("books", "Book Finder"),
          new Pair("price", "Price Updater"),
          new Pair("download", "Bulk Download"));

  private Jobs() {}

  /** User-facing name for a job kind; unknown kinds fall back to the PDF tab's name. */
  public static final String label(Context ctx, String k) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(k, "k");
    int labelId;
    // An unknown or empty kind gets the PDF tab's label.
    switch (k) {
      case "books":
        labelId = R.string.tab_books;
        break;
      case "price":
        labelId = R.string.tab_price;
        break;
      case "download":
        labelId = R.string.bulk_title;
        break;
      default:
        labelId = R.string.tab_pdf;
        break;
    }
    String s = ctx.getString(labelId);
    Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
    return s;
  }

  /** True when the bridge reports a running job; false if it cannot be asked. */
  public static final boolean running() {
    try {
      // Any exception from the bridge reads as "not running", which lets busyMessage allow a new
      // start.
      return Py.INSTANCE.bridge().callAttr("is_running").toBoolean();
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Kind of the running job, or "" when it cannot be read. */
  public static final String kind() {
    try {
      String v = Py.INSTANCE.bridge().callAttr("kind").toString();
      Intrinsics.checkNotNull(v);
      return v;
    } catch (Exception ignored) {
      // An empty kind makes label() fall back to the PDF tab name in the busy message.
      return "";
    }
  }

  /**
   * Start [kind] with [params] in the job service, as a foreground service on API 26+.
   * Always returns null.
   */
  public static final String start(Context ctx, String kind, JSONObject params) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(kind, "kind");
    Intrinsics.checkNotNullParameter(params, "params");
    Intent intent =
        new Intent(ctx, CheckerService.class)
            .setAction("start")
            .putExtra("kind", kind)
            .putExtra("params", params.toString());
    Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
    // From API 26 a plain startService from the background can throw IllegalStateException, hence
    // the separate path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(ctx, intent);
    } else {
      ctx.startService(intent);
    }
    return null;
  }

  /** Sends [action] to the job service with an explicit Intent. */
  public static final void send(Context ctx, String action) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(action, "action");
    // Unlike start(), this uses startService on every API level.
    ctx.startService(new Intent(ctx, CheckerService.class).setAction(action));
  }

  /**
   * null if [newKind] may start, else a localized refusal: global maintenance, or another
   * job running. PDF and book jobs may start while a bulk download runs.
   */
  public static final String busyMessage(Context ctx, String newKind) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(newKind, "newKind");
    RemoteConfig cfg = RemoteConfig.INSTANCE;
    // Maintenance is checked first, so it refuses new jobs even when nothing is running.
    if (cfg.maintenance()) return cfg.maintenanceMsg(ctx);
    if (!running()) return null;
    String k = kind();
    List<String> besideDownload =
        CollectionsKt.listOf(new String[] {"pdf", "books"});
    // Only a running bulk download lets PDF or book jobs start. Any other running kind refuses
    // every new job.
    if (besideDownload.contains(newKind) && Intrinsics.areEqual(k, "download")) {
      return null;
    }
    return ctx.getString(R.string.job_busy, label(ctx, k));
  }

  public final Map<String, String> getNames() {
    return names;
  }
}
