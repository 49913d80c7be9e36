/*
 * Calls sendToAll on service once a minute, without end.
 */
package unnamed;

public final class RefreshThread extends Thread {

  public RefreshThread() {
  }

  /**
   * Must be set before start; if it is null, each minute's call fails silently.
   */
  public ImSessionManager service;

  @Override
  public void run() {
    while (true) {
      try {
        sleep(1000 * 60);
        service.sendToAll();
      }
      catch (Exception e) {
      }
    }
  }
}
