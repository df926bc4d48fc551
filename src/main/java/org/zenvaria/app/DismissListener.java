/*
 * Dismiss listener that passes the dismissed dialog to Updater.clearShowingOnDismiss. It holds no
 * state of its own.
 */
package org.zenvaria.app;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Updater.clearShowingOnDismiss(dialogInterface);
    }
}
