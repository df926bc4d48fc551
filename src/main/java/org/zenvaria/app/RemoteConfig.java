/*
 * Holds the app's remote JSON config in memory and answers branding, feature and maintenance
 * queries from it. refresh asks the Api for a new copy and saves a good answer to memory and to
 * the bf_remote preferences. On a bad answer it rereads the saved copy, which load also restores.
 * Every reader uses cached, which starts empty, so until load or refresh runs they return their
 * defaults.
 */
package org.zenvaria.app;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONObject;

public final class RemoteConfig {
    public static final RemoteConfig INSTANCE = new RemoteConfig();
    /**
     * This class only replaces the object, never edits it, and the field is volatile, so readers
     * see a refresh from another thread whole.
     */
    private static volatile JSONObject cached = new JSONObject();
    private static volatile long refreshedAt;

    private RemoteConfig() {
    }

    private final SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("bf_remote", Context.MODE_PRIVATE);
    }

    public final JSONObject getCached() {
        return cached;
    }

    public final void setCached(JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(jSONObject, "<set-?>");
        cached = jSONObject;
    }

    public final long getRefreshedAt() {
        return refreshedAt;
    }

    public final void setRefreshedAt(long j) {
        refreshedAt = j;
    }

    public final void load(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        try {
            cached = new JSONObject(preferences(context).getString("cfg", "{}"));
        } catch (Exception unused) {
            cached = new JSONObject();
        }
    }

    public final void refresh(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // Stamped before the request, so a failed refresh still updates refreshedAt.
        refreshedAt = System.currentTimeMillis();
        Api.Resp resp;
        try {
            resp = Api.INSTANCE.authenticatedConfig(context);
        } catch (Exception unused) {
            resp = Api.INSTANCE.config(context);
        }
        if (resp.getOk()) {
            JSONObject json = resp.json();
            Intrinsics.checkNotNullExpressionValue(json, "json(...)");
            save(context, json);
            return;
        }
        // A non-ok response rereads the saved copy, replacing what is in memory.
        load(context);
    }

    public final String maintenanceMsg(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        String optString = cached.optString("maintenance_msg", "");
        Intrinsics.checkNotNull(optString);
        // Blank text and the literal "null", which optString gives for a JSON null, both count as
        // no message.
        String str = !StringsKt.isBlank(optString) ? optString : null;
        if (str == null || str.equals("null")) {
            str = null;
        }
        String optString2 = cached.optString("maintenance_msg_hi", "");
        Intrinsics.checkNotNull(optString2);
        String str2 = !StringsKt.isBlank(optString2) ? optString2 : null;
        if (str2 == null || str2.equals("null")) {
            str2 = null;
        }
        // Hindi users only get the Hindi message, otherwise the bundled default
        if (Lang.INSTANCE.hi(context)) {
            str = str2;
        }
        // For example, with Hindi active and only maintenance_msg set, the bundled default is
        // returned.
        if (str != null) {
            return str;
        }
        String string = context.getString(R.string.maintenance_default);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public final void save(Context context, JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(jSONObject, "j");
        cached = jSONObject;
        // cached is set before the asynchronous apply, so readers see the new config at once.
        preferences(context).edit().putString("cfg", jSONObject.toString()).putLong("ts", System.currentTimeMillis()).apply();
    }

    public final int primary() {
        try {
            JSONObject optJSONObject = cached.optJSONObject("brand");
            String optString = optJSONObject != null ? optJSONObject.optString("primary") : null;
            // optString never returns null, so this fallback applies only when brand is missing.
            // Values that parseColor rejects go to the catch.
            if (optString == null) {
                optString = "#1D4ED8";
            }
            return Color.parseColor(optString);
        } catch (Exception unused) {
            // Opaque #1D4ED8, used when the brand colour is invalid
            return -14856488;
        }
    }

    public static final String banner() {
        JSONObject optJSONObject = cached.optJSONObject("brand");
        String optString = optJSONObject != null ? optJSONObject.optString("banner") : null;
        return optString == null ? "" : optString;
    }

    public final String brandName(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        JSONObject optJSONObject = cached.optJSONObject("brand");
        String optString = optJSONObject != null ? optJSONObject.optString("name") : null;
        if (optString == null) {
            optString = "";
        }
        // A missing or empty name gives the app_name resource.
        return optString.length() == 0 ? context.getString(R.string.app_name) : optString;
    }

    public final boolean maintenance() {
        // A missing key reads as false.
        return cached.optBoolean("maintenance", false);
    }

    public final boolean featureOn(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        JSONObject optJSONObject = cached.optJSONObject("features");
        if (optJSONObject == null) {
            return true;
        }
        // A listed feature is off only when it reads as false. For example, {"scan": false}
        // disables scan, while {"scan": "x"} stays on because optBoolean falls back to true.
        return !optJSONObject.has(str) || optJSONObject.optBoolean(str, true);
    }
}
