/*
 * Carries a request to open a file together with the access value granted for it, and extends the
 * base packing so that value travels with the file. It does not update the file system and is
 * never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class OpenRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 7037247945639620607L;
    
    private int grantedAccess;
	public static final int fileActionType = FileActionType.OPENREQUEST_TYPE;

   	/**
   	 * Starts with no file and a granted access of zero until getFrom fills it.
   	 */
   	public OpenRequest() {
   	    super( null );
   	    grantedAccess = 0;
   	}

   	public OpenRequest( FileIdentifier file, int grantedAccess ) {
   	    super( file );
   	    this.grantedAccess = grantedAccess;
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}

   	public int getGrantedAccess() {
   	    return grantedAccess;
   	}
   	
   	public int getFileActionType() { 
   		return FileActionType.OPENREQUEST_TYPE;
   	}
    
    /**
     * The granted access is appended after the base fields, so getFrom must read it back in that
     * same position.
     */
    public void addTo( PackedClass packed ) {
        super.addTo( packed );
        packed.addInt( grantedAccess );
    }
    
    public void getFrom( PackedClass packed ) throws IOException {
        super.getFrom( packed );
        grantedAccess = packed.getInt();
    }
}
