/*
 * Request to flush the identified file, counted as changing the file system and barred from
 * unsecured transmission.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class FlushFileRequest extends AbstractPririTiaFileAction {
	private static final long serialVersionUID = 3803158724326009906L;

	public static final int fileActionType = FileActionType.FLUSHFILEREQUEST_TYPE;

	public FlushFileRequest(FileIdentifier file) {
		super(file);
	}

	public FlushFileRequest() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return true;
	}

	public int getFileActionType() {
		return FlushFileRequest.fileActionType;
	}
}
