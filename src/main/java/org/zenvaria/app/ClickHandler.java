/*
 * Routes a click to one of four handlers by kind, and each handler uses two stored objects whose
 * types depend on the kind. The roles of the fields change between kinds. For kind 2 the button is
 * in first and the AuthActivity in second, while in the other branches first holds the activity or
 * fragment.
 */
package org.zenvaria.app;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ClickHandler(Object obj, int kind, Object obj2) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TicketListCallback.Companion.openTicket((AccountActivity) this.first, (JSONObject) this.second, view);
                break;
            case 1:
                ((AccountActivity) this.first).copySearchText((String) this.second, view);
                break;
            // The clicked view is not passed here; resendClicked gets the stored button instead.
            case 2:
                ((AuthActivity) this.second).resendClicked((MaterialButton) this.first);
                break;
            // Kind 3, and any other unlisted value, treats first as a Fragment and second as a
            // String.
            default:
                HelpButton.onHelpClick((Fragment) this.first, (String) this.second, view);
                break;
        }
    }
}
