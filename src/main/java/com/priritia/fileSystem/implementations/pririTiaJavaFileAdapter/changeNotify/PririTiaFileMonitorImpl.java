package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.net.SocketFileMonitorImpl;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * PririTiaFileMonitorImpl is base class of FileMonitor.
 * It implements basic functions common for all kinds of FileMonitor, such as queuing events and 
 * notifying listeners.
 * 
 */
public abstract class PririTiaFileMonitorImpl implements FileMonitor {
    /**
     * The multiplicity of event will be ignored with this timeout(ms).
     */
    private static final int RELATION_TIME_IN_MILLIS = 1500;

    /**
     * Events are queued per absolute file path and delivered in one batch 1500 ms after the first
     * queued event.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PririTiaFileMonitorImpl.class);
    private static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    
    /**
     * These boxed constants are used for contains/indexOf against the eventTypes lists, which hold
     * Integer values.
     */
    private static final Integer deleteEventType = new Integer(2);
    private static final Integer moveEventType = new Integer(512);

    // It's used to search a proper event list to add a new event.
    private final Map fileEventMap = new ConcurrentHashMap();
    // structure's the same as fileEventMap.
    // It keeps event types of a queued file in fileEventMap.
    private final Map fileEventTypeMap = new ConcurrentHashMap();
    /**
     * Every path ever accepted by addWatch; isWatchedFile reads it under its own lock.
     */
    private final Set watchedFiles = new HashSet(); // String
    // Key: directory full path
    // Value: List of ChangeListener
    private final Map listeners = new ConcurrentHashMap();
    private final Map changeEventMap = new HashMap();


    // ************************************************
    // Fields for processing queued events
    private Object eventLock = new Object();
    /**
     * True while a delivery task is scheduled or running; new events only queue until it clears.
     */
    private boolean eventTimerRunning = false;
    private Timer eventTimer = null;
    private boolean threadAlive = false;
    private int eventCount = 0; 

    /**
     * Windows gets a different monitor implementation; every other OS uses the socket-based one.
     */
    public static FileMonitor getFileMonitorInstance() {
        if (isWindows) {            
            return com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.a.a.JnaFileMonitorImpl.getInstance();
        }
        return SocketFileMonitorImpl.getInstance();
    }

    /**
     * Implementation of common handling logic that is used to add the directory to the underlying file monitor.
     * 
     * @param directory The directory to watch for file changes.
     * @param recursive Should create/delete events be given for files that are created/deleted in 
     *        subdirectories of the given directory.
     * @return True if the directory could be added for watching, otherwise false.
     * @throws IOException Implementation can throw exception while adding watch.
     */
    protected abstract boolean addWatch(String directory, boolean recursive) throws IOException;

    /**
     * Remove the watch of the given directory on the underlying file monitor implementation.
     */
    protected abstract void removeWatch(String directory);

    /**
     * Remove all file watches on the underlying file monitor implementation.
     */
    public abstract boolean removeAllWatches();
    
    /**
     * EventGenerator will call this method to register events read into this class.
     * 
     * @param event A {@link j} object or subclass object.    
     */
    public abstract void processFileEvent(FileEvent event);
        
    public void removeFileListener(FileChangeListener changeListener) {
        Collection allListeners = listeners.values();
        List watchListeners;
        for (Iterator iter = allListeners.iterator(); iter.hasNext();) {
            watchListeners = (List) iter.next();
            if (watchListeners.contains(changeListener)) {
                watchListeners.remove(changeListener);
                if (watchListeners.isEmpty()) {
                }
            }
        }
    }

    /**
     * Add an interest in changes of the path of the given file identifier
     * with the specified change listener.
     * 
     * @param filePath The file whose path should be watched for changes.
     * @return Returns true if the file path is able to be watched for changes, otherwise false.
     * @throws IOException Implementation can throw exception while adding watch.  
     */
    public boolean addWatch(FileIdentifier filePath, FileChangeListener listener, boolean recursive) throws IOException {    
        return addWatch(filePath.getPathName(), listener, recursive);
    }
    
    /**
     * Add an interest in file/directory changes for the given absolute file with the specified change listener.
     * It means that the change listener will get the notification when changes occur to the given absolute file.
     * 
     * @param filePath The full path of the file/directory that should be watched for changes. 
     * @return Returns true if the file path is able to be watched for changes, otherwise false.  
     * @throws IOException 
     */
    public boolean addWatch(String filePath, FileChangeListener listener, boolean recursive) throws IOException {
        // Listener bookkeeping happens only after the underlying watch succeeds. On false nothing
        // is recorded.
        if (addWatch(filePath, recursive)) {
            List watchListeners = (List) listeners.get(filePath);
            if ( watchListeners == null ) {
                // Make a thread safe list
                watchListeners = Collections.synchronizedList(new ArrayList());  
                listeners.put(filePath, watchListeners);
            }
            // A listener is kept once per path, so repeated addWatch calls never cause duplicate
            // delivery.
            if (!watchListeners.contains(listener)) {
                watchListeners.add(listener);
            }
            
            if (!watchedFiles.contains(filePath)) {
                watchedFiles.add(filePath);
            }   
            return true;
        }
        return false;
    }
    
