/*
 * Notification that a file's information changed, linked to an action ID. Its flags mark it as not
 * changing the file system and as needing secured transmission.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class FileInfoChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {
	private static final long serialVersionUID = 4031342550516270853L;

	public static final int fileActionType = FileActionType.FILEINFOCHANGENOTIFICATION_TYPE;

	/**
	 * The empty form hands only a null file to the base constructor and no action ID, ready to be
	 * filled in later.
	 */
	public FileInfoChangeNotification() {
		super(null);
	}

	public FileInfoChangeNotification(FileIdentifier file, int actionID) {
		super(file, actionID);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public int getFileActionType() {
		return FileInfoChangeNotification.fileActionType;
	}
}
