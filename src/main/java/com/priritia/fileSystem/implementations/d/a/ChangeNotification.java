package com.priritia.fileSystem.implementations.d.a;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;

/**
 * ChangeNotification is a generic file action notification.
 * ChangeNotification can be used as a base object for PririTia FileActionNotifications
 * that require a actionId and file identifier.
 *
 */
public class ChangeNotification implements PririTiaChangeNotification {
    /**
     * File action type.
     */
    protected static int fileActionType;

    /** constructor for the request object. */
    public ChangeNotification() {}

    @Override
    public int getFileActionType() {
        // fileActionType is static, so every instance and subclass returns the same value. Setting
        // it anywhere changes it for all of them.
        return fileActionType;
    }

    /**
     * Every instance permits unsecured transmission and reports that it updates the file system,
     * unless a subclass overrides it.
     */
    @Override
    public boolean allowUnsecuredTransmission() {
        return true;
    }

    // what follows is generalize action request

    private int actionID;
    private FileIdentifier file;

    /**
     * @see com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification
     */
    public int getActionID() {
        return this.actionID;
    }

    public void setActionID(int actionID) {
        this.actionID = actionID;
    }

    @Override
    public FileIdentifier getFile() {
        return this.file;
    }

    @Override
    public void setFile(FileIdentifier file) {
        this.file = file;
    }

    @Override
    public boolean updatesFileSystem() {
        return true;
    }

}
