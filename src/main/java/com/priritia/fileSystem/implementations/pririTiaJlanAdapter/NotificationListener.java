package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;

import java.util.List;

/**
 * <p>
 * Title: NotificationListener
 * </p>
 * 
 * <p>
 * Description: The interface to listen file change notification and file delete
 * event.
 * </p>
 */

public interface NotificationListener {
  /**
   * NotificationHandler casts each element to PririTiaChangeNotification.
   */
  void notifyChange(List fileIdentifers);

  /**
   * Stops watching the given file or folder.
   */
  void fileDelete(FileIdentifier file);
}
