package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class is responsible for listening file events from FileMonitor,
 * transforming FileEvent to {@link PririTiaChangeNotification} and sending out result. 
 * 
 */
class NotificationHandler implements FileChangeListener {
    
    /**
     * Receives every batch of change notifications built by this handler, one call per watched
     * FileIdentifier.
     */
    private final com.priritia.fileSystem.FileActionListener fileActionListener;
    /**
     * Several watch entries can share one real path. The monitor holds a single registration of
     * this handler per path, and the set records who asked for it.
     */
    private final Map watchedFileMap = new ConcurrentHashMap(); // Set[WatchEntry] - key is real path
    private final FileMonitor fileMonitor;


    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

    NotificationHandler(com.priritia.fileSystem.FileActionListener fileActionListener, FileMonitor fileMonitor) {
        super();

        this.fileActionListener = fileActionListener;

        // The passed monitor is ignored; the shared monitor instance is used.
        this.fileMonitor = PririTiaFileMonitorImpl.getFileMonitorInstance();
    }

    // ****************Receiving files actions***********************
    
    public void fileChanged(String parent, List fileEventList) {
        // An empty event list or a missing parent produces no notification and no listener call.
        if (CollectionUtil.isEmpty(fileEventList) || StringUtils.isEmpty(parent)) {
            return;
        }

        // Key: FileIdentifier, Value: List of respect to PririTiaChangeNotification 
        Map notificationMap = new HashMap(10);
        // Copy of the watch entries of the parent.
        Set entrySet = new HashSet(10);

        // A parent with no entries (never watched, or already removed) has its events dropped
        // here.
        Set set = (Set) watchedFileMap.get(parent);
        if (set == null) {
            return;
        }
        // The loop below works on a snapshot, so entries added or removed while notifications are
        // built do not change this batch.
        synchronized (set) {
            entrySet.addAll(set);
        }
        for (int i = 0, n = fileEventList.size(); i < n; i++) {
            FileEvent fileEvent = (FileEvent) fileEventList.get(i);
            addNotificationToMap(entrySet, notificationMap, fileEvent);
        }

        // Send out notifications.
        Iterator iterator = notificationMap.values().iterator();;
        while (iterator.hasNext()) {
            // One listener call per watched file. Order between watched files follows HashMap
            // iteration and is unspecified; within a list, event order is kept.
            sendNotifications((List) iterator.next());
        }
    }
    
