/*
 * Asks for a file's information, carrying only the target file; addTo and getFrom just delegate to
 * the base class, so the packed form has no fields of its own.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class GetFileInfoRequest extends AbstractPririTiaFileAction implements Packable {
	
	private static final long serialVersionUID = 508679283471826749L;
	
	public GetFileInfoRequest(FileIdentifier file)
	{
		super(file);
	}
	
	/**
	 * The empty constructor passes a null file and leaves it to getFrom to fill in.
	 */
	public GetFileInfoRequest() {
		super(null);
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}
	
	public int getFileActionType() {
		return FileActionType.GETFILEINFOREQUEST_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#addTo(com.priritia.util.performance.PackedClass)
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);
	}

	/* (non-Javadoc)
	 * @see com.priritia.util.performance.Packable#getFrom(com.priritia.util.performance.PackedClass)
	 */
	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
	}

}
