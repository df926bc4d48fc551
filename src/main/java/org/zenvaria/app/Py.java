/*
 * Holds the application context and a ready flag shared by every caller; init must run first or
 * ensureStarted throws. ensureStarted is synchronized, so concurrent warm-up and bridge calls
 * start the interpreter and call the bridge module's setup with the files, work and private output
 * directories at most once after success.
 */
package org.zenvaria.app;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chaquopy bridge lifecycle. The embedded Python starts lazily on the first {@link #bridge()},
 * or on a background thread once {@link #warmUp} is called.
 */
public final class Py {
    public static final Py INSTANCE = new Py();

    public static void runWarmUp() {
        Py py = INSTANCE;
        try {
            // Any failure is swallowed, leaving ready false so a later bridge call tries again.
            py.ensureStarted();
        } catch (Throwable t) {
            // ignored
        }
    }


    public final synchronized void ensureStarted() {
        Context ctx = app;
        if (ctx == null) throw new IllegalStateException("Py.init not called");
        // Python.start runs only when the interpreter is not yet running.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(ctx));
        }
        if (!ready) {
            Python.getInstance()
                  .getModule("bridge")
                  .callAttr("setup",
                            ctx.getFilesDir()
                                       .getAbsolutePath(),
                            Store.INSTANCE
                                         .workDir(ctx)
                                         .getAbsolutePath(),
                            Store.INSTANCE
                                         .privateOut(ctx)
                                         .getAbsolutePath()
            );
            // Set only after setup returns, so a setup that throws is retried on the next call.
            ready = true;
        }
    }

    private static Context app;

    private static volatile boolean ready;

    private Py() {
    }

    public static final void init(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Only the first context is kept, and only its application context.
        if (app == null) {
            app = ctx.getApplicationContext();
        }
    }

    public static final PyObject bridge() {
        INSTANCE.ensureStarted();
        com.chaquo.python.PyObject module = Python.getInstance()
                                                  .getModule("bridge");
        Intrinsics.checkNotNullExpressionValue(module, "getModule(...)");
        return module;
    }

    public final void warmUp() {
        io.execute(new DispatchRunnable(1));
    }

    // Single background thread for the warm-up.
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

}
