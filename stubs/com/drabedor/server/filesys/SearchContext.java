/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** A running directory search; the disk driver's subclass walks the entries. */
public abstract class SearchContext {

  private String searchString;
  private int maximumFiles = 0;

  public SearchContext() {
  }

  public abstract int getResumeId();

  public abstract boolean hasMoreFiles();

  public abstract boolean nextFileInfo(FileInfo info);

  public abstract String nextFileName();

  public abstract boolean restartAt(int resumeId);

  public abstract boolean restartAt(FileInfo info);

  public String getSearchString() { return searchString; }

  public void setSearchString(String searchString) { this.searchString = searchString; }

  /** @return the most entries a reply may carry, 0 for no limit */
  public int getMaximumFiles() { return maximumFiles; }

  public void setMaximumFiles(int maximumFiles) { this.maximumFiles = maximumFiles; }
}
