/*
 * Marks an offline-kind change notification for a file, tagged with an action ID passed to the
 * base class; it never updates the file system and must not travel unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class OfflineChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {

    private static final long serialVersionUID = 8660310798836104447L;
    
	public static final int fileActionType = FileActionType.OFFLINECHANGENOTIFICATION_TYPE;

   	public OfflineChangeNotification( FileIdentifier file, int actionID ) {
   	    super( file, actionID );
   	}

   	/**
   	 * Passes only a null file, so no action ID is given here.
   	 */
   	public OfflineChangeNotification() {
   	    super( null );
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.OFFLINECHANGENOTIFICATION_TYPE;
	}
}
