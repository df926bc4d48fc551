/*
 * Stateless dialog button listener that passes the dialog and the index of the clicked button to
 * Updater.clearShowingOnClick.
 */
package org.zenvaria.app;

import android.content.DialogInterface;

public final class UpdateLaterClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Updater.clearShowingOnClick(dialogInterface, i);
    }
}
