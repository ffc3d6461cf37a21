package com.priritia.fileSystem.implementations.d.a;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;

/**
 * This adds no fields. The session and path are passed unchanged to FileIdentifier.
 */
public class VirtualFileIdentifier extends FileIdentifier {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor using a session identifier.
   *
   * @param session The sessionIdentifier for VirtualFileIdentifier
   * @param filePathName The pathname for the VirtualFileIdentifier
   */
  public VirtualFileIdentifier(SessionIdentifier session, String filePathName) {
    super(session, filePathName);
  }
}
