/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.debug;

import com.drabedor.util.NameValueList;

/** Where debug output goes. */
public interface DebugInterface {

  public void close();

  public void debugPrint(String text);

  public void debugPrintln(String text);

  public void initialize(NameValueList settings) throws Exception;
}