    /**
     * Each event yields one notification per watch entry. Entries with the same file but different
     * action IDs share one list. Example: 2 entries and 3 events, one of them a data change, give
     * 2 * (3 + 1) = 8 notifications.
     */
    private void addNotificationToMap(Set entrySet, Map notificationMap, FileEvent fileEvent) {
                
        // This never returns null; an unmapped path gives an empty list, which later becomes a
        // null path in the FileIdentifier.
        List fileNameList = toLogicalPath(fileEvent.getFile().getAbsolutePath());
        List destFileList = null;

        // Only move events carry a destination. For all others the destination list stays null and
        // the destination id gets a null path.
        if (fileEvent.getDestinationFile() != null) {
            destFileList = toLogicalPath(fileEvent.getDestinationFile().getAbsolutePath());
        }

        // Create notification for each watch entry.
        for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
            WatchEntry entry = (WatchEntry) iterator.next();
            FileIdentifier entryFile = entry.file;

            List notificationList = (List) notificationMap.get(entryFile);
            if (notificationList == null) {
                notificationList = new ArrayList();
                notificationMap.put(entryFile, notificationList);
            }

            // Create notification
            PririTiaChangeNotification notification = createNotification(fileNameList, destFileList, entry, fileEvent.getType());
            notificationList.add(notification);

            // Create a File Info notification for a file data event.
            if (fileEvent.getType() == 1024) {
                PririTiaChangeNotification infonotification = createNotification(fileNameList, destFileList, entry, 2048);
                notificationList.add(infonotification);
            } 
        }
    }

    /**
     * Create a change notification object by various parameters.
     * 
     * @param fileNameList File name represented in a list so as to get volume file name. 
     * @param destFileNameList File name of destination file of move event.
     * @param entry Watch entry among a set of WatchEntry mapped to a file in notification map.
     * @param notifyType Type of file event.
     * @return A change notification object or null.
     */
    private PririTiaChangeNotification createNotification(List fileNameList, List destFileNameList, WatchEntry entry, int notifyType) {
                
        PririTiaChangeNotification notification = null;
        int actionID = entry.actionID;
        
        // Get the volume name of watched directory.
        String watchedDirName = entry.file.getPathName();
        // split drops empty tokens, so "/vol/a/b" gives ["vol", "a", "b"]. The path name must
        // contain at least one segment, or index 0 below throws.
        String[] nameElements = StringUtils.split(watchedDirName, '/');
        String watchedVolume = nameElements[0];

        SessionIdentifier sessionID = entry.file.getSession();
        // Both ids take the watcher's session, not the session that caused the change.
        FileIdentifier fileID = new FileIdentifier(sessionID, getFilePathInVolume(fileNameList, watchedVolume), null);
        FileIdentifier destinationFileID = new FileIdentifier(sessionID, getFilePathInVolume(destFileNameList, watchedVolume), null); 
        
        // Only types 1, 2, 512, 1024 and 2048 produce a notification; any other type returns null.
        switch (notifyType) {

            // A new file is created.
            case 1:
                notification = new CreateChangeNotification(fileID, actionID);
                break;
                
            // A file is deleted.
            case 2:
                notification = new DeleteChangeNotification(fileID, actionID);
                break;
                
            // A file is moved.
            case 512:
                notification = new MoveChangeNotification(fileID, actionID, destinationFileID);
                break;
                
            // The file data is changed.
            case 1024:
                notification = new FileDataChangeNotification(fileID, actionID);
                break;
                
             // The file information is changed.
            case 2048: 
                notification = new FileInfoChangeNotification(fileID, actionID);
                break;
        }
        return notification;
    }

    /**
     * This method is to parse a logical path list of notification file and to get a file name under volume.
     */
    private static String getFilePathInVolume(List fileNameList, String watchedVolume) {
        if ( CollectionUtil.isEmpty(fileNameList) ) {
            return null;
        }
        // Element 0 is the default; the search starts at index 1.
        String validFileName = (String) fileNameList.get(0); 
        // Loop the list and find if the logical path list contain volume name.
        for (int i = 1, n = fileNameList.size(); i < n; i++) {
            String elementName = (String)fileNameList.get(i);
            // The match is a case-insensitive prefix, with or without a leading slash. Example:
            // volume "vol" and list ["x/f", "/Vol/f"] give "/Vol/f".
            if (StringUtils.startsWithIgnoreCase(elementName, watchedVolume) || 
                StringUtils.startsWithIgnoreCase(elementName, new StringBuffer().append('/').append(watchedVolume).toString())){
                validFileName = elementName;
                break;
            }
        }
        // Falls back to the first element if no element starts with the volume name.
        return validFileName; 
        
    }

    /**
     * Send notifications to the listener.
     * @param notificationList
     */
    private void sendNotifications(List notificationList) {
        fileActionListener.receiveFileActions(notificationList);
    }
    
    // ****************Adding/Removing files changed watching***********************
    
    /**
     * Add watch for the directory so that the listener is notified when files with this directory change.
     * <code>fileChanged</code> method of <code>listener</code> will be called when the listened directory is changed.
     * 
     * @throws IOException 
     */
    synchronized void addWatch(FileIdentifier file, int actionID) throws IOException {
                    
        // Entries are keyed by the resolved real path, which must equal the parent path the
        // monitor reports for events.
        String filePath = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().toRealPath(file.getPathName());
                  
        if (StringUtils.isBlank(filePath)) {
            return; // Invalid path in volume inventory.
        }
        
        // The entry is recorded only after the monitor accepts the path. On false or IOException
        // nothing is stored. Registering again for a path already watched is harmless, because the
        // monitor adds this handler only once.
        if (fileMonitor.addWatch(filePath, this, false)) {
            
            WatchEntry entry = new WatchEntry(file, actionID);
            
            Set entrySet = (Set) watchedFileMap.get(filePath);
            if ( entrySet == null ) {
                entrySet = Collections.synchronizedSet(new HashSet());
                watchedFileMap.put(filePath, entrySet);                
            }
            // A repeated (file, actionID) pair collapses into one entry because of
            // WatchEntry.equals.
            entrySet.add(entry);   
        }
    }

    /**
     * Remove file watches for the given directory
     */
    synchronized void removeWatch(FileIdentifier file, int actionID) {
        // This throwaway entry matches the stored one through equals/hashCode on file and
        // actionID.
        WatchEntry entry = new WatchEntry(file, actionID);
        String filePath = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().toRealPath(file.getPathName());
 
        if (StringUtils.isBlank(filePath)) {
            return; // Invalid path in volume inventory.
        }
        
        Set entrySet = (Set) watchedFileMap.get(filePath);
        if ( entrySet == null ) {
            return;
        }        
        entrySet.remove(entry);
       
        // The underlying watch is released only when the last entry for the path is gone.
        if (entrySet.size() == 0) {
            watchedFileMap.remove(filePath);
            // Remove the watch in underlying layer.
            fileMonitor.removeWatch(filePath, this, false);
        }
    }

    /**
     * This is to forcely delete watching listeners of a watching dir.
     */
    void deleteDirectory(FileIdentifier directory) {
                
        // Drops every entry for the path whatever its session or action ID. The forced removal
        // also discards all monitor listeners for the path.
        String filePath = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().toRealPath(directory.getPathName());
        System.out.println("get real path "+filePath);
        System.out.println(watchedFileMap);
        // removeWatch.
        if (watchedFileMap.remove(filePath) != null ) {

            // Completely remove the watch in underlying layer.
            System.out.println("fileMonitor remove watch "+filePath);
            fileMonitor.removeWatch(filePath, this, true);
        }
    }
        
    // ****************Utilities***********************
    
    /**
     * This method is to transform absolute file path to a list of logical path elements.
     * @return A list of logical paths, or an empty list if none are found.
     */
    private static List toLogicalPath(String filePath) {
        // Callers get an empty list instead of null.
        List fileNameList = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().getLogicalPath(filePath);
        if (CollectionUtil.isEmpty(fileNameList)) {
            return new ArrayList();
        }
        return fileNameList;
    }

    void removeSession(SessionIdentifier session) {

        // Structure of watchedFileMap:
        // -------------------------------------------------
        // Key: /mnt/volume/DICOM/MyStudy
        // Value: <Obj1(request), Obj2(request), Obj3(request2)>
        // -------------------------------------------------
        // Key: /mnt/volume/DICOM
        // Value: <Obj6(request), Obj7(request4)>
        // -------------------------------------------------    
        for (Iterator mapIter = watchedFileMap.keySet().iterator(); mapIter.hasNext();) {
            
            // The set is copied because removeWatch mutates it and may remove its key. The
            // ConcurrentHashMap key iterator tolerates those removals.
            Set entrySet = new HashSet((Set) watchedFileMap.get(mapIter.next()));

            for (Iterator setIter = entrySet.iterator(); setIter.hasNext();) {
                WatchEntry entry = (WatchEntry) setIter.next();
                if (entry.file.getSession().equals(session)) {
                    removeWatch(entry.file, entry.actionID);
                }
            }
        }
    }
    
    /**
     * Value object for watch entries stored in the hash set mapped to hash map <code>watchedFileMap</code>.
     * Note that equals() and hashCode() are overridden.
     */
    private class WatchEntry {
        private final FileIdentifier file;
        private final int actionID;
        /**
         * Computed once in the constructor, since both fields are final. Example: (17 * 37 +
         * file.hashCode()) * 37 + actionID. A null file keeps 17.
         */
        private int hashcode = 17;
        
        private WatchEntry(FileIdentifier file, int actionID) {
            super();
            // This parameter is not validated here as this class is a private nested class.
            this.file = file;                
            this.actionID = actionID;
            if (file != null) {
                calculateHashCode(); 
            } 
         }
        
        private void calculateHashCode() {
            hashcode = hashcode * 37 + file.hashCode();
            hashcode = hashcode * 37 + actionID;
        } 

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof WatchEntry)) {
                return false;
            } 

            WatchEntry target = (WatchEntry) object;
            if ( actionID != target.actionID) {
                return false;
            }
            if (file == null) {
                return (target.file == null);
            }
            return file.equals(target.file);
        }


        public int hashCode() {
            return hashcode;
        }
    }
}
