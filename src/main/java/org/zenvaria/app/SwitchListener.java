/*
 * Checked-change listener that forwards the button and its new state to one of four ProFragment
 * option handlers, or to the dark-theme toggle in SettingsDialog, chosen by kind. The owner is
 * stored untyped and cast per branch: it must be a ProFragment for kinds 0 to 3 and a Context
 * otherwise.
 */
package org.zenvaria.app;

import android.content.Context;
import android.widget.CompoundButton;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object owner;

    public SwitchListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                ProFragment.onRowCoverChanged((ProFragment) owner, button, checked);
                break;
            case 1:
                ProFragment.onCoverOptionChanged((ProFragment) owner, button, checked);
                break;
            case 2:
                ProFragment.onPdfOptionChanged((ProFragment) owner, button, checked);
                break;
            case 3:
                ProFragment.onRowPdfChanged((ProFragment) owner, button, checked);
                break;
            // This branch does not forward the button; only the checked state reaches
            // applyDarkThemeToggle.
            default:
                SettingsDialog.applyDarkThemeToggle((Context) owner, checked);
                break;
        }
    }
}
