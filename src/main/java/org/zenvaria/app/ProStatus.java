/*
 * Keeps one JSON object in memory, mirrored under the "pro" key of the "bf_notif" shared
 * preferences. load reads it back, and update replaces the memory copy first and then writes it
 * with apply, which saves in the background. setJ changes only the memory copy.
 */
package org.zenvaria.app;
import kotlin.Result;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;


import android.content.Context;

import org.json.JSONObject;

public final class ProStatus {
    public static final ProStatus INSTANCE = new ProStatus();

    /**
     * Volatile, so a replacement made on one thread is seen by readers on other threads.
     */
    private static volatile JSONObject proJson = new JSONObject();

    private ProStatus() {
    }

    public final JSONObject getJ() {
        return proJson;
    }

    public final void setJ(JSONObject set) {
        Intrinsics.checkNotNullParameter(set, "<set-?>");
        proJson = set;
    }

    public final void load(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Object r;
        try {
            r = new JSONObject(ctx.getSharedPreferences("bf_notif", 0).getString("pro", "{}"));
        } catch (Throwable t) {
            r = ResultKt.createFailure(t);
        }
        // A missing key parses "{}", and unparseable text becomes a Result.Failure that is swapped
        // for an empty object, so the cast below cannot fail.
        if (r instanceof Result.Failure) r = new JSONObject();
        proJson = (JSONObject) r;
    }

    public static final void update(Context ctx, JSONObject o) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(o, "o");
        proJson = o;
        ctx.getSharedPreferences("bf_notif", 0).edit().putString("pro", o.toString()).apply();
    }
}
