package lorlelin.webTop.device.fastDesktop.client;

public interface PendingEventListener {



  /**
   * Mouse counterpart of notifyKeystrokeEventsPending below.
   */
  public void notifyMouseEventsPending();

  /**
   * This callback informs receivers of pending(ready) keystroke events which must be sent to the server.
   */
  public void notifyKeystrokeEventsPending();
}
