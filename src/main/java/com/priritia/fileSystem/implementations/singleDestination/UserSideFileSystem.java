package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the user side in the network. It creates a PririTiaFileAction and send it over network.
 */
public class UserSideFileSystem extends FileSystemDecorator {
    /**
     * the log identifier
     */
    private static transient Logger log = LoggerFactory.getLogger(UserSideFileSystem.class);

    /**
     * the Session Identifier of this user
     */
    private SessionIdentifier sessionID;

    /**
     * The constructor of FileSystem.
     * @param supplier the entity that provides network service to this FileSystem
     * @param sessionIdentifier This SessionIdentifier is used to identify this FileSystem.
     */
    public UserSideFileSystem(FileSystemInterface supplier, SessionIdentifier sessionIdentifier) {
        // sessionID is set before sendFirstFileAction runs, because that method builds the file
        // identifier from it.
        super(supplier);
        sessionID = sessionIdentifier;

        // The request goes out from inside the constructor, before the caller gets the object
        // back.
        sendFirstFileAction();
    }

    /**
     * Sends a GetFileInfoRequest to the supplier.
     */
    private void sendFirstFileAction() {
        //construct a FileIdentifier
        FileIdentifier file = new FileIdentifier(
                this.sessionID,
                "/D371181/test.txt");

        //construct a GetFileInfoRequest from the FileIdentifier
        GetFileInfoRequest sendAction = new GetFileInfoRequest(file);

        //pack the PririTiaFileAction to a List and send to the supplier
        List dummyAction = new ArrayList();
        dummyAction.add(sendAction);
        // The list holds exactly one GetFileInfoRequest for "/D371181/test.txt" under this user's
        // own session.
        this.supplier.sendFileActions(dummyAction);
    }

    /**
     * Receives a set of PririTiaFileActions from the network and logs them.
     * @param actions List of PririTiaFileAction(s) to be read.
     */
    public void receiveFileActions(List actions) {
       // Only logs the actions; nothing is sent back.
       log.info("Receive FileActions： " + actions);
    }
}
