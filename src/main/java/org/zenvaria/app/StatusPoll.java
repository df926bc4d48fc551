/*
 * run is posted on the main thread and hands the fetch to the activity's statusIo executor. There
 * the bridge's status call is parsed as JSON, and the result is posted back to the main thread for
 * applyStatus. applyStatus sets the keep-screen-on flag, renders every JobTab whose view exists,
 * then reposts the same runnable one second later while polling is true. Each round starts a
 * second after the previous result was applied, not at a fixed rate.
 */
package org.zenvaria.app;

import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;

import org.json.JSONObject;

// Polls the Python job status and pushes it to the visible job tabs.
public final class StatusPoll implements Runnable {

    final MainActivity activity;

    static void fetchStatus(MainActivity activity, StatusPoll poll) {
        // A failed call or parse leaves this null; applyStatus then skips rendering but still
        // reschedules.
        JSONObject status = null;

        try {
            status = new JSONObject(Py.INSTANCE.bridge().callAttr("status").toString());
        } catch (Exception e) {
            // no status this round
        }

        JSONObject result = status;
        activity.handler.post(() -> applyStatus(result, activity, poll));
    }

    static void applyStatus(JSONObject status, MainActivity activity, StatusPoll poll) {
        if (status != null) {
            // keep the screen on while a job is running
            if (status.optBoolean("running")) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            for (String tag : activity.tags) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                JobTab tab = fragment instanceof JobTab ? (JobTab) fragment : null;
                // Fragments without a view are skipped, and an exception from one tab's render
                // does not stop the others.
                if (tab != null && fragment.getView() != null) {
                    try {
                        tab.render(status);
                    } catch (Throwable e) {
                        // ignored
                    }
                }
            }
        }

        if (activity.polling) {
            activity.handler.postDelayed(poll, 1000L);
        }
    }

    public StatusPoll(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Executor executor = this.activity.statusIo;
        MainActivity target = this.activity;
        executor.execute(() -> fetchStatus(target, this));
    }
}
