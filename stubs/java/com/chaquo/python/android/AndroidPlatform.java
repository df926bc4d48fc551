// Stand-in for Chaquopy's AndroidPlatform: the bridge hands on to Debian's python3, so it only keeps the context.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
