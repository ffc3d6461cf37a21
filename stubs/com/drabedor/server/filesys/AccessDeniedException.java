/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import java.io.IOException;

public class AccessDeniedException extends IOException {

  private static final long serialVersionUID = 1L;

  public AccessDeniedException() {
  }

  public AccessDeniedException(String message) {
    super(message);
  }

  public AccessDeniedException(String message, Throwable cause) {
    super(message, cause);
  }
}
