package org.zenvaria.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Price lookup for a list of ISBNs through the app's API.
public final class PriceProxy {
    public static final PriceProxy INSTANCE = new PriceProxy();

    private PriceProxy() {
    }

    /**
     * Returns the response JSON; on failure "_code" and "detail" are added.
     */
    public static final String lookup(String isbnsJson) throws JSONException {
        Intrinsics.checkNotNullParameter(isbnsJson, "isbnsJson");
        Context ctx = CheckerApp.Companion.getCtx();
        // Without an application context the API is never called and a 500 error JSON is returned.
        if (ctx == null)
            return new JSONObject().put("_code", 500).put("detail", "App not ready").toString();
        Api.Resp r = Api34.INSTANCE.prices(ctx, new JSONArray(isbnsJson));
        JSONObject j = r.json();
        if (!r.getOk()) {
            j.put("_code", r.getCode()).put("detail", Lang.INSTANCE.detail(ctx, r));
        } else {
            // Only a successful lookup marks the credits cache dirty; failed ones leave it as it
            // is.
            CreditsCache.INSTANCE.setDirty(true);
        }
        return j.toString();
    }
}
