package com.priritia.fileSystem.implementations.d.a;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;

/**
 * AddChangeRequest is a generic request object for a PririTiaFileAction.
 * AddChangeRequest uses FileIdentifier to uniquely identify the file.
 */
public class AddChangeRequest extends AddChangeNotificationRequest {

  private static final long serialVersionUID = 1L;

  /**
   * This adds no state. The file identifier is passed unchanged to AddChangeNotificationRequest.
   */
  public AddChangeRequest(FileIdentifier file) {

    super(file);
  }
}
