/*
 * Carries the state of a company-selection dialog and, on any button click, passes it together
 * with the dialog and button index to the host fragment's onCompaniesChosen.
 */
package org.zenvaria.app;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/** Dialog click handler that forwards the selection state to {@link BookFinderFragment}. */
public final class BookSelectListener implements DialogInterface.OnClickListener {
  public final List chosen;
  public final List companies;
  public final BookFinderFragment host;
  public final boolean[] tmp;

  public BookSelectListener(ArrayList chosen, List companies, BookFinderFragment host, boolean[] tmp) {
    this.chosen = chosen;
    this.companies = companies;
    this.host = host;
    this.tmp = tmp;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    // The cast holds because the constructor accepts chosen only as an ArrayList.
    host.onCompaniesChosen((ArrayList) chosen, companies, tmp, d, w);
  }
}
