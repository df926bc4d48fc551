package org.zenvaria.app;

import java.util.concurrent.Executor;

// Sends a heartbeat and polls notifications once a minute.
public final class HeartbeatLoop implements Runnable {

    final MainActivity activity;

    static void beat(MainActivity activity) {
        try {
            Api.INSTANCE.heartbeat(activity);
        } catch (Throwable e) {
            // ignored
        }

        try {
            Notifier.INSTANCE.pollAndShow(activity);
        } catch (Throwable e) {
            // ignored
        }

        activity.handler.post(() -> renderTopBar(activity));
    }

    static void renderTopBar(MainActivity activity) {
        if (activity.topBar != null) {
            activity.getTopBar().render();
        }
    }

    public HeartbeatLoop(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Network work runs on io, one step at a time with credits loads. Each step fails on its
        // own.
        Executor executor = this.activity.io;
        MainActivity target = this.activity;
        executor.execute(() -> beat(target));
        // Reschedules every 60 s until onDestroy; onPause removes only poll and clock.
        this.activity.handler.postDelayed(this, 60000L);
    }
}
