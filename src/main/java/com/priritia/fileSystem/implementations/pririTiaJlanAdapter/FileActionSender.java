package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.CollectionUtil;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Passes file actions on to the file system and forwards change
 * notifications coming from it to the registered listeners.
 */
class FileActionSender extends SynchManager {


    /**
     * Copy-on-write lets listeners be added or removed while another thread walks this set in
     * receiveFileActions; each walk sees a snapshot, and a listener added twice is held only once.
     */
    private final Set listeners;

    FileActionSender(com.priritia.fileSystem.FileSystemInterface fsInt) {
        super(fsInt);
        this.listeners = new CopyOnWriteArraySet();
    }

    /**
     * Splits one batch: change notifications go to the listeners, and every other element is cast
     * to PririTiaFileAction and handed to the superclass. Returns at once when CollectionUtil
     * reports the list empty.
     */
    public void receiveFileActions(List pririTiaFileActionList) {
        if (CollectionUtil.isEmptyList(pririTiaFileActionList)) {
            return;
        }
        // Both lists get the full batch size, so neither grows, even though each receives only
        // part of the batch.
        final int ARBITRARY_ESTIMATE_OF_NUMBER_OF_CHANGES_FOR_SIZE = pririTiaFileActionList.size();
        List clientChanges = new ArrayList(ARBITRARY_ESTIMATE_OF_NUMBER_OF_CHANGES_FOR_SIZE);
        List remoteChanges = new ArrayList(ARBITRARY_ESTIMATE_OF_NUMBER_OF_CHANGES_FOR_SIZE);
        for (int i = 0; i < pririTiaFileActionList.size(); i++) {
            Object o = pririTiaFileActionList.get(i);
            if (o instanceof PririTiaChangeNotification) {
                remoteChanges.add(o);
            } else {
                PririTiaFileAction mnfa = (PririTiaFileAction) o;
                // action type 50 with a confirmation of type 10: tell the listeners the file is deleted
                if (mnfa.getFileActionType() == FileActionType.CONFIRMATIONRESPONSE_TYPE && ((ConfirmationResponse) o).getFileActionType() == FileActionType.DELETEREQUEST_TYPE) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        NotificationListener observer = (NotificationListener) iterator.next();
                        observer.fileDelete(mnfa.getFile());
                    }

                }
                clientChanges.add(o);
            }
        }

        // Client actions reach the superclass before listeners hear of remote changes. Delete
        // callbacks fire earlier still, while the batch is being split.
        if (!CollectionUtil.isEmptyList(clientChanges)) {
            super.receiveFileActions(clientChanges);
        }
        // Each listener gets one call with the whole remote-change list, not one call per change.
        if (!CollectionUtil.isEmpty(listeners) && !CollectionUtil.isEmpty(remoteChanges)) {
            Iterator iterator = listeners.iterator();
            NotificationListener observer = null;
            while (iterator.hasNext()) {
                observer = (NotificationListener) iterator.next();
                observer.notifyChange(remoteChanges);
            }
        }
    }


    void sendAsynch(List fileActionList) {
        fileSystemInterface.sendFileActions(fileActionList);
    }

    void addNotificationListener(NotificationListener listener) {
        this.listeners.add(listener);
    }

    void removeNotificationListener(NotificationListener listener) {
        this.listeners.remove(listener);
    }

}
