package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import java.io.File;

/**
 * A file system change event.
 */
public interface FileEvent
{

  /**
   * The type of event indicating that the file has been created.
   */
  public static final int FILE_CREATED = 0x00 + 0x01;

  /**
   * The type of event indicating that the file has been deleted.
   */
  public static final int FILE_DELETED = 0x00 + 0x02;

  /**
   * The type of event indicating that the file has been modified.
   */
  public static final int FILE_MODIFIED = 0x00 + 0x04;

  /**
   * The type of event indicating that the file has been accessed.
   */
  public static final int FILE_ACCESSED = 0x00 + 0x08;

  /**
   * The type of event indicating that a file has been renamed with the old
   * name.
   */
  public static final int FILE_NAME_CHANGED_OLD = 0x00 + 0x10;

  /**
   * The type of event indicating that a file has been renamed with the new
   * name.
   */
  public static final int FILE_NAME_CHANGED_NEW = 0x00 + 0x20;

  /**
   * The type of event indicating that a file has been renamed.
   */
  public static final int FILE_RENAMED = FILE_NAME_CHANGED_OLD
    + FILE_NAME_CHANGED_NEW;

  /**
   * The type of event indicating that the size of the file has changed.
   */
  public static final int FILE_SIZE_CHANGED = 0x00 + 0x40;

  /**
   * The type of event indicating that the attributes of the file have changed.
   */
  public static final int FILE_ATTRIBUTES_CHANGED = 0x00 + 0x80;

  /**
   * The type of event indicating that the security of the file has changed.
   */
  public static final int FILE_SECURITY_CHANGED = 0x00 + 0x100;

  /**
   * The type of event indicating that the file has been relocated.
   */
  public static final int FILE_MOVED = 0x00 + 0x200;

  /**
   * The type of event indicating that the data in the file has changed.
   */
  public static final int FILE_DATA_CHANGED = 0x0 + 0x400;

  /**
   * The type of event indicating that the information about the file has changed.
   */
  public static final int FILE_INFO_CHANGED = 0x0 + 0x800;

  /**
   * The combination of the event types from FILE_CREATED up to
   * FILE_SECURITY_CHANGED.
   */
  public static final int FILE_ANY = FILE_CREATED | FILE_DELETED
    | FILE_MODIFIED | FILE_ACCESSED | FILE_NAME_CHANGED_OLD
    | FILE_NAME_CHANGED_NEW | FILE_SIZE_CHANGED | FILE_ATTRIBUTES_CHANGED
    | FILE_SECURITY_CHANGED;


  /**
   * Returns the file on which this event has occurred.
   *
   * @return the file on which this event has occurred.
   */
  public File getFile();

  /**
   * Sets the file on which this event has occurred.
   *
   * @param file the file on which this event has occurred.
   */
  public void setFile(File file);

  /**
   * Replaces the event's file with one built from the given path string.
   */
  public void setAbsolutePath(String filePath);

  /**
   * Returns the source file on which this event has occurred.
   *
   * @return the source file on which this event has occurred.
   */
  public File getSourceFile();

  /**
   * Sets the source file on which this event has occurred.
   *
   * @param file the source file on which this event has occurred.
   */
  public void setSourceFile(File file);

  /**
   * Returns the destination file on which this event has occurred.
   *
   * @return the destination file on which this event has occurred.
   */
  public File getDestinationFile();

  /**
   * Sets the destination file on which this event has occurred.
   *
   * @param file the destination file on which this event has occurred.
   */
  public void setDestinationFile(File file);

  /**
   * Returns the type of event that has occurred.
   *
   * @return one of the FILE_ constants defined in this interface.
   */
  public int getType();

  /**
   * Types are bits: FILE_RENAMED is 0x10 + 0x20 = 0x30, so a bit test for either rename half also
   * matches a paired rename. Compare with == to tell them apart. FILE_ANY is 0x1FF, so it leaves
   * out FILE_MOVED (0x200), FILE_DATA_CHANGED (0x400) and FILE_INFO_CHANGED (0x800).
   */
  public void setType(int type);

  /**
   * Return the event flags that caught this event
   *
   * @return the event flags
   */
  public int getFileMask();

}
