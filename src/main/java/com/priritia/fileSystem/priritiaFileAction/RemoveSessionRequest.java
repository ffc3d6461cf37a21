package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class RemoveSessionRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 4897002256888742906L;
    
	public static final int fileActionType = 24;

   	public RemoveSessionRequest( FileIdentifier file ) {
   	    super( file );
   	}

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
		return 24;
	}
}
