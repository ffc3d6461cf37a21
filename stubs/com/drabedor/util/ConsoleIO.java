/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.util;

import java.io.IOException;

/** Console input for the server's wait loop. */
public class ConsoleIO {

  /** @return true when the program has a console to read from */
  public static boolean isValid() {
    return System.console() != null;
  }

  /** @return the next character typed, or -1 at the end of input */
  public static int readCharacter() {
    try {
      return System.in.read();
    } catch (IOException ex) {
      return -1;
    }
  }
}
