/*
 * Tells of a move from one file to another: the source is kept as the base action's file and the
 * destination in a separate field that can be changed later. The action ID passed in goes to the
 * base class.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class MoveChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {

	private static final long serialVersionUID = 8441064758203384262L;
	
	public final static int fileActionType = FileActionType.MOVECHANGENOTIFICATION_TYPE;

	private FileIdentifier destinationFileIdentifier;

	public MoveChangeNotification(FileIdentifier sourceFileIdentifier, int actionID, FileIdentifier destinationFileIdentifier) {
		super(sourceFileIdentifier, actionID);
		this.destinationFileIdentifier = destinationFileIdentifier;
	}

	public FileIdentifier getDestinationFileIdentifier() {
		return destinationFileIdentifier;
	}
	
	public void setDestinationFileIdentifier(FileIdentifier destinationFileIdentifier)
	{
		this.destinationFileIdentifier = destinationFileIdentifier;
	}

	/**
	 * Returns the same object as getFile, so setFile on the base class changes the source as well.
	 */
	public FileIdentifier getSourceFileIdentifier() {
		return super.getFile();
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
