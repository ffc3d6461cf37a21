/*
 * Marks an online-kind change notification for a file, carrying the action ID handed to the base
 * class; it leaves the file system untouched and is never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class OnlineChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {

    private static final long serialVersionUID = 1824950136819189807L;
    
	public static final int fileActionType = FileActionType.ONLINECHANGENOTIFICATION_TYPE;

   	public OnlineChangeNotification( FileIdentifier file, int actionID ) {
   	    super( file, actionID );
   	}

   	/**
   	 * Passes only a null file, so no action ID is supplied by this constructor.
   	 */
   	public OnlineChangeNotification() {
   	    super( null );
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.ONLINECHANGENOTIFICATION_TYPE;
	}
}
