/*
 * A change notification that carries a timeout value for a file; the long is added after the base
 * packing and read back from the same place. It never updates the file system and is never sent
 * unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class TimeoutChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {

    private static final long serialVersionUID = 6451275093356653781L;
    
    private long timeout;
    
	public static final int fileActionType = FileActionType.TIMEOUTCHANGENOTIFICATION_TYPE;

   	public TimeoutChangeNotification( FileIdentifier file, long timeout ) {
   	    super( file );
   	    this.timeout = timeout;
   	}

   	/**
   	 * Leaves the file null and the timeout at zero until getFrom fills it.
   	 */
   	public TimeoutChangeNotification() {
   	    super( null );
   	}

   	public boolean allowUnsecuredTransmission() {
   	    return false;
   	}
   	
   	public boolean updatesFileSystem() {
   	    return false;
   	}
   	
	public int getFileActionType() { 
		return FileActionType.TIMEOUTCHANGENOTIFICATION_TYPE;
	}
	
    public long getTimeout() {
    	return timeout;
    }
    
    /*****************************************************************
     * ######################       ATTENTION       ################## 
     * Must override both of addTo() and getFrom() for packing or unpacking data
     *****************************************************************/
    public void addTo( PackedClass packed ) {
    	super.addTo(packed);
    	packed.addLong(timeout);
    }
    
    /**
     * Reads the timeout right after the base fields, because that is where addTo writes it.
     */
    public void getFrom( PackedClass packed ) throws IOException {
    	super.getFrom(packed);
    	timeout = packed.getLong();
    }
    
}
