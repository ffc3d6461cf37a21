/*
 * Request to create a directory at the given file identifier; it declares that it changes the file
 * system, refuses unsecured transmission, and reports the directory-creation code from
 * FileActionType as its type.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class CreateDirectoryRequest extends AbstractPririTiaFileAction {
	private static final long serialVersionUID = 89498641410612503L;

	public static final int fileActionType = FileActionType.CREATEDIRECTORYREQUEST_TYPE;

	public CreateDirectoryRequest(FileIdentifier file) {
		super(file);
	}

	/**
	 * No-argument form passes only a null file to the base, giving an empty instance whose fields
	 * are filled in later.
	 */
	public CreateDirectoryRequest() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return true;
	}

	public int getFileActionType() {
		return CreateDirectoryRequest.fileActionType;
	}
}
