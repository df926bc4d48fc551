package org.zenvaria.app;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

/** Dialog button handler; [action] selects which action runs on [receiver]. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final Object receiver;

  public DialogClickListener(int action, Object receiver) {
    this.action = action;
    this.receiver = receiver;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Action 0 expects a FragmentActivity and 1 a PdfCheckFragment. Any other value runs the TopBar
    // sign-out and needs a TopBar receiver.
    switch (action) {
      case 0:
        HelpButton.onTicketsClick((FragmentActivity) receiver, dialog, which);
        break;
      case 1:
        ((PdfCheckFragment) receiver).onClearConfirmed(dialog, which);
        break;
      default:
        TopBar.onSignOutConfirmed((TopBar) receiver, dialog, which);
        break;
    }
  }
}
