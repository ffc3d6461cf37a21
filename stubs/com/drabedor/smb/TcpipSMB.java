/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb;

/** Where SMB clients find the native SMB server. */
public class TcpipSMB {

  public static final int PORT = 445;

  private static int port = PORT;
  private static boolean useDynamicPortLogic = false;

  public static void setPort(int newPort) { port = newPort; }

  public static int getPort() { return port; }

  public static void setUseDynamicPortLogic(boolean dynamic) { useDynamicPortLogic = dynamic; }

  public static boolean isUseDynamicPortLogic() { return useDynamicPortLogic; }
}
