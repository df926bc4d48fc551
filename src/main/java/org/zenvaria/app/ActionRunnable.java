package org.zenvaria.app;

/** Runs one of several deferred UI actions; [action] selects which one. */
public final class ActionRunnable implements Runnable {
  public final int action;
  public final Object receiver;

  public ActionRunnable(int action, Object receiver) {
    this.action = action;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // Any action other than 0, 1 or 2 runs the ProFragment action. The receiver must have the type
    // that case casts to, or a ClassCastException is thrown.
    switch (action) {
      case 0:
        ((BookFinderFragment) receiver).loadSettings();
        break;
      case 1:
        ((LogView) receiver).scrollToEnd();
        break;
      case 2:
        ((PriceFragment) receiver).loadSettings();
        break;
      default:
        ProFragment.onBalanceLoaded((ProFragment) receiver);
        break;
    }
  }
}