    public void removeWatch(FileIdentifier filePath, FileChangeListener changeListener, boolean forceRemoval) {
        removeWatch(filePath.getPathName(), changeListener, forceRemoval);
    }
    /**
     * Remove an interest in changes in a given file for the given listener.
     * @param filePath The full path of the watched file/directory.
     * @param changeListener Should be passed in order to ensure correct removal.
     * @param forceRemoval If this is true, then all entries for the given directory will be deleted.
     *        Otherwise, only the given directory with listener will be deleted.
     */
    public void removeWatch(String filePath, FileChangeListener changeListener, boolean forceRemoval) {
        // Nothing happens unless this listener is registered for the path, even with forceRemoval.
        List watchListeners = (List) listeners.get(filePath);
        if (watchListeners != null && watchListeners.contains(changeListener)) {
            // Just remove the listener.
            if (!forceRemoval) {
                watchListeners.remove(changeListener);
            }
            // If no watches exist, remove the watch on the underlying
            // file monitoring implementation.
            if (watchListeners.isEmpty() || forceRemoval) {
                removeWatch(filePath);
                listeners.remove(filePath);
            }
        }
    }

    /**
     * This method is called from subclasses of the <code>PririTiaFileMonitorImpl</code> class
     * to queue a change that has occurred on the given file; listeners are notified
     * when the queued events are processed.
     * @param event A {@link j} with file name and event type.
     */
    protected void fileChanged(FileEvent event) {
        if (event.getSourceFile() == null) {
            return;
        }
        
        // Data change events on directories are ignored.
        if (event.getType() == 4) {
            if (event.getSourceFile().isDirectory()) {
                return;
            }
        }
        
        // Convert to a proper one.
        event = setEventType(event);
        
        // fileEvents and eventTypes are parallel lists: index k of both describes the same event,
        // and each type appears at most once per file. A repeated type replaces the older event in
        // place. Example: create, data, create gives types [1, 1024] and events [second create,
        // data].
        synchronized (fileEventMap) {
                String fileName = event.getFile().getAbsolutePath();
                // Get event list from map.
            List fileEvents = (List) fileEventMap.get(fileName);
            if (fileEvents == null) {
                fileEvents = new ArrayList();
                fileEventMap.put(fileName, fileEvents);
            }
            // Get its event types from another map
            List eventTypes = (List) fileEventTypeMap.get(fileName);
            if (eventTypes == null) {
                eventTypes = new ArrayList();
                fileEventTypeMap.put(fileName, eventTypes);
                }

                // calculate the new EventType
                int eventType = event.getType();
                Integer iEventType = new Integer(eventType);
            
                // do not update if this type is 'delete' and the map contains
                // the 'move' event.
                // Meanwhile, if there is 'move + delete' event, update the list
                // with 'delete'. This situation is handled below.
                if (eventType != 2 ||
                    (eventType == 2 && !eventTypes.contains(moveEventType))) {
                    // If Event Type is not contained in event type list,
                    // then add the event into list. Else replace it.
                    if (!eventTypes.contains(iEventType)) {
                        eventTypes.add(iEventType); // always at the last position
                    fileEvents.add(event);
                } else {
                        fileEvents.remove(eventTypes.indexOf(iEventType));
                        fileEvents.add(eventTypes.indexOf(iEventType), event);
                }
            }

                if (eventType == 512) {
                    // A move after a delete removes the delete. Example: types [2] become [2,
                    // 512], then [512], and both lists shift together.
                    if ( eventTypes.contains(deleteEventType) ) {
                        // this file has a 'delete' event stored in the list
                        // before, update the event
                        int delIdx = eventTypes.indexOf(deleteEventType);
                        // delete the 2 items
                        fileEvents.remove( delIdx );
                        eventTypes.remove( delIdx );
                    }
                }
            }

            // This is called outside the fileEventMap lock; eventLock alone guards the timer
            // state.
            startTimerIfNotRunning();
    }


