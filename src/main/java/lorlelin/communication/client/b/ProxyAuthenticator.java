/*
 * Supplies proxy credentials to the JDK's authentication callback, taking them from a shared
 * properties object, an interactive prompt, or both, with the prompt's answer replacing the
 * file's. Callers set the public static flags beforehand to choose the sources and cap how many
 * requests get answered. The credentials stay in static fields between calls, so a request with
 * neither source enabled reuses the last pair.
 */
package lorlelin.communication.client.b;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

  private static String proxyServerUsername = null;

  private static String proxyServerPassword = null;

  public static boolean doAuthenticationFromFile = false;

  public static boolean doAuthenticationFromPrompt = false;

  // -1 means no limit on the number of requests answered
  public static int retriesRemaining = -1;

  /**
   * Set when the user dismisses the prompt; nothing here clears it again.
   */
  public static boolean cancellationFromPrompt = false;


  /**
   * PasswordAuthentication takes the password as a char array.
   */
  private char[] getCharArray(String inStr) {
    char[] outCharArray = new char[inStr.length()];
    inStr.getChars(0, outCharArray.length, outCharArray, 0);
    return outCharArray;
  }


  public void saveAuthentication(String proxyServerUsername, String proxyServerPassword) {
    lorlelin.util.a.PropertyProxySettings propertyFileProxySettings = lorlelin.util.a.PropertyProxySettings.getSingleton();
    propertyFileProxySettings.setProxyUsername(proxyServerUsername);
    propertyFileProxySettings.setProxyPassword(proxyServerPassword);
  }


  protected PasswordAuthentication getPasswordAuthentication() {
    // Only a proxy is answered: an HTTP proxy, or a SOCKS proxy, which the JDK asks as a server.
    if ((getRequestorType() != RequestorType.PROXY) && !"SOCKS5".equals(getRequestingProtocol())) {
      return null;
    }
    // A budget of zero refuses outright; starting at 2 answers two requests, then returns null.
    if (retriesRemaining == 0) {
      return null;
    }
    // Negative values are never decremented, so they stay unlimited.
    if (retriesRemaining > 0) {
      retriesRemaining--;
    }
    if (doAuthenticationFromFile) {
      lorlelin.util.a.PropertyProxySettings propertyFileProxySettings = lorlelin.util.a.PropertyProxySettings.getSingleton();
      proxyServerUsername = propertyFileProxySettings.getProxyUsername(null);
      proxyServerPassword = propertyFileProxySettings.getProxyPassword(null);
    }
    if (doAuthenticationFromPrompt) {
      AuthenticationPrompt ap = new AuthenticationPrompt();
      boolean authenticationAttempted = ap.getResponse();
      if (!authenticationAttempted) {
        cancellationFromPrompt = true;
        return null;
      }
      proxyServerUsername = ap.getUsername();
      proxyServerPassword = ap.getPassword();
      if (ap.getDoSave()) {
        saveAuthentication(proxyServerUsername, proxyServerPassword);
      }
    }
    // Refused requests still used up one retry above.
    if ((proxyServerUsername == null) || (proxyServerPassword == null)) {
      return null;
    }
    return new PasswordAuthentication(proxyServerUsername, getCharArray(proxyServerPassword));
  }


}
