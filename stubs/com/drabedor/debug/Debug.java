/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.debug;

/** Debug output, to the configured DebugInterface or else to the console. */
public class Debug {

  private static DebugInterface output;

  public static void setDebugInterface(DebugInterface debug) {
    output = debug;
  }

  public static DebugInterface getDebugInterface() {
    return output;
  }

  public static void print(String text) {
    if (output != null)
      output.debugPrint(text);
    else
      System.out.print(text);
  }

  public static void println(String text) {
    if (output != null)
      output.debugPrintln(text);
    else
      System.out.println(text);
  }
}
