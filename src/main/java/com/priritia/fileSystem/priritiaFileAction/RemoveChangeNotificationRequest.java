/*
 * Requests removal of a change notification for a file, identified by the action ID passed to the
 * base class; it leaves the file system unchanged and is never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class RemoveChangeNotificationRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 5318438206906561329L;

	public static final int fileActionType = FileActionType.REMOVECHANGENOTIFICATIONREQUEST_TYPE;
   	
   	public RemoveChangeNotificationRequest( FileIdentifier file, int actionID ) {
   	    super( file, actionID );
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.REMOVECHANGENOTIFICATIONREQUEST_TYPE;
	}
}
