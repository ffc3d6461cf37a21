/*
 * A change notification for a copy: the inherited file field holds the source, and a second
 * FileIdentifier holds the destination. Packing writes the superclass fields and then the
 * destination. getFrom reads them back in that order, building a fresh FileIdentifier for the
 * destination.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

public class CopyChangeNotification
extends AbstractPririTiaFileAction
implements PririTiaChangeNotification
,          Packable
{
    private static final long serialVersionUID = 27380152311749211L;
    
    /**
     * Null after the no-argument constructor until getFrom fills it.
     */
    private FileIdentifier destinationFileIdentifier;

    public final static int fileActionType = FileActionType.COPYCHANGENOTIFICATION_TYPE;

    public CopyChangeNotification
    (   FileIdentifier sourceFileIdentifier
    ,   int actionId
    ,   FileIdentifier destinationFileIdentifier
    )
    {
        // Uses the given ID as is, so no global ID is drawn.
        super( sourceFileIdentifier, actionId);
        this.destinationFileIdentifier = destinationFileIdentifier;
    }
    
    /**
     * this CopyChangeNotification contains the file information for the copied
     * file.  The AbstractPririTiaFileAction.file field is the FileIdentifier
     * for the copied-from file.
     */
    public FileIdentifier getDestinationFileIdentifier() { return destinationFileIdentifier; }
    
    /**
     * Returns the same object as getFile, named for the copy's direction.
     */
    public FileIdentifier getSourceFileIdentifier() { return super.getFile(); }

    public CopyChangeNotification()
    {
        // Meant to be filled by getFrom; it draws a global ID that getFrom then replaces.
        super( null);
    }
    public boolean allowUnsecuredTransmission()
    {
        return false;
    }

    public boolean updatesFileSystem() { return false; }
 
    public int getFileActionType() { return fileActionType; }

    // Packable
    public void addTo
    (   PackedClass packer
    )
    {
        super.addTo( packer);
        destinationFileIdentifier.addTo( packer);
    }

    public void getFrom
    (   PackedClass packer
    )
            throws IOException
    {
        super.getFrom( packer);
        destinationFileIdentifier = new FileIdentifier();
        destinationFileIdentifier.getFrom( packer);
    }

}
