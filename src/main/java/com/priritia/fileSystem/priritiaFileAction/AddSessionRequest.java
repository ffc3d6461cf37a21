/*
 * A request carrying only a file and a fresh global action ID, both packed and printed by the
 * superclass. It does not update the file system and may not go unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

/**
 * Request to add a session at the device.
 */

public class AddSessionRequest
extends AbstractPririTiaFileAction
{
    private static final long serialVersionUID = 6575157601666951971L;

    public static final int fileActionType = FileActionType.ADDSESSIONREQUES_TTYPE;

    public AddSessionRequest
    (   FileIdentifier file
    )
    {
        super( file);
    }

    /**
     * Supports Exertion.
     */
    public AddSessionRequest()
    {
        // Null file; a later getFrom fills the file and replaces the drawn ID.
        super( null);
    }

    public boolean allowUnsecuredTransmission()
    {
        return false;
    }

    public boolean updatesFileSystem() { return false; }
 
    public int getFileActionType() { return fileActionType; }
}
