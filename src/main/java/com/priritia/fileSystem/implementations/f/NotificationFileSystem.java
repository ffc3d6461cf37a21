/*
 * Wraps another file system and feeds it simulated change notifications for testing. Outbound add
 * and remove notification requests are kept in a local list instead of being passed down, and
 * every other action is forwarded. A helper built on the wrapped file system creates the
 * notifications. notifyChange and notifyRoot step through fixed sequences, stamp each notification
 * with the action ID of the newest request, and pass it upward through receiveFileActions as if it
 * came from below. The constructor also starts a separate thread running a NotificationRunner that
 * is given this instance.
 */
package com.priritia.fileSystem.implementations.f;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>This class adds simulated change notification generation on top of the
 * wrapped file system. For testing only.</p>
 */
public class NotificationFileSystem extends com.priritia.fileSystem.FileSystemDecorator {

    private static Logger log = LoggerFactory.getLogger(NotificationFileSystem.class);

    /**
     * Holds AddChangeNotificationRequest objects in the order they were added; add and remove are
     * synchronized on this instance, and the last element supplies the request ID for generated
     * notifications.
     */
    private List changeNotificationRequests = new ArrayList();

    private NotificationRunner timer = new NotificationRunner(this);

    private NotificationSimulatorHelper notificationGenerator = null;

    /**
     * Index of the last change notification step; it starts at -1 so the first notifyChange call
     * builds case 0, and it is never reset, so at most six change notifications are produced over
     * the object's life.
     */
    private int changeType = -1;
    /**
     * Same scheme for root notifications, with two steps: offline, then online.
     */
    private int rootType = -1;

    public NotificationFileSystem(com.priritia.fileSystem.FileSystemInterface fileSystem) {
        // init the parent file system
        super(fileSystem);
        this.notificationGenerator = new NotificationSimulatorHelper(fileSystem);
        this.notificationGenerator.setRootFiles();
        // start the timer
        Thread thread = new Thread(this.timer);
        // The thread starts before any request has been added; notifyChange and notifyRoot return
        // at once while the request list is empty.
        thread.start();
    }

    public void sendFileActions(List fileActions) {
        if (fileActions == null || fileActions.size() == 0) {
            return;
        }

        List tmpFileActions = new ArrayList();
        for (int i = 0; i < fileActions.size(); i++) {
            Object fileAction = fileActions.get(i);
            if (fileAction instanceof AddChangeNotificationRequest) {
                // add a notification Request
                addChangeNotificationRequest((AddChangeNotificationRequest) fileAction);
            } else if (fileAction instanceof RemoveChangeNotificationRequest) {
                removeChangeNotificationRequest((RemoveChangeNotificationRequest) fileAction);
            } else {
                // Only actions that are not notification requests go down; if the list held
                // nothing else, the wrapped file system is still called, with an empty list.
                tmpFileActions.add(fileAction);
            }
        }

        // send out the unknown file action
        super.sendFileActions(tmpFileActions);
    }

    /**
     * Duplicates are kept, and a later request replaces earlier ones as the source of the ID used
     * by notifyChange and notifyRoot.
     */
    private synchronized void addChangeNotificationRequest(AddChangeNotificationRequest request) {
        try {
            this.changeNotificationRequests.add(request);
        } catch (Exception e) {
            log.info("Init notificationGenerator fail.");
            log.error(e);
        }
    }

    private synchronized void removeChangeNotificationRequest(RemoveChangeNotificationRequest request) {
        // The remove request carries the file and action ID of the add request it ends. Nothing
        // happens when no such add request is in the list; otherwise only the first is removed.
        if (this.changeNotificationRequests == null) {
            return;
        }

        for (Iterator iter = this.changeNotificationRequests.iterator(); iter.hasNext();) {
            AddChangeNotificationRequest added = (AddChangeNotificationRequest) iter.next();
            if (added.getActionID() == request.getActionID() && request.getFile().equals(added.getFile())) {
                iter.remove();
                return;
            }
        }
    }

    /**
     * This method affected by this.changeType and this.changeNotificationRequests
     */
    void notifyChange() {
        // Test whether have the request
        if (this.changeNotificationRequests == null || this.changeNotificationRequests.size() == 0) {
            return;
        }

        // The newest request supplies the ID; for example, after requests with IDs 7 and 9 are
        // added, notifications carry 9 until the request with ID 9 is removed.
        AddChangeNotificationRequest request = (AddChangeNotificationRequest) this.changeNotificationRequests.get(this.changeNotificationRequests.size() - 1);
        final int requestID = request.getActionID();

        // Get Specified file
        FileIdentifier file = (FileIdentifier) this.notificationGenerator.getRootFiles().get(0);

        // Test if finished more notification is needed.
        if (this.changeType == 5) {
            return;
        }

        // The counter moves before the notification is built, so a step whose generator throws is
        // skipped rather than retried; from -1 the first call builds a create notification, the
        // sixth a delete, and the seventh returns at the check above.
        this.changeType++;
        // Generate the next change notification according to changeType
        try {
            PririTiaChangeNotification notification = null;
            switch (this.changeType) {
                case 0:
                    notification = this.notificationGenerator.getCreateChangeNotification(file, requestID);
                    break;
                case 1:
                    notification = this.notificationGenerator.getFileDataChangeNotification(file, requestID);
                    break;
                case 2:
                    notification = this.notificationGenerator.getFileInfoChangeNotification(file, requestID);
                    break;
                case 3:
                    notification = this.notificationGenerator.getMoveChangeNotification(file, requestID);
                    break;
                case 4:
                    notification = this.notificationGenerator.getCopyChangeNotification(file, requestID);
                    break;
                case 5:
                    notification = this.notificationGenerator.getDeleteChangeNotification(file, requestID);
                    break;
            }

            notify(notification);
        } catch (PririTiaException e) {
            log.info("An exception in create simulated change notification.");
            log.error(e);
        }
    }

    /**
     * This method affected by this.rootType and this.changeNotificationRequests
     */
    void notifyRoot() {
        // Test whether have the request
        if (this.changeNotificationRequests == null || this.changeNotificationRequests.size() == 0) {
            return;
        }

        AddChangeNotificationRequest request = (AddChangeNotificationRequest) this.changeNotificationRequests.get(this.changeNotificationRequests.size() - 1);
        final int requestID = request.getActionID();

        if (this.rootType == 1) {
            return;
        }

        this.rootType++;
        try {
            PririTiaChangeNotification notification = null;
            switch (this.rootType) {
                case 0:
                    notification = this.notificationGenerator.getOfflineChangeNotification(requestID);
                    break;
                case 1:
                    notification = this.notificationGenerator.getOnlineChangeNotification(requestID);
                    break;
            }

            notify(notification);
        } catch (Exception e) {
            log.info("An exception in create simulated root notification.");
            log.error(e);
        }
    }

    /**
     * Wraps one notification in a new single-element list and hands it to receiveFileActions, the
     * inbound path of the decorator, so it travels upward like a notification from the wrapped
     * file system; a null notification is dropped.
     */
    private void notify(PririTiaChangeNotification notification) {
        if (notification == null) {
          return;
        }

        List notifications =new ArrayList();
        notifications.add(notification);
        receiveFileActions(notifications);
    }
}
