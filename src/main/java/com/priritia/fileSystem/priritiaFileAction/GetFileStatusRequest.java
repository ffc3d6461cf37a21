/*
 * Asks for a file's status, carrying only the target file; it is read-only and never allowed to go
 * unencrypted.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class GetFileStatusRequest extends AbstractPririTiaFileAction {
	
	private static final long serialVersionUID = 108979273474826723L;
	
	public final static int fileActionType = FileActionType.GETFILESTATUSREQUEST_TYPE;
	
	public GetFileStatusRequest(FileIdentifier file)
	{
		super(file);
	}
	
	public GetFileStatusRequest() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}
	
	public int getFileActionType() {
		return fileActionType;
	}


}
