/*
 * Finds a working route to a test URL by trying a direct connection, then the proxy stored in the
 * property file, then the system's native proxy, and writes the chosen proxy into the JVM's http
 * and https system properties. Each proxy candidate goes through setAllProxySettings to set those
 * properties, then through testUrlWithAuthentication. That method installs a ProxyAuthenticator
 * and escalates from cached to file to prompted credentials by toggling that class's static flags
 * around each fetch. A success with native settings is copied to the property file by
 * setProxyProperties. All state lives in JVM system properties and ProxyAuthenticator statics, so
 * the order of these steps matters.
 */
package lorlelin.communication.client.b;

import java.net.Authenticator;
import java.util.Properties;

import lorlelin.util.a.ProxySettings;
import lorlelin.util.UrlContentsFetcher;

public class ProxyConfiguration {



  private static boolean isLoadable(String url) {
    return isLoadable(url, TIMEOUT_DEFAULT);
  }


  /**
   * A fetch counts as success only when it returns non-empty content; null or "" fail. Only the
   * first 100 characters are logged, so a 250-character reply prints characters 0 to 99.
   */
  private static boolean isLoadable(String url, int timeout) {
    UrlContentsFetcher fetcher = new UrlContentsFetcher(url, timeout);
    String results = fetcher.getContentsString();
    boolean badResults = ((results == null) || (results.length() == 0));
    String displayStr;
    if (badResults) {
      displayStr = "NULL";
    }
    else {
      int maxLength = 100;
      if (results.length() < maxLength) {
        displayStr = results;
      }
      else {
        displayStr = results.substring(0,maxLength);
      }
    }
    System.out.println("ProxyConfiguration got result: " + displayStr);
    return !badResults;
  }


  /** Returns true if and only if the testServerURL is retrievable.
      The following are tried in order:
      1. no proxy configuration at all.
      2. the proxy configuration stored in the property file, tested with testUrlWithAuthentication.
      3. the system proxy settings, tested with testUrlWithAuthentication.
      If the system proxy settings succeed, they are saved to the property file.
  */
  public static boolean setAllProxySettings(String testServerURL) {
    boolean isSuccessful;
    System.out.println("PROXY Trying no configuration");
    isSuccessful = isLoadable(testServerURL);
    if (isSuccessful) {
      System.out.println("PROXY w/ no configuration: succeeded in getting contents of " + testServerURL);
      return true;
    }
    // Reached only when the direct fetch fails. Both sources share the ProxySettings type, so one
    // setup-and-test path serves both.
    ProxySettings propertyFileProxySettings = lorlelin.util.a.PropertyProxySettings.getSingleton();
    ProxySettings systemProxySettings = lorlelin.util.a.NativeProxySettings.getSingleton();
    boolean isProxySet;
    System.out.println("PROXY Trying property file");
    // If the file holds no server for any protocol, no test runs and the system settings are tried
    // next.
    isProxySet = setAllProxySettings(propertyFileProxySettings);
    if (isProxySet) {
      isSuccessful = testUrlWithAuthentication(testServerURL);
    } else {
      isSuccessful = false;
    }
    if (isSuccessful) {
      System.out.println("PROXY using prop file: succeeded in getting contents of " + testServerURL);
      return true;
    }
    System.out.println("PROXY Trying system settings");
    isProxySet = setAllProxySettings(systemProxySettings);
    if (isProxySet) {
      isSuccessful = testUrlWithAuthentication(testServerURL);
    } else {
      isSuccessful = false;
    }
    if (isSuccessful) {
      // Only the system path is persisted, since the file path's settings already come from there.
      setProxyProperties();
      System.out.println("PROXY using system settings: succeeded in getting contents of " + testServerURL);
      return true;
    }
    System.out.println("PROXY : failed in getting contents of " + testServerURL);
    return isSuccessful;
  }


