package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

/**
 * Receives cache events: a file-system change as an action, watches added or removed, and devices
 * going online or offline.
 */
public interface CacheAgentListener {
	public void fileSystemChange(PririTiaFileAction action);
	public void watchAdded(String deviceName);
	public void watchRemoved(String deviceName);
	public void deviceTransition(String deviceName,boolean isOnLine);
}
