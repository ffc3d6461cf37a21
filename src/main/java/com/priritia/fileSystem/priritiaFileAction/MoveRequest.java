/*
 * Describes a request to give a file, named by a FileIdentifier, a new path name. The request
 * changes the file system and is never allowed over an unsecured transmission.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class MoveRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 5214402799934715483L;

    private String newPathName;
	public static final int fileActionType = FileActionType.MOVEREQUEST_TYPE;

    /**
     * Leaves both the file and the new path name null; setNewPathName can supply the path
     * afterwards.
     */
    public MoveRequest() {
        super( null );
    }
    
    public MoveRequest( FileIdentifier file, String newPathName ) {
        super( file );
        this.newPathName = newPathName;
    }

    public String getNewPathName() {
        return newPathName;
    }    
    
   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return true;
   	}
   	
   	public void setNewPathName( String newPathName ) {
   	    this.newPathName = newPathName;
   	}

	/**
	 * Appends the new path name after the base description, so a missing name prints as "null".
	 */
	public String toString() {
		StringBuffer	result;
		
		result = new StringBuffer( 100 );
		result.append( super.toString() );
		result.append( " newPathName: " );
		result.append( getNewPathName() );
		return result.toString();
	}

	public int getFileActionType() { 
		return FileActionType.MOVEREQUEST_TYPE;
	}
}
