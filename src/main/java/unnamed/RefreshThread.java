package unnamed;

public final class RefreshThread extends Thread {

  public RefreshThread() {
  }

  public ImSessionManager task;

  @Override
  public void run() {
    while (true) {
      try {
        // Every 60 seconds; exceptions are dropped so the loop never ends.
        sleep(1000 * 60);
        task.sendToAll();
      }
      catch (Exception e) {
      }
    }
  }
}
