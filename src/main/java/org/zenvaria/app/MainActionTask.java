/*
 * Dispatches a Runnable to a static MainActivity method chosen by an integer index fixed at
 * construction; the activity is passed straight through to that method.
 */
package org.zenvaria.app;

// Runs one of MainActivity's background actions, chosen by index.
public final class MainActionTask
        implements Runnable {
    public final int idx;
    public final MainActivity activity;

    public final void run() {
        switch (idx) {
            case 0: {
                MainActivity.fetchConfig(activity);
                return;
            }
            case 1: {
                MainActivity.applyRemote(activity);
                return;
            }
            case 2: {
                MainActivity.installCrashHandler(activity);
                return;
            }
            case 3: {
                MainActivity.settleBilling(activity);
                return;
            }
            case 4: {
                MainActivity.loadCredits(activity);
                return;
            }
            case 5: {
                MainActivity.fetchRemote(activity);
                return;
            }
            case 6: {
                MainActivity.renderTopBar(activity);
                return;
            }
        }
        // Any index outside 0 to 6 falls out of the switch and calls HeartbeatLoop.renderTopBar
        // instead of a MainActivity method.
        HeartbeatLoop.renderTopBar(activity);
    }

    /**
     * Both fields are final, so one instance runs the same action on the same activity each time
     * it is run.
     */
    public MainActionTask(MainActivity mainactivity, int i) {
        idx = i;
        activity = mainactivity;
    }
}
