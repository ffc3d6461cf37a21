/*
 * Request to delete the identified file; it is flagged as changing the file system, is never sent
 * unsecured, and reports the delete-request type code.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class DeleteRequest extends AbstractPririTiaFileAction {
	private static final long serialVersionUID = 6148534957873480006L;

	public static final int fileActionType = FileActionType.DELETEREQUEST_TYPE;

	public DeleteRequest(FileIdentifier file) {
		super(file);
	}

	public DeleteRequest() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return true;
	}

	public int getFileActionType() {
		return DeleteRequest.fileActionType;
	}
}
