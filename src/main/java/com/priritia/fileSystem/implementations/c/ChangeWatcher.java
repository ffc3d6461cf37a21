/*
 * Declares the contract for adding and dropping a listener's watch on a file identifier, and for
 * asking whether a watch exists.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;

public interface ChangeWatcher {
	public boolean addWatch(FileIdentifier fileId, CacheAgentListener listener);
  	public boolean removeWatch(FileIdentifier fileId, CacheAgentListener listener, boolean removeAll);
  	public boolean isWatched(FileIdentifier fileId);
}
