/*
 * Application subclass that stores the application context in a static volatile field when the
 * process starts. It then sets the app-wide night mode from the dark flag saved in LocalStore.
 */
package org.zenvaria.app;

import androidx.appcompat.app.AppCompatDelegate;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application-wide [Context] and applies the saved dark-mode setting on start.
 */
public final class CheckerApp extends Application {

  public static final Companion Companion = new Companion(null);

  @Override
  public void onCreate() {
    super.onCreate();
    // Until this runs, getCtx returns null.
    Companion.setCtx(getApplicationContext());
    AppCompatDelegate.setDefaultNightMode(LocalStore.INSTANCE.dark(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
  }

  public static Context getCtx() {
    return Companion.getCtx();
  }

  /** Process-lifetime application [Context]. */
  public static final class Companion {
    /**
     * Volatile so that a context written on the main thread is visible to reads on other threads.
     */
    private static volatile Context ctx;

    private Companion() {}

    public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }

    public final Context getCtx() {
      return ctx;
    }

    public final void setCtx(Context context) {
      ctx = context;
    }
  }
}
