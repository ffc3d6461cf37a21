/*
 * A file action whose type code, 9999, matches none of the cases in ResponseFactory, so it is
 * answered with a failed ConfirmationResponse. It does not update the file system and does not
 * allow unsecured transmission.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;

public class UnsupportedFileAction extends AbstractPririTiaFileAction {
	private static final long serialVersionUID = 795875433147318361L;

	public int getFileActionType() {
		return 9999;
	}

	public UnsupportedFileAction(FileIdentifier file) {
		super( file );
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}
}
