package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The progress notification channel of CheckerService (API 26+). */
public final class NotificationChannelSpec {
    public static final String ID = "booktools_progress";

    private NotificationChannelSpec() {}

    /** Nothing to prepare; kept for the call site that runs it before channel(). */
    public static void ensure() {}

    /** Low importance, so progress updates make no sound. */
    public static NotificationChannel channel() {
        return new NotificationChannel(ID, "Progress", NotificationManager.IMPORTANCE_LOW);
    }
}
