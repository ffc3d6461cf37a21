/*
 * Asks the device to register this user for change notifications on a file. It carries only the
 * superclass fields, reports that it does not update the file system, and may not be sent
 * unsecured.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class AddChangeNotificationRequest extends AbstractPririTiaFileAction
{
    private static final long serialVersionUID = 6397061156346897555L;
    
    public static final int fileActionType = FileActionType.ADDCHANGENOTIFICATIONREQUEST_TYPE;

    /**
     * Creates a request to the device to add this user as a change notification
     * recipient.
     */
    public AddChangeNotificationRequest(FileIdentifier file, int actionId)
    {
        super( file, actionId);
    }

    /**
     * Supports Exertion.
     */
    public AddChangeNotificationRequest()
    {
        // Null file plus a drawn global ID; a later getFrom replaces both.
        super( null);
    }

    public AddChangeNotificationRequest(FileIdentifier file)
    {
        // Draws a new ID from the global generator and passes it to the two-argument superclass
        // constructor.
        super( file, GlobalActionID.getInstance().createNewID());
    }

    public boolean allowUnsecuredTransmission()
    {
        return false;
    };

    public boolean updatesFileSystem() { return false; }
 
    public int getFileActionType() { return fileActionType; }
}