  /**
   * Copies each system value only when present, treating the getters' defaults null and -1 as
   * absent. An existing file value is therefore kept rather than erased when the system has none.
   */
  private static void setProxyProperties() {
    System.out.println("PROXY : saving system settings to property file");
    ProxySettings systemProxySettings = lorlelin.util.a.NativeProxySettings.getSingleton();
    lorlelin.util.a.PropertyProxySettings propertyFileProxySettings = lorlelin.util.a.PropertyProxySettings.getSingleton();
    String servername = systemProxySettings.getGeneralProxyServername(null);
    if (servername != null) {
      propertyFileProxySettings.setGeneralProxyServername(servername);
    }
    int port = systemProxySettings.getGeneralProxyPort(-1);
    if (port != -1) {
      propertyFileProxySettings.setGeneralProxyPort(port);
    }
    servername = systemProxySettings.getProtocolProxyServername(PROTOCOL_HTTP, null);
    if (servername != null) {
      propertyFileProxySettings.setProtocolProxyServername(PROTOCOL_HTTP, servername);
    }
    port = systemProxySettings.getProtocolProxyPort(PROTOCOL_HTTP, -1);
    if (port != -1) {
      propertyFileProxySettings.setProtocolProxyPort(PROTOCOL_HTTP, port);
    }
    servername = systemProxySettings.getProtocolProxyServername(PROTOCOL_HTTPS, null);
    if (servername != null) {
      propertyFileProxySettings.setProtocolProxyServername(PROTOCOL_HTTPS, servername);
    }
    port = systemProxySettings.getProtocolProxyPort(PROTOCOL_HTTPS, -1);
    if (port != -1) {
      propertyFileProxySettings.setProtocolProxyPort(PROTOCOL_HTTPS, port);
    }
  }

  
  /**
   * Each phase sets retriesRemaining to 3, so the authenticator answers at most three challenges
   * during one fetch. It then restores -1 so later connections are not limited.
   */
  public static boolean testUrlWithAuthentication(String testServerURL) {
    boolean isSuccessful;
    // The new authenticator becomes the JVM-wide default for all later HTTP authentication, not
    // only for this test.
    Authenticator.setDefault(new ProxyAuthenticator());
    System.out.println("PROXY w/ no authentication: switched to no authentication");
    ProxyAuthenticator.retriesRemaining = 3;
    // Both flags are off here, so the authenticator answers only with credentials cached by
    // earlier calls, or with null.
    isSuccessful = isLoadable(testServerURL);
    ProxyAuthenticator.retriesRemaining = -1;
    if (isSuccessful) {
      System.out.println("PROXY w/ no authentication: succeeded in getting contents of " + testServerURL);
      return true;
    }
    System.out.println("PROXY w/ no authentication: failed after 3 tries to get contents of " + testServerURL);
    System.out.println("PROXY w/ file authentication: Switched authentication mode to file");
    ProxyAuthenticator.doAuthenticationFromFile = true;
    ProxyAuthenticator.retriesRemaining = 3;
    isSuccessful = isLoadable(testServerURL);
    ProxyAuthenticator.retriesRemaining = -1;
    ProxyAuthenticator.doAuthenticationFromFile = false;
    if (isSuccessful) {
      System.out.println("PROXY w/ file authentication: succeeded in getting contents of " + testServerURL);
      return true;
    }
    System.out.println("PROXY w/ file authentication: failed after 3 tries to get contents of "+ testServerURL);
    System.out.println("PROXY w/ prompt authentication: Switched authentication mode to prompt");
    ProxyAuthenticator.doAuthenticationFromPrompt = true;
    // Up to three prompt rounds, each a fetch with the 60-second timeout that may raise the prompt
    // up to three times. The loop ends early on success or when the user cancels.
    for (int attempt = 0; attempt < 3; attempt++) {
      System.out.println("PROXY w/ prompt authentication: Iteration: "+attempt);
      ProxyAuthenticator.retriesRemaining = 3;
      isSuccessful = isLoadable(testServerURL, TIMEOUT_WITH_GUI);
      ProxyAuthenticator.retriesRemaining = -1;
      if (ProxyAuthenticator.cancellationFromPrompt || isSuccessful) {
        break;
      }
    }
    // Clearing the flag keeps later authentication requests from opening the window; they fall
    // back to the cached credentials.
    ProxyAuthenticator.doAuthenticationFromPrompt = false;
    if (isSuccessful) {
      System.out.println("PROXY w/ prompt authentication: succeeded in getting contents of " + testServerURL);
      return true;
    }
    System.out.println("PROXY w/ prompt authentication: failed after 3 tries to get contents of "+ testServerURL);
    return false;
  }


