/*
 * Disk-information request that reuses the file-info request's fields and encoding and changes
 * only the type code it reports, 31 rather than the file-info code.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class GetDiskInfoRequest extends GetFileInfoRequest {
	private static final long serialVersionUID = 6015002124623794414L;

	/**
	 * Relies on the superclass's no-argument constructor to leave the file unset.
	 */
	public GetDiskInfoRequest() {
	}

	public GetDiskInfoRequest(FileIdentifier file) {
		super(file);
	}

	public int getFileActionType() {
		return FileActionType.GETDISKINFOREQUEST_TYPE;
	}
}
