/*
 * Notification that a file was deleted, carrying the file and the action ID it answers. It is a
 * change notification, so it reports that it does not itself change the file system.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class DeleteChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {
	private static final long serialVersionUID = 5272797361912205525L;

	public static final int fileActionType = FileActionType.DELETECHANGENOTIFICATION_TYPE;

	public DeleteChangeNotification(FileIdentifier file, int actionID) {
		super(file, actionID);
	}

	/**
	 * Passes only a null file to the one-argument base constructor, so no action ID is supplied
	 * here.
	 */
	public DeleteChangeNotification() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public int getFileActionType() {
		return DeleteChangeNotification.fileActionType;
	}
}