  /**
   * Sets socksProxyHost and socksProxyPort from the general server only. Nothing changes without a
   * general server, and a missing port becomes "8080".
   */
  public static void setSocksProxyProperties(ProxySettings proxySettings) {
    String servername = proxySettings.getGeneralProxyServername(null);
    int port = proxySettings.getGeneralProxyPort(-1);
    if (servername == null) {
      return;
    }
    Properties sysProperties = System.getProperties();
    sysProperties.put("socksProxyHost", servername);
    sysProperties.put("socksProxyPort", (port != -1) ? Integer.toString(port) : "8080");
  }

  /**
   * All three calls run before the results are combined, so both http and https properties are
   * written even when the first succeeds. Returns true if any of them found a server.
   */
  public static boolean setAllProxySettings(ProxySettings proxySettings) {
    boolean httpSet = setProxySettings(PROTOCOL_HTTP, proxySettings);
    boolean httpsSet = setProxySettings(PROTOCOL_HTTPS, proxySettings);
    boolean generalSet = setProxySettings(null, proxySettings);
    System.out.println("Set ProxyConfiguration for http: " + httpSet + " https: " + httpsSet + ", general: " + generalSet);
    return httpSet || httpsSet || generalSet;
  }


   /**
    * For a named protocol, a missing protocol-specific server falls back to the general server and
    * port together, so a protocol port is never paired with the general host. For example, with no
    * https entry but a general server on port 3128, https.proxyHost gets that server and
    * https.proxyPort gets 3128.
    */
   public static boolean setProxySettings(String protocol, ProxySettings proxySettings) {
    String servername;
    int port;
    if (protocol == null) {
      servername = proxySettings.getGeneralProxyServername(null);
      port = proxySettings.getGeneralProxyPort(-1);
      if (servername == null) {
        return false;
      }
    } else {
      servername = proxySettings.getProtocolProxyServername(protocol, null);
      port = proxySettings.getProtocolProxyPort(protocol, -1);
      if (servername == null) {
        servername = proxySettings.getGeneralProxyServername(null);
        port = proxySettings.getGeneralProxyPort(-1);
      }
      if (servername == null) {
        return false;
      }
    }
    System.out.println("Got Proxy Server for protocol: " + protocol + " servername: " + servername + " Port: " + port);
    setJavaProxyProperties(protocol, servername, port);
    return true;
  }


  /**
   * A null protocol returns immediately, so the general call in setAllProxySettings writes no
   * properties, and general settings reach the JVM only through the per-protocol fallback.
   * Otherwise it writes protocol-prefixed keys such as https.proxySet, https.proxyHost and
   * https.proxyPort.
   */
  private static void setJavaProxyProperties(String protocol, String servername, int port) {
    if (protocol == null) {
      return;
    }
    String prefixStr = "";
    if (protocol != null) {
      prefixStr = protocol + ".";
    }
    Properties sysProperties = System.getProperties();
    if (servername == null) {
      sysProperties.remove(prefixStr + "proxySet");
    }
    else {
      System.out.println("Java Properties for protocol: " + protocol + " servername: " + servername + " Port: " + port);
      sysProperties.put(prefixStr + "proxySet", "true");
      sysProperties.put(prefixStr + "proxyHost", servername);
      sysProperties.put(prefixStr + "proxyPort", Integer.toString(port));
    }
  }


  private static final String PROTOCOL_HTTP = "http";

  private static final String PROTOCOL_HTTPS = "https";

  /**
   * Timeouts in milliseconds passed to UrlContentsFetcher: 10 seconds normally, 60 seconds for
   * fetches during which the prompt may be waiting on the user.
   */
  public static final int TIMEOUT_DEFAULT = 10*1000;

  public static final int TIMEOUT_WITH_GUI = 60*1000;


}
