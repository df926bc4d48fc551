/*
 * Click listener that passes a stored Kotlin Function0 and the clicked view to one of four static
 * helpers on ResultRows, TopBar or Ui, selected by kind. The listener never invokes the function
 * itself; each helper decides whether and when to call it.
 */
package org.zenvaria.app;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class FunctionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 function;

    public FunctionClickListener(Function0 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ResultRows.runOnClick(this.function, view);
                break;
            case 1:
                TopBar.runActionButtonClick(this.function, view);
                break;
            case 2:
                TopBar.runSmallButtonClick(this.function, view);
                break;
            // Kind 3 and any unlisted value go through Ui.runButtonClick.
            default:
                Ui.runButtonClick(this.function, view);
                break;
        }
    }
}
