/*
 * Schedules a periodic JobScheduler job under one fixed id, and on each run polls for
 * notifications when the user is signed in. The companion's schedule and cancel use the same ID,
 * so they address the same pending job. onStartJob passes this job and its parameters to an
 * ObjectTask on a new thread, so the work stays off the main thread.
 */
package org.zenvaria.app;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic job that polls for and shows notifications while the user is signed in. */
public final class PollJob extends JobService {
    public static final Companion Companion = new Companion();

    private static final int ID = 4711;

    public static final class Companion {
        /**
         * Returns early if a job with this ID is already pending, so repeated calls do not replace
         * it; any failure from schedule itself is swallowed.
         */
        public final void schedule(Context ctx) {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null || js.getPendingJob(ID) != null) {
                return;
            }
            try {
                js.schedule(
                        new JobInfo.Builder(ID, new ComponentName(ctx, PollJob.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setPeriodic(15L * 60L * 1000L)
                                .setPersisted(false)
                                .build()
                );
            } catch (Throwable t) {
                // ignored
            }
        }

        public final void cancel(Context ctx) {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js != null) {
                js.cancel(ID);
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new ObjectTask(this, 15, params)).start();
        // Returning true tells the system the work continues on another thread until jobFinished
        // is called.
        return true;
    }

    public static void doStartJob(PollJob job, JobParameters params) {
        Intrinsics.checkNotNullParameter(job, "this$0");
        // Errors from the sign-in check or the poll are swallowed, so jobFinished below still
        // runs.
        try {
            if (Api.INSTANCE.isSignedIn(job)) {
                Notifier.INSTANCE.pollAndShow(job);
            }
        } catch (Throwable t) {
            // ignored
        }
        // Passing false asks for no retry; the periodic schedule alone brings the next run.
        job.jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
