package lorlelin.webTop.client.gui.panel;

/**
 * Callback of the log-in frame ({@link AuthenticationFrame}): told how the user's log-in ended.
 */
public interface AuthenticationCallback {

  /**
   * The frame has closed: true once the user is authenticated, false when the user gave up.
   */
  public void authenticationDone(boolean isSuccessful);

  /**
   * A log-in was tried and refused (wrong username or password); the frame stays open.
   */
  public void authenticationAttemptedButFailed();

  /**
   * A log-in could not be checked (the server could not be reached); the frame stays open.
   */
  public void authenticationNotAllowed();
}
