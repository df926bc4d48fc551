package org.zenvaria.app;

import R1.ResultFailure;

import android.content.Context;

import org.json.JSONObject;

public final class ProStatus {
    public static final ProStatus INSTANCE = new ProStatus();

    /**
     * volatile so a value replaced by load, update or setJ is seen by other threads; getJ hands
     * out this same object.
     */
    private static volatile JSONObject proJson = new JSONObject();

    private ProStatus() {
    }

    public final JSONObject getJ() {
        return proJson;
    }

    public final void setJ(JSONObject set) {
        c2.Intrinsics.e("<set-?>", set);
        proJson = set;
    }

    public final void load(Context ctx) {
        c2.Intrinsics.e("ctx", ctx);
        Object r;
        try {
            r = new JSONObject(ctx.getSharedPreferences("bf_notif", 0).getString("pro", "{}"));
        } catch (Throwable t) {
            r = S0.ResultHelper.a(t);
        }
        // A missing key parses "{}"; stored JSON that fails to parse falls back to an empty
        // object.
        if (r instanceof ResultFailure) r = new JSONObject();
        proJson = (JSONObject) r;
    }

    public final void update(Context ctx, JSONObject o) {
        c2.Intrinsics.e("ctx", ctx);
        c2.Intrinsics.e("o", o);
        // Memory changes at once; apply writes the preferences asynchronously.
        proJson = o;
        ctx.getSharedPreferences("bf_notif", 0).edit().putString("pro", o.toString()).apply();
    }
}
