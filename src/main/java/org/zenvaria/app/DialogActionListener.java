package org.zenvaria.app;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

/** Dialog button handler carrying one [argument]; [arity] selects which action runs. */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final int arity;
  public final Object receiver;
  public final Object argument;

  /**
   * The order is receiver, arity, argument, unlike DialogClickListener.
   */
  public DialogActionListener(Object receiver, int arity, Object argument) {
    this.arity = arity;
    this.receiver = receiver;
    this.argument = argument;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Arity 0 expects a String link and 1 a Map. Arity 2, and any other value, expects a
    // JSONObject. The receiver must match each case's cast, or a ClassCastException is thrown.
    switch (arity) {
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
