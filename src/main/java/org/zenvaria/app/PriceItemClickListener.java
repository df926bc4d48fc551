package org.zenvaria.app;

import android.view.View;
import android.widget.AdapterView;

public final class PriceItemClickListener implements AdapterView.OnItemClickListener {
    // Selects which item handler runs
    public final int mode;
    public final PriceFragment fragment;

    /**
     * Mode 0 handles a sheet pick and any other mode an ISBN column pick. Both get the raw adapter
     * arguments.
     */
    public PriceItemClickListener(PriceFragment priceFragment, int i) {
        this.mode = i;
        this.fragment = priceFragment;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                this.fragment.onSheetPicked(adapterView, view, i, j);
                return;
            default:
                this.fragment.onColumnPicked(adapterView, view, i, j);
                return;
        }
    }
}
