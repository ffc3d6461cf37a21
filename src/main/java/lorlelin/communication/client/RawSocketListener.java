package lorlelin.communication.client;

/**
 * Listener that is notified when raw socket communication is allowed.
 */
public interface RawSocketListener {
  /**
   * Called from the tester's thread, at most once per run, when the server answers the probe.
   */
  public void rawSocketIsAllowed();
}