    /**
     * Starts the timer if it is not already running.
     */
    private void startTimerIfNotRunning() {
        synchronized (eventLock) {
            if (!eventTimerRunning) {
                eventTimerRunning = true;
                // at this point the timer guarantees to run, so
                // initialize everything now
                if (eventTimer == null) {
                    // It is a daemon thread, so a pending batch never keeps the JVM alive. The
                    // timer is created once and reused.
                    eventTimer = new Timer(true);
                }
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        try {
                            processQueuedEvents();
                        } catch (RuntimeException e) {
                            // A failing listener must not stop later deliveries.
                            LOGGER.error("change notification delivery failed", e);
                        } finally {
                            synchronized (eventLock) {
                                eventTimerRunning = false;
                            }
                            if (!fileEventMap.isEmpty()) {
                                startTimerIfNotRunning();
                            }
                        }
                    }
                };
                // Events arriving within 1500 ms of the first queued one merge into the same
                // batch.
                eventTimer.schedule(timerTask, RELATION_TIME_IN_MILLIS);
            }
        }
    }

    /**
     * Checks to see if the given File object represents a file or directory
     * that is being watched for change. This would require the parent of the File
     * object to be in the watching list.
     */
    private boolean isWatchedFile(File file) {
        synchronized (watchedFiles) {
            return watchedFiles.contains(file.getParentFile().getAbsolutePath());
        }
    }

    /**
     * This method is called by the timer to notify listeners of any queued events.
     */
    private void processQueuedEvents() {
        Collection fileEventLists = null;
        List queuedEventLists = null;
        // The snapshot and clear happen under the lock. Listeners are called after it is released,
        // so callbacks cannot block fileChanged.
        synchronized (fileEventMap) {
            // put all of the events into a new list and then clear the map
            if (!fileEventMap.isEmpty()) {
                fileEventLists = fileEventMap.values();
                queuedEventLists = new ArrayList(fileEventLists.size());
                Iterator iter = fileEventLists.iterator();
                while (iter.hasNext()) {
                    List eventList = (List) iter.next();
                    if (eventList.size() > 0) {
                        queuedEventLists.add(eventList);
                        // clear the event type map
                        String keyStr = ((FileEvent) eventList.get(0)).getFile().getAbsolutePath();
                        List eventTypes = (List) fileEventTypeMap.get( keyStr );
                        eventTypes.clear();
                        fileEventTypeMap.remove(keyStr);
                    }
                }
                fileEventMap.clear();
            }
        }
        if (queuedEventLists != null) {
            Iterator iter = queuedEventLists.iterator();
            while (iter.hasNext()) {
                List notifyEventList = (List) iter.next();
                // Every event in a list shares one absolute path, so the first one's parent serves
                // for all. It must equal the key used in addWatch.
                String parent = ((FileEvent) notifyEventList.get(0)).getFile().getParentFile().getAbsolutePath();
                notifyChanges(parent, notifyEventList);
            }
        }
    }
    
    /**
     * Set type of file event based on one or more single event types in the event.
     * 
     * @param event a {@link j} object.
     * @return a modified j object if the event type is calculated from a few single types.
     */
    private FileEvent setEventType(FileEvent event) {
        if (event == null) {
            return null;
        }

        // Order decides overlapping bits. Example: raw 6 (2|4) becomes delete if the file is gone,
        // else data change 1024. Raw 17 (1|16) becomes move 512. A type matching none keeps its
        // raw value.
        if (isDeleteEvent(event)) {
            event.setType(2);
        } else if (isMoveEvent(event)) {
            event.setType(512);
        } else if (isCreateEvent(event)) {
            event.setType(1);
        } else if (isChangeFileDataEvent(event)) {
            event.setType(1024);
        } else if (isChangeFileInfoEvent(event)) {
            event.setType(2048);
        }
        return event;
    }

    /**
     * Verify whether a union event type contains a single event type.
     * 
     * @param unionType Union event type.
     * @param singleEvent Single event
     * @return True if unionType contains the singleEvent.
     */
    private boolean contains(int unionType, int singleEvent) {
        // Any shared bit counts, so a multi-bit mask matches if one of its bits is set.
        return ((unionType & singleEvent) > 0) ? true : false;
    }

    private boolean isMoveEvent(FileEvent event) {
        // 48 covers bits 16 and 32; either one marks a move.
        if (contains(event.getType(), 48)) {
            return true;
        } 
        return false;
    }
    
    private boolean isCreateEvent(FileEvent event) {
        // Create and delete also check the file's current existence, so the state at queue time,
        // not the raw bit alone, decides.
        return contains(event.getType(), 1) && event.getFile().exists();
    }
    
    private boolean isDeleteEvent(FileEvent event) {
        return contains(event.getType(), 2) && !event.getFile().exists();
    }
    
    private boolean isChangeFileDataEvent(FileEvent event) {
        return contains(event.getType(), 4);
    }

    private boolean isChangeFileInfoEvent(FileEvent event) {
        return contains(event.getType(), 2048);
    }

    /**
     * Notifies all change listeners that a directory that they are listening
     * for changes on, has changed.
     * @param parent The directory that has changed or the parent of the directory
     *        that has changed.
     */
    private void notifyChanges(String parent, List notificationList) {
        if (CollectionUtil.isEmpty(notificationList)) {
            return;
        }
        // Check if the parent has any listeners first...
        List watchListeners = (List) listeners.get(parent);
        // Events whose parent has no registered listeners are dropped.
        if (watchListeners != null) {
            // Loop through each of the listeners and fire change events.
            Iterator iter = new ArrayList(watchListeners).iterator();
            FileChangeListener listener;
            while (iter.hasNext()) {
                listener = (FileChangeListener) iter.next(); 
                listener.fileChanged(parent, notificationList);
            }
        }
        return;
    }
}
