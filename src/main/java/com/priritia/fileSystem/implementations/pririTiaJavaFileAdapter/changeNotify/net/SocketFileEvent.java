/*
 * Holds one file change event received over the socket. It carries the changed file, an optional
 * destination file for renames, an integer event type and a mask, and keeps the producing object
 * as the EventObject source. The two constructors differ only in whether a destination is set, and
 * the setters let a caller replace any of these values after construction.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.net;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent;

import java.io.File;
import java.util.EventObject;

/**
 * File change event built from a notification received over the socket.
 * Rename events also carry a destination file.
 */

public class SocketFileEvent extends EventObject implements FileEvent {
	private static final long serialVersionUID = -5390141230498702025L;

  /**
   * getFile and getSourceFile both return this one field, and setFile, setSourceFile and
   * setAbsolutePath all overwrite it.
   */
  private File file;
  /**
   * Stays null unless the five-argument constructor or setDestinationFile supplies it; the monitor
   * sets it only for type 48 rename events.
   */
  private File destFile;
  private int  fileType;
	private int  fileMask;


 /**
   * Creates a new instance of SocketFileEvent
   *
   * @param file the file that changed
   * @param type the type of event that occured
   * @param fileMask the FileMonitor bit mask for the file event.
   * @param source the object that produced the event
   */
  public SocketFileEvent(File file, int type, int fileMask, Object source) {
    super(source);
    this.file = file;
    this.fileType = type;
    this.fileMask = fileMask;
    this.destFile = null;
  }


    /**
   * Creates a new instance of SocketFileEvent with a destination file
   * 
   * @param sourse the file that changed
   * @param dest the destination file of a rename
   * @param type the type of event that occured
   * @param fileMask the FileMonitor bit mask for the file event.
   * @param source the object that produced the event
   */
  public SocketFileEvent(File sourse, File dest, int type, int fileMask, Object source) {
    super(source);
    this.file = sourse;
    this.fileType = type;
    this.fileMask = fileMask;
    this.destFile = dest;
  }


  /**
   * Returns file for this event.
   */
  public File getSourceFile() {
    return this.file;
  }

  public void setSourceFile(File file){
    this.file = file;
  }


  /**
   * Returns destination file for rename.
   */
  public File getDestinationFile() {
    return this.destFile;
  }

  public void setDestinationFile(File file){
    this.destFile = file;
  }


  /**
   * Returns file for this event.
   */
  public File getFile() {
    return this.file;
  }


  public void setFile(File file) {
    this.file = file;
  }


  public void setAbsolutePath(String absolutePath) {
    // Builds a new File from the path string and replaces the previous file; creating a File does
    // not check that the path exists.
    this.file = new File(absolutePath);
  }


  public int getType(){
    return this.fileType;
  }


  public void setType(int type){
    this.fileType = type;
  }


  public int getFileMask() {

    return this.fileMask;
  }


  public void setFileMask(int fileMask) {
    this.fileMask = fileMask;
  }

  public String toString() {
    // Leaves out the destination and the mask, so a rename prints only its source file and type
    // 48.
    return "SocketFileEvent: " + this.file + ":" + this.fileType;
  }
}
