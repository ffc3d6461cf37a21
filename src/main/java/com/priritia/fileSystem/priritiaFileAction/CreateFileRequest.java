/*
 * Request to create a file at the given identifier, marked as changing the file system and not
 * allowed over unsecured transmission. It takes part in the packed encoding, but it adds no fields
 * of its own, so its packed form is exactly the base action's.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class CreateFileRequest extends AbstractPririTiaFileAction implements Packable {
	private static final long serialVersionUID = 9029596192880787490L;

	public static final int fileActionType = FileActionType.CREATEFILEREQUEST_TYPE;

	public CreateFileRequest() {
		super(null);
	}

	public CreateFileRequest(FileIdentifier file) {
		super(file);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return true;
	}

	public int getFileActionType() {
		return CreateFileRequest.fileActionType;
	}
	
	/**
	 * Writes nothing beyond the base fields, so getFrom must likewise read only the base fields to
	 * stay in step with this layout.
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);
	}

	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
	}
}
