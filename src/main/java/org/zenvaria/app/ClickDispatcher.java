/*
 * A single View.OnClickListener type that forwards a click, with the clicked view, to a static
 * handler on ProFragment, ResultsCard, TopBar or Ui, chosen by kind. The owner is stored as Object
 * and cast per kind, so it must be an instance of the class that kind expects.
 */
package org.zenvaria.app;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ClickDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Kind 3, and any value outside 0 to 2, goes to the Ui branch.
        switch (this.kind) {
            case 0:
                ProFragment.onTiersClicked((ProFragment) this.owner, view);
                break;
            case 1:
                ResultsCard.onAllButtonClick((ResultsCard) this.owner, view);
                break;
            case 2:
                TopBar.onPlansClicked((TopBar) this.owner, view);
                break;
            default:
                Ui.onSettingsGearClick((Ui) this.owner, view);
                break;
        }
    }
}
