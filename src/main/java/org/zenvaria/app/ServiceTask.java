package org.zenvaria.app;

/** Runs one of several {@link CheckerService} actions; [arity] selects which one. */
public final class ServiceTask implements Runnable {
  public final int arity;
  public final CheckerService receiver;

  /**
   * The argument order is receiver then arity, the reverse of ActionRunnable.
   */
  public ServiceTask(CheckerService receiver, int arity) {
    this.arity = arity;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // Arity 4, and any value outside 0 to 3, runs postStopFinish.
    switch (arity) {
      case 0:
        CheckerService.pushNetOnline(receiver);
        break;
      case 1:
        CheckerService.sendStopCommand(receiver);
        break;
      case 2:
        CheckerService.togglePause(receiver);
        break;
      case 3:
        CheckerService.stopBridgeOnRemoval(receiver);
        break;
      default:
        CheckerService.postStopFinish(receiver);
        break;
    }
  }
}
