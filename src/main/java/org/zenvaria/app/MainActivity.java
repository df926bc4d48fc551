/*
 * Hosts the signed-in screen: a top bar, a fragment host and a bottom navigation bar, with five
 * tab fragments added once and switched by hiding and showing them by tag. Background work runs on
 * two single-thread executors (io for credits and heartbeat beats, statusIo for job status) and on
 * plain threads, and results that touch views are posted back through the main-thread handler.
 * onResume starts the status poll and the one-second clock and sets the polling flag, while
 * onPause clears that flag and removes both. onDestroy drops every handler callback before
 * shutting down the executors. The static weak reference and visible flag let other code find the
 * currently resumed instance.
 */
package org.zenvaria.app;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
   /**
    * Replaced on every resume and read through Companion.getCurrent; being weak, it does not keep
    * a finished activity alive.
    */
   private static WeakReference<MainActivity> ref;
   /**
    * Kept so installCrashHandler can tell that the current default handler is already this one.
    */
   private static Thread.UncaughtExceptionHandler crashHandler;
   /**
    * Written on the main thread in onResume and onPause and readable from other threads through
    * Companion, hence volatile.
    */
   public static volatile boolean visible;
   public static final Companion Companion = new Companion();
   /**
    * Non-null only after showMaintenance has shown the dialog; reset to null once maintenance is
    * off.
    */
   private AlertDialog maintenanceDialog;
   private BottomNavigationView nav;
   /**
    * Gates rescheduling of the clock and StatusPoll: a run already queued still executes, but it
    * does not repost itself once this is false.
    */
   boolean polling;
   public TopBar topBar;
   final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Tab tags by position. The order must match ids and the page list built in onCreate, because
    * show and onNavItemSelected translate positions between them.
    */
   final List<String> tags = CollectionsKt.listOf(new String[]{"books", "pdf", "price", "pro", "invoice"});
   /**
    * Menu ids in the same order as tags, so indexOf on an id gives the tab position.
    */
   private final List<Integer> ids = CollectionsKt.listOf(new Integer[]{R.id.nav_books, R.id.nav_pdf, R.id.nav_price,
         R.id.nav_pro, R.id.nav_invoice});
   // Refreshes the top bar every second while the screen is visible.
   private final Runnable clock = new Runnable() {
      @Override
      public void run() {
         if (topBar != null) {
            getTopBar().render();
         }

         // A dirty cache triggers a reload on the io executor, checked at most once per second.
         if (CreditsCache.INSTANCE.getDirty()) {
            refreshCredits();
         }

         if (polling) {
            handler.postDelayed(this, 1000L);
         }
      }
   };
   /**
    * io runs credit loads and heartbeat beats one at a time in submission order; statusIo is
    * separate, so status fetches never queue behind them.
    */
   final ExecutorService io = Executors.newSingleThreadExecutor();
   final ExecutorService statusIo = Executors.newSingleThreadExecutor();
   /**
    * A single instance that reposts itself, so onPause can remove it by identity.
    */
   private final StatusPoll poll = new StatusPoll(this);

   /**
    * Shows a one-button dialog if either check trips; the OK button has no listener and only
    * dismisses. The || short-circuits, so isTampered is not called when isRooted is already true.
    */
   private final void maybeWarnSecurity() {
      Security security = Security.INSTANCE;
      if (security.isRooted() || security.isTampered(this)) {
         MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
         String title = getString(R.string.app_name);
         builder.setTitle(title);
         builder.setMessage(getString(R.string.root_warning));
         builder.setPositiveButton("OK", null);
         builder.show();
      }
   }

   // Reports the crash, then hands it on to the previously installed handler.
   private static void reportCrash(Context ctx, Thread.UncaughtExceptionHandler previous,
         Thread thread, Throwable error) {
      // Any failure while building or sending the report is swallowed so the previous handler is
      // still reached.
      try {
         String message = error.getMessage();
         // A null message is reported as "crash".
         String text = message == null ? "crash" : message;
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         error.printStackTrace(pw);
         pw.flush();
         String stack = sw.toString();
         // The stack text is capped at its first 4000 characters by take; a shorter trace is sent
         // whole.
         Api.INSTANCE.reportError(ctx, "crash", text, StringsKt.take(stack, 4000));
      } catch (Throwable e) {
         // ignored
      }

      // With no earlier handler, the error is only reported and not passed on.
      if (previous != null) {
         previous.uncaughtException(thread, error);
      }
   }

   /**
    * Runs on the io executor. It fetches the account, then the wallet, updating the cache from
    * each ok response, and posts a top-bar render to the main thread only if at least one
    * succeeded.
    */
   static void loadCredits(MainActivity activity) {
      Api.Resp resp = Api.INSTANCE.me(activity);
      if (resp.getOk()) {
         CreditsCache cache = CreditsCache.INSTANCE;
         JSONObject json = resp.json();
         cache.update(activity, json);
      }

      Object result;
      try {
         result = Api34.INSTANCE.wallet(activity);
      } catch (Throwable e) {
         // A thrown wallet call becomes a Result.Failure, which the cast below maps to null, so it
         // is handled like a non-ok response.
         result = ResultKt.createFailure(e);
      }

      Api.Resp wallet = (Api.Resp) (result instanceof Result.Failure ? null : result);
      if (wallet != null && wallet.getOk()) {
         CreditsCache cache = CreditsCache.INSTANCE;
         JSONObject json = wallet.json();
         cache.updateWallet(activity, json);
      }

      // Example: account not ok but wallet ok still renders; both failing renders nothing.
      if (resp.getOk() || wallet != null && wallet.getOk()) {
         activity.handler.post(() -> renderTopBar(activity));
      }
   }

   // Shows or hides the maintenance dialog and the remotely switchable tabs.
   static void applyRemote(MainActivity activity) {
      // This is posted after a background refresh, so by then the activity may already be
      // finishing or destroyed.
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         activity.showMaintenance();
         // Only these three tabs are remotely switchable here; pro and invoice keep their
         // visibility.
         Pair[] features = new Pair[3];
         features[0] = new Pair("books", R.id.nav_books);
         features[1] = new Pair("pdf", R.id.nav_pdf);
         features[2] = new Pair("price", R.id.nav_price);

         for (Pair pair : (List<Pair>) CollectionsKt.listOf(features)) {
            String key = (String) pair.getFirst();
            int itemId = ((Number) pair.getSecond()).intValue();
            MenuItem item = activity.nav.getMenu().findItem(itemId);
            // An id absent from the inflated menu is skipped.
            if (item == null) {
               continue;
            }

            item.setVisible(RemoteConfig.INSTANCE.featureOn(key));
         }
      }
   }

   /**
    * index is a position in tags. The "pro" tab skips the feature check, and a disabled feature
    * shows a toast and leaves the current fragment on screen.
    */
   private final void show(int index) {
      String tag = this.tags.get(index);
      if (!"pro".equals(tag) && !RemoteConfig.INSTANCE.featureOn(tag)) {
         Toast.makeText(this, this.getString(R.string.feature_disabled), Toast.LENGTH_SHORT).show();
         return;
      }

      FragmentManager fm = this.getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      int i = 0;

      // Shows the fragment at index and hides every other one. Tags with no fragment are skipped
      // but still advance i, so positions stay aligned.
      for (String t : this.tags) {
         Fragment f = fm.findFragmentByTag(t);
         if (f != null) {
            if (i == index) {
               ft.show(f);
            } else {
               ft.hide(f);
            }
         }

         i++;
      }

      ft.commit();
   }

   /**
    * Shows the dialog at most once while maintenance is on, and the isShowing check stops repeated
    * refreshes from stacking dialogs. A finishing activity or maintenance being off dismisses it
    * instead.
    */
   private final void showMaintenance() {
      if (!this.isFinishing() && RemoteConfig.INSTANCE.maintenance()) {
         Dialog dialog = this.maintenanceDialog;
         if (dialog == null || !dialog.isShowing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            String title = getString(R.string.maintenance_title);
            builder.setTitle(title);
            builder.setMessage(RemoteConfig.INSTANCE.maintenanceMsg(this));
            builder.setPositiveButton(this.getString(R.string.ok), null);
            this.maintenanceDialog = builder.show();
         }
      } else {
         AlertDialog dialog = this.maintenanceDialog;
         if (dialog != null) {
            dialog.dismiss();
         }

         this.maintenanceDialog = null;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A signed-out user goes to AuthActivity in a cleared task, and this instance returns before
      // any setup.
      if (!Api.INSTANCE.isSignedIn(this)) {
         startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
         finish();
         return;
      }

      // The default is set only when it differs, because changing it can recreate running
      // activities.
      int nightMode = LocalStore.INSTANCE.dark(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
      if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
         AppCompatDelegate.setDefaultNightMode(nightMode);
      }

      // Python init, warm-up and the local cache loads all happen before the offline check below.
      Py py = Py.INSTANCE;
      py.init(this);
      py.warmUp();
      CreditsCache.INSTANCE.load(this);
      RemoteConfig.INSTANCE.load(this);
      ProStatus.INSTANCE.load(this);
      // When offline, the app opens AccountActivity on its "offline" page and stops here.
      if (!Net.INSTANCE.online(this)) {
         startActivity(new Intent(this, AccountActivity.class).putExtra("page", "offline"));
         finish();
         return;
      }

      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(Brand.INSTANCE.pageBg(this));
      this.setTopBar(new TopBar(this));
      root.addView(this.getTopBar().getView());
      FrameLayout host = new FrameLayout(this);
      // A generated id lets the fragments below be added into this container by id.
      host.setId(View.generateViewId());
      BottomNavigationView it = new BottomNavigationView(this);
      it.inflateMenu(R.menu.bottom_nav);
      it.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
      this.nav = it;
      // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The host gets zero height with weight 1, so it
      // fills the space between the top bar and the nav bar.
      root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      root.addView(this.nav, new LinearLayout.LayoutParams(-1, -2));
      this.setContentView(root);
      this.maybeWarnSecurity();
      // Startup work: credits on io, billing settlement, config and update checks, and a remote
      // refresh on their own threads, then the heartbeat, PollJob scheduling and the crash
      // handler.
      this.refreshCredits();
      new Thread(() -> settleBilling(this)).start();
      this.checkUpdate();
      this.refreshRemote();
      this.heartbeatLoop();
      PollJob.Companion.schedule(this);
      new Thread(() -> installCrashHandler(this)).start();
      FragmentManager fm = this.getSupportFragmentManager();
      if (savedInstanceState != null) {
         // Drop restored fragments; fresh ones are added below.
         List fragments = fm.getFragments();

         // toList takes a copy, and each removal commits immediately, so none of the restored
         // fragments is still attached under the same tag when the fresh set is added.
         for (Fragment o : (List<Fragment>) CollectionsKt.toList(fragments)) {
            FragmentTransaction removal = fm.beginTransaction();
            removal.remove(o);
            removal.commitNow();
         }
      }

      // The order must match tags, since each page is added under tags.get(i).
      Iterable pages = CollectionsKt.listOf(new Fragment[]{new BookFinderFragment(), new PdfCheckFragment(),
            new PriceFragment(), new ProFragment(), new InvoiceFragment()});
      FragmentTransaction tx = fm.beginTransaction();
      int i = 0;

      for (Object page : pages) {
         Fragment fragment = (Fragment) page;
         tx.add(host.getId(), fragment, this.tags.get(i));
         // only the PDF tab starts visible
         if (i != 1) {
            tx.hide(fragment);
         }

         i++;
      }

      // commitNow makes the fragments exist synchronously before the selection and tab handling
      // below look them up.
      tx.commitNow();
      // This is selected before the listener is attached, so the initial selection does not call
      // show.
      this.nav.setSelectedItemId(R.id.nav_pdf);
      this.nav.setOnItemSelectedListener(item -> onNavItemSelected(this, item));
      // A "tab" extra then changes the selection through the listener, which calls show.
      this.handleTab(this.getIntent());
      this.askPermissions();
   }

   /**
    * Requests notifications on Android 13 and up and legacy storage writes on Android 10 and
    * below, asking only for ungranted ones. On Android 11 and 12 the list is empty and nothing is
    * requested.
    */
   private final void askPermissions() {
      ArrayList<String> req = new ArrayList<>();
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.TIRAMISU) {
         req.add("android.permission.POST_NOTIFICATIONS");
      }

      if (sdk <= Build.VERSION_CODES.Q) {
         req.add("android.permission.WRITE_EXTERNAL_STORAGE");
      }

      Collection<String> missing = new ArrayList<>();
      Iterator<String> iterator = req.iterator();

      while (iterator.hasNext()) {
         String permission = iterator.next();
         if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
         }
      }

      if (!missing.isEmpty()) {
         this.requestPermissions(missing.toArray(new String[0]), 7);
      }
   }

   /**
    * The config fetch runs on a new thread, while Updater.check is called directly on the calling
    * thread.
    */
   private final void checkUpdate() {
      new Thread(() -> fetchConfig(this)).start();
      Updater.INSTANCE.check(this);
   }

   /**
    * Saves the config only from an ok response; any failure leaves the stored config untouched.
    */
   static void fetchConfig(MainActivity activity) {
      try {
         Api.Resp resp = Api.INSTANCE.config(activity);
         if (resp.getOk()) {
            RemoteConfig config = RemoteConfig.INSTANCE;
            JSONObject json = resp.json();
            config.save(activity, json);
         }
      } catch (Throwable e) {
         // ignored
      }
   }

   /**
    * A null intent or a missing extra leaves the selection as it is; any unrecognised value
    * selects the PDF tab. Setting the id triggers the listener and therefore show.
    */
   private final void handleTab(Intent intent) {
      if (intent != null) {
         String tab = intent.getStringExtra("tab");
         if (tab != null) {
            int itemId;
            switch (tab) {
               case "pro":
                  itemId = R.id.nav_pro;
                  break;
               case "books":
                  itemId = R.id.nav_books;
                  break;
               case "price":
                  itemId = R.id.nav_price;
                  break;
               case "invoice":
                  itemId = R.id.nav_invoice;
                  break;
               default:
                  itemId = R.id.nav_pdf;
                  break;
            }

            this.nav.setSelectedItemId(itemId);
         }
      }
   }

   /**
    * The first beat runs on the next handler turn; HeartbeatLoop then reposts itself every 60 s.
    */
   private final void heartbeatLoop() {
      this.handler.post(new HeartbeatLoop(this));
   }

   /**
    * Relies on every menu id being in ids, since its position selects the tag. It always returns
    * true, so the item is marked selected.
    */
   private static boolean onNavItemSelected(MainActivity activity, MenuItem item) {
      activity.show(activity.ids.indexOf(item.getItemId()));
      return true;
   }

   /**
    * Runs on its own thread with the application context; any error is turned into a discarded
    * failure value.
    */
   static void settleBilling(MainActivity activity) {
      try {
         Billing billing = Billing.INSTANCE;
         Context appContext = activity.getApplicationContext();
         billing.settleStale(appContext);
      } catch (Throwable e) {
         ResultKt.createFailure(e);
      }
   }

   /**
    * Synchronized on the class because each onCreate calls this from a new thread. The handler
    * found at install time becomes the one reportCrash chains to.
    */
   static synchronized void installCrashHandler(MainActivity activity) {
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      // One handler per process, holding the application context: a recreated activity neither
      // chains a second one nor is kept alive by it.
      if (previous != null && previous == crashHandler) {
         return;
      }
      Context app = activity.getApplicationContext();
      crashHandler = (thread, error) -> reportCrash(app, previous, thread, error);
      Thread.setDefaultUncaughtExceptionHandler(crashHandler);
   }

   /**
    * topBar is assigned only partway through onCreate, and this runs from posted callbacks, hence
    * the null check.
    */
   static void renderTopBar(MainActivity activity) {
      if (activity.topBar != null) {
         activity.getTopBar().render();
      }
   }

   /**
    * The timestamp is set before the fetch starts, so onResume's 120 s check counts from the
    * request and does not start another one within that window.
    */
   private final void refreshRemote() {
      RemoteConfig.INSTANCE.setRefreshedAt(System.currentTimeMillis());
      new Thread(() -> fetchRemote(this)).start();
   }

   /**
    * The refresh runs on a plain thread, and applying it is posted to the main thread because it
    * touches views.
    */
   static void fetchRemote(MainActivity activity) {
      RemoteConfig.INSTANCE.refresh(activity);
      activity.handler.post(() -> applyRemote(activity));
   }

   /**
    * Scales by screen density and truncates; for example, 16 dp at density 2.75 gives 44.
    */
   private final int uiDp(int dp) {
      return (int) (dp * this.getResources().getDisplayMetrics().density);
   }

   public static MainActivity getCurrent() {
      return Companion.getCurrent();
   }

   public final TopBar getTopBar() {
      return this.topBar;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The heartbeat reposts itself, so its callbacks go before the executors are shut down.
      this.handler.removeCallbacksAndMessages(null);
      // shutdown lets already queued tasks finish but rejects new submissions.
      this.io.shutdown();
      this.statusIo.shutdown();
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleTab(intent);
   }

   @Override
   public void onPause() {
      super.onPause();
      // With polling false, an in-flight status fetch still applies its result but does not
      // reschedule. The heartbeat keeps running.
      visible = false;
      this.polling = false;
      this.handler.removeCallbacks(this.poll);
      this.handler.removeCallbacks(this.clock);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Handles any request code: Python is warmed up again and the PDF tab rescans its folder if
      // it exists.
      Py.INSTANCE.warmUp();
      Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("pdf");
      PdfCheckFragment pdf = fragment instanceof PdfCheckFragment ? (PdfCheckFragment) fragment : null;
      if (pdf != null) {
         pdf.refreshFolder();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      visible = true;
      // The poll and clock start immediately, and the weak reference is refreshed, on every
      // resume.
      ref = new WeakReference<>(this);
      this.polling = true;
      this.handler.post(this.poll);
      this.handler.post(this.clock);
      this.refreshCredits();
      // Example: refreshed 60 s ago means no fetch, while 121 s ago means a new fetch.
      if (System.currentTimeMillis() - RemoteConfig.INSTANCE.getRefreshedAt() > 120000L) {
         this.refreshRemote();
      }
   }

   public final void refreshCredits() {
      // Queued on io, so it runs after any pending heartbeat beat or earlier load.
      this.io.execute(() -> loadCredits(this));
   }

   public final void setTopBar(TopBar topBar) {
      this.topBar = topBar;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns null before any resume or once the activity has been collected.
       */
      public final MainActivity getCurrent() {
         Reference reference = MainActivity.ref;
         return reference != null ? (MainActivity) reference.get() : null;
      }

      public final boolean getVisible() {
         return MainActivity.visible;
      }

      public final void setVisible(boolean visible) {
         MainActivity.visible = visible;
      }
   }
}
