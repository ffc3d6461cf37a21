/*
 * Notification that a file's data changed, tied to the action ID it reports on. It does not change
 * the file system itself and may not be sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class FileDataChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {
	private static final long serialVersionUID = 5440762212395710834L;

	public static final int fileActionType = FileActionType.FILEDATACHANGENOTIFICATION_TYPE;

	public FileDataChangeNotification(FileIdentifier file, int actionID) {
		super(file, actionID);
	}

	/**
	 * Unlike some sibling notifications, the empty form passes an action ID of 0 explicitly
	 * together with the null file.
	 */
	public FileDataChangeNotification() {
		super(null, 0);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public int getFileActionType() {
		return FileDataChangeNotification.fileActionType;
	}
}
