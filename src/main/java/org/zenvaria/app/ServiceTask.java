package org.zenvaria.app;

/** Runs one of several {@link CheckerService} actions; [action] selects which one. */
public final class ServiceTask implements Runnable {
  public final int action;
  public final CheckerService receiver;

  /**
   * The argument order is receiver then action, the reverse of ActionRunnable.
   */
  public ServiceTask(CheckerService receiver, int action) {
    this.action = action;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // Action 4, and any value outside 0 to 3, runs postStopFinish.
    switch (action) {
      case 0:
        receiver.pushNetOnline();
        break;
      case 1:
        receiver.sendStopCommand();
        break;
      case 2:
        receiver.togglePause();
        break;
      case 3:
        receiver.stopBridgeOnRemoval();
        break;
      default:
        receiver.postStopFinish();
        break;
    }
  }
}
