package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

/**
 * This class represents a PririTia notification that a file has been created
 * in its set of files.
 */

public class CreateChangeNotification extends AbstractPririTiaFileAction implements PririTiaChangeNotification {

    /** Serial suid */
    private static final long serialVersionUID = 2121642626172940959L;

    /** Enum for FileAction types. */
    public static final int fileActionType = FileActionType.CREATECHANGENOTIFICATION_TYPE;

    /**
     * The constructor for the <code>CreateChangeNotification</code> object
     * class.
     * 
     * @param file
     *            the file on which the operation is to be performed.
     * @param actionID
     *            The unique action id for this change.
     * 
     */
    public CreateChangeNotification(final FileIdentifier file, final int actionID) {
        // Passes actionID to the superclass. The default constructor below supplies none.
        super(file, actionID);
    }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CreateChangeNotification() {
        // Empty instance with a null file, filled by the caller or superclass afterwards.
        super(null);
    }


    /**
     * Unsecured transmission is not allowed for this notification.
     * 
     * @return false
     */
    public boolean allowUnsecuredTransmission() {
        return false;
    }

    /**
     * This is a read only request. Return false.
     * 
     * @return false
     */
    public boolean updatesFileSystem() {
        // Returns false, so this notification is reported as not changing the file system itself.
        return false;
    }

    /**
     * This action returns file Action Type
     * 
     * @return FileActionType for File action of type CreateChangeNotification.
     */
    public int getFileActionType() {
        // 6 marks this notification; the class adds no fields of its own, so it overrides no
        // packing methods.
        return CreateChangeNotification.fileActionType;
    }
}
