/*
 * Reads and writes a few device-local values in one private SharedPreferences file. These are a
 * JSON-array search history held newest first and capped at 50 entries, plus onboarding and
 * dark-mode booleans. Writes use apply(), so they reach disk asynchronously, while reads in the
 * same process see the new value at once.
 */
package org.zenvaria.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Device-local settings: the recent-search history, the dark-mode and onboarding flags. */
public final class LocalStore {
  public static final LocalStore INSTANCE = new LocalStore();

  private LocalStore() {}

  private static SharedPreferences prefs(Context ctx) {
    // Every key in this class shares the "bf_local" file.
    return ctx.getSharedPreferences("bf_local", Context.MODE_PRIVATE);
  }

  /**
   * Throws JSONException if the stored text is not a JSON array. When the key is absent, the "[]"
   * default gives an empty array.
   */
  public static final JSONArray history(Context ctx) throws JSONException {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return new JSONArray(prefs(ctx).getString("history", "[]"));
  }

  /** Prepend [kind]/[q], keep the newest 50. */
  public static final void addHistory(Context ctx, String kind, String q) {
    try {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(kind, "kind");
      Intrinsics.checkNotNullParameter(q, "q");
      JSONArray old = new JSONArray(prefs(ctx).getString("history", "[]"));
      JSONArray n =
          new JSONArray()
              .put(
                  new JSONObject()
                      .put("kind", kind)
                      .put("q", q)
                      .put("t", System.currentTimeMillis()));
      // The new entry goes first, followed by at most 49 old ones, so the list never exceeds 50.
      // With 60 old entries, indices 0–48 are kept and the oldest 11 are dropped.
      int limit = java.lang.Math.min(old.length(), 49);
      for (int i = 0; i < limit; i++) {
        n.put(old.get(i));
      }
      prefs(ctx).edit().putString("history", n.toString()).apply();
    } catch (Throwable t) {
      // Errors such as a JSONException from corrupt history propagate with their original type,
      // although the method declares none.
      throw sneakyThrow(t);
    }
  }

  public static final void clearHistory(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    // Once the key is removed, history() falls back to the "[]" default.
    prefs(ctx).edit().remove("history").apply();
  }

  public static final boolean onboardingDone(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return prefs(ctx).getBoolean("onboarded", false);
  }

  public static final void setOnboarded(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    prefs(ctx).edit().putBoolean("onboarded", true).apply();
  }

  public static final boolean dark(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return prefs(ctx).getBoolean("dark", false);
  }

  public static final void setDark(Context ctx, boolean on) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    prefs(ctx).edit().putBoolean("dark", on).apply();
  }

  /** Rethrows [thrown] unchanged without declaring it, so JSON errors keep their type. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
