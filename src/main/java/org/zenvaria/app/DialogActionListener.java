package org.zenvaria.app;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

/** Dialog button handler carrying one [argument]; [action] selects which action runs. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final int action;
  public final Object receiver;
  public final Object argument;

  /**
   * The order is receiver, action, argument, unlike DialogClickListener.
   */
  public DialogActionListener(Object receiver, int action, Object argument) {
    this.action = action;
    this.receiver = receiver;
    this.argument = argument;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Action 0 expects a String link and 1 a Map. Action 2, and any other value, expects a
    // JSONObject. The receiver must match each case's cast, or a ClassCastException is thrown.
    switch (action) {
      case 0:
        HelpButton.onTelegramClick(
            (FragmentActivity) receiver, (String) argument, dialog, which);
        break;
      case 1:
        InvoiceFragment.onSendConfirmed(
            (InvoiceFragment) receiver, (Map) argument, dialog, which);
        break;
      case 2:
        Results.onSavedDialogOpen(
            (Activity) receiver, (JSONObject) argument, dialog, which);
        break;
      default:
        ResultsActivity.onConfirmRemove(
            (ResultsActivity) receiver, (JSONObject) argument, dialog, which);
        break;
    }
  }
}
