/*
 * Requests that a session tied to a file be removed; the action neither updates the file system
 * nor may be sent without security.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class RemoveSessionRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 4897002256888742906L;
    
	public static final int fileActionType = FileActionType.REMOVESESSIONREQUEST_TYPE;

   	public RemoveSessionRequest( FileIdentifier file ) {
   	    super( file );
   	}

   	/**
   	 * Creates the request with a null file.
   	 */
   	public RemoveSessionRequest() {
   	    super( null );
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.REMOVESESSIONREQUEST_TYPE;
	}
}
