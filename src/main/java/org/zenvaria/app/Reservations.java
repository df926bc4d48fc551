/*
 * Keeps at most one pending entry per kind string in the bf_resv preferences, recording an id, a
 * granted value and the current time. put overwrites any earlier entry of the same kind. take
 * reads and removes the entry in one call, so each stored entry is returned at most once.
 */
package org.zenvaria.app;
import kotlin.Result;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;


import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class Reservations {
    public static final Reservations INSTANCE = new Reservations();

    private Reservations() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("bf_resv", 0);
    }

    public static final void put(Context context, String kind, int id, int granted) {
        try {
            Intrinsics.checkNotNullParameter(context, "ctx");
            Intrinsics.checkNotNullParameter(kind, "kind");
            // The stored JSON has keys id, granted and t. JSONObject.put declares JSONException,
            // which is rethrown unchecked below.
            preferences(context).edit().putString(kind, new JSONObject().put("id", id).put("granted", granted).put("t", System.currentTimeMillis()).toString()).apply();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static final JSONObject take(Context context, String kind) {
        Object parsed;
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(kind, "kind");
        String string2 = preferences(context).getString(kind, null);
        if (string2 == null) {
            return null;
        }
        // The entry is removed before parsing, so a corrupt entry is also discarded instead of
        // failing on every later call.
        preferences(context).edit().remove(kind).apply();
        try {
            parsed = new JSONObject(string2);
        } catch (Throwable th) {
            parsed = ResultKt.createFailure(th);
        }
        // A failed parse yields a failure result, reported as null
        return (JSONObject) (!(parsed instanceof Result.Failure) ? parsed : null);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
