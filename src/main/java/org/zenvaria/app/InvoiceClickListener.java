/*
 * Routes a click to one of three static InvoiceFragment handlers, picked by the action code fixed
 * at construction: 0 clears the attachment, 1 handles the date field, and any other value handles
 * the date icon.
 */
package org.zenvaria.app;

import android.view.View;

public final class InvoiceClickListener implements View.OnClickListener {

    public final int action;
    public final InvoiceFragment fragment;

    public InvoiceClickListener(InvoiceFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                InvoiceFragment.clearAttachment(this.fragment, view);
                return;
            case 1:
                InvoiceFragment.onDateFieldClick(this.fragment, view);
                return;
            default:
                InvoiceFragment.onDateIconClick(this.fragment, view);
                return;
        }
    }
}
