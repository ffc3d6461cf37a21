/*
 * Requests that a file be cut to a given size; the size is packed after the base fields and read
 * back in that order. The action updates the file system and is never sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class TruncateFileRequest extends AbstractPririTiaFileAction {

    private static final long serialVersionUID = 7148441627388654417L;
    
    private long size;
	public static final int fileActionType = FileActionType.TRUNCATEFILEREQUEST_TYPE;

   	public TruncateFileRequest( FileIdentifier file, long size ) {
   	    super( file );
   	    this.size = size;
   	}

    /**
     * Size stays zero until getFrom reads it from a packed stream.
     */
    public TruncateFileRequest() {
        super( null );
    }

    public long getSize() {
        return size;
    }

    public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return true;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.TRUNCATEFILEREQUEST_TYPE;
	}

	/*****************************************************************
     * ######################       ATTENTION       ################## 
     * Must override both of addTo() and getFrom() for packing or unpacking data
     *****************************************************************/
    public void addTo( PackedClass packed ) {
        super.addTo( packed );
        packed.addLong( size );
    }
    
    /**
     * Must read the size at the point where addTo wrote it, directly after the base fields.
     */
    public void getFrom( PackedClass packed ) throws IOException {
        super.getFrom( packed );
        size = packed.getLong();
    }

}
