package org.zenvaria.app;

/** Runs one of several deferred UI actions; [arity] selects which one. */
public final class ActionRunnable implements Runnable {
  public final int arity;
  public final Object receiver;

  public ActionRunnable(int arity, Object receiver) {
    this.arity = arity;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // Any arity other than 0, 1 or 2 runs the ProFragment action. The receiver must have the type
    // that case casts to, or a ClassCastException is thrown.
    switch (arity) {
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
