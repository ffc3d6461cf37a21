package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * Copies the specified file to the specified location.
 */
public class CopyRequest extends AbstractPririTiaFileAction implements Packable
{
    private static final long serialVersionUID = 2926876524475375520L;
    

    private String newPathName;
    
    public final static int fileActionType = FileActionType.COPYREQUEST_TYPE;

    /**
     *
     * @param   file    file or directory to be copied.
     * @param   newPathName the target file name or directory, specified as a
     * full path name.
     */
    public CopyRequest( FileIdentifier file, String newPathName )
    {
        super( file );
        this.newPathName = newPathName;
    }

    /**
     * supports Exertion
     */
    public CopyRequest()
    {
        // newPathName stays null until getFrom sets it.
        super( null);
    }

    public String getNewPathName()
    {
        return( newPathName );
    }

    public boolean allowUnsecuredTransmission()
    {
        return false;
    };

    /**
     * Among the actions shown, this is the only one that reports it updates the file system.
     */
    public boolean updatesFileSystem() { return true; }
 
    public int getFileActionType() { return fileActionType; }

    // Packable
    public void addTo
    (   PackedClass packer
    )
    {
        super.addTo( packer);
        // Written after the base fields; getFrom reads it back in the same position.
        packer.addString( newPathName);
    }

    public void getFrom
    (   PackedClass packer
    )
            throws IOException
    {
        super.getFrom( packer);
        newPathName = packer.getString();
    }

}
