/*
 * A close request carrying only a file and a fresh global action ID. Its addTo and getFrom just
 * delegate, so its packed form is exactly the superclass's file and ID. It reports that it does
 * not update the file system and may not be sent unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * Closes the file.
 */
public class CloseRequest extends AbstractPririTiaFileAction implements Packable
{
    private static final long serialVersionUID = 7968231691954355840L;
    

    public static final int fileActionType = FileActionType.CLOSEREQUEST_TYPE;

    public CloseRequest(FileIdentifier fileId)
    {
        super( fileId);
    }

    /**
     * supports Exertion
     */
    public CloseRequest()
    {
        // Builds an empty instance whose file and ID a later getFrom overwrites; the constructor
        // still uses up one global ID.
        super( null);
    }

    public boolean allowUnsecuredTransmission()
    {
        return false;
    }

    public boolean updatesFileSystem() { return false; }
 
    public int getFileActionType() { return fileActionType; }

    //added for Packable
    public void addTo( PackedClass pc)
    {
        super.addTo( pc);
        // handled by superclass
    }

    public void getFrom( PackedClass pc) throws IOException
    {
        super.getFrom( pc);
        // handled by superclass
    }

}
