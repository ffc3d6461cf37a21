/*
 * Answers every connection lookup the same way, whatever the caller and destination IDs: each call
 * builds a new p from constant server settings plus the two public static IDs.
 */
package lorlelin.service.examples;

import lorlelin.communication.client.p;

public class ExampleConnectionProvider implements lorlelin.service.internal.engine.ConnectionProvider {

  /**
   * Public, static and mutable, so changing either ID alters every later getConnection result.
   */
  public static int connectionID = 302;
  public static int canID  = 100002;

  public p getConnection(long callerDeviceID, long destinationDeviceID) {
    // just give every call the same connection info right now.
    String webServerURL =  "http://webserver1.example/";
    String  connectionServerAddress = "192.168.100.111";
    int connectionServerPort = 1901;
    int applicationID = 0;
    int privateKey = 0;
    int checkKey = 78;
    return new p(webServerURL, connectionServerAddress, connectionServerPort, this.connectionID, applicationID, this.canID, privateKey, checkKey);
  }

}
