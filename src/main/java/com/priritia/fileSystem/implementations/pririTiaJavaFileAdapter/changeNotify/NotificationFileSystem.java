package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This file system has functionality to handle request to register change notification.
 * Its extension has included all basic features of its super class.
 *
 */
public class NotificationFileSystem extends com.priritia.fileSystem.FileSystemDecorator {
     
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationFileSystem.class);
     
    private NotificationHandler notificationHandler;
    /**
     * Action IDs of type 10 requests, held until their response arrives; synchronized because
     * requests and responses can arrive on different threads.
     */
    private final List actionIDList = Collections.synchronizedList(new ArrayList());
    
    /**
     * Call super() and create {@link NotificationHandler} to handle change notifications.
     * A default supplier is used.
     */
    public NotificationFileSystem() {
        this(new com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter());
    }

    /**
     * Call super() and create {@link NotificationHandler} to handle change notifications.
     */
    public NotificationFileSystem(com.priritia.fileSystem.FileSystemInterface localSupplier) {
        super(localSupplier);
        init();
    }
    
    private void init() {
        FileMonitor fileMonitor = PririTiaFileMonitorImpl.getFileMonitorInstance();

        notificationHandler = new NotificationHandler(this, fileMonitor);
    }    

    /**
     * Delegates to the super class.
     * {@inheritDoc}
     */
    public void addFileActionListener(com.priritia.fileSystem.FileActionListener listener) {
        super.addFileActionListener(listener);
    }
    
    /**
     * Delegates to the super class.
     * {@inheritDoc}
     */
    public void removeFileActionListener(com.priritia.fileSystem.FileActionListener listener) {
        super.removeFileActionListener(listener);
    }
    
    /**
     * 1) Add/remove change notification requests are handed to a notification handler
     * and are not passed on.
     * 2) The action IDs of delete requests are remembered.
     * 3) Watches of a removed session are dropped.
     * {@inheritDoc}
     */
    public void sendFileActions(List fileActions) {
        // Without a supplier every action, including watch requests, is ignored.
        if (supplier == null) {
            return;
        }
        if (CollectionUtil.isEmpty(fileActions)) {
            return;
        }
        // To keep argument fileActions intact, we copy it.
        List requestList = new ArrayList(fileActions);
        // Remove the notification request and use our notification mechanism.
        for (Iterator requestIterator = requestList.listIterator(); requestIterator.hasNext();) {
            PririTiaFileAction fileAction = (PririTiaFileAction) requestIterator.next();
            // Types 1 and 23 are handled here and never reach the supplier. Types 10 and 24 are
            // noted and still forwarded.
            if (fileAction.getFileActionType() == FileActionType.ADDCHANGENOTIFICATIONREQUEST_TYPE) {
                addChangeNotification(fileAction.getFile(), fileAction.getActionID());
                requestIterator.remove();
            } else if (fileAction.getFileActionType() == FileActionType.REMOVECHANGENOTIFICATIONREQUEST_TYPE) {
                removeChangeNotification(fileAction.getFile(), fileAction.getActionID());
                requestIterator.remove();
            } else if (fileAction.getFileActionType() == FileActionType.DELETEREQUEST_TYPE) {
                // Store the actionID in list which is mainly to cancel watching
                // of a certain dir.
                actionIDList.add(new Integer(fileAction.getActionID()));
            } else if (fileAction.getFileActionType() == FileActionType.REMOVESESSIONREQUEST_TYPE) {
                //The request is to remove file change monitor by its SessionID.
                removeSession(fileAction.getFile().getSession());
            }
        }
        // The supplier is not called when every action was consumed locally.
        if (!CollectionUtil.isEmpty(requestList)) {
            super.sendFileActions(requestList);
        }
    }

    private void removeSession(SessionIdentifier session) {
        notificationHandler.removeSession(session);
    }
    
    /**
     * If response is to delete a directory with change notification watching, all files 
     * contained in the directory have been deleted. So, we need to delete its entire watching
     * entry regarding this directory. 
     * {@inheritDoc}
     */
    public void receiveFileActions(List responseList) {
        AbstractResponse response;
        for (int i = 0, n = responseList.size(); i < n; i++) {
            Object obj = responseList.get(i);
            if (obj instanceof AbstractResponse) {
                // If the file action was a 'delete files', remove listener from it.
                response = (AbstractResponse) obj;
                // The ID is boxed so List.remove(Object) is chosen, not remove(int index). It is
                // consumed on the first response whatever the result, so a failed delete also
                // clears it.
                boolean isPendingDeletion = actionIDList.remove(new Integer(response.getActionID()));
                if (isPendingDeletion) {
                    // If file action was successful, do it; otherwise, return.
                    if (response.getResult() == AbstractPririTiaFileAction.RESULT_OK) {
                        notificationHandler.deleteDirectory(response.getFile());
                    }
                }
            }
        }
        // All responses, including those handled above, are forwarded unchanged.
        super.receiveFileActions(responseList);
    }

    private void addChangeNotification(FileIdentifier file, int actionID) {
        // A failed watch is only logged, and the request has already been removed from the
        // forwarded list.
        try {
            notificationHandler.addWatch(file, actionID);
        } catch (IOException e) {
            LOGGER.error("Fail to add change notification request.", e);
        }
    }

    private void removeChangeNotification(FileIdentifier file, int actionID) {
        notificationHandler.removeWatch(file, actionID);
    }
}
