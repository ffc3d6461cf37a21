/*
 * Session identifier subtype that passes the session string and name to SessionIdentifier and adds
 * no state of its own.
 */
package com.priritia.fileSystem.implementations.d.a;

import com.priritia.fileSystem.SessionIdentifier;

public class UserSession extends SessionIdentifier {

  private static final long serialVersionUID = 1L;

  /**
   * @param strSession The session
   */
  public UserSession(String strSession, String strName) {
    super(strSession, strName);
  }
}
