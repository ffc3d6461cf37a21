/*
 * Drives a FileMonitor by hand: setUp registers a mapping from D1111 to C:\temp, takes the monitor
 * from JnaFileMonitorImpl.getFileMonitorInstance and adds two non-subtree watches with one
 * listener. fileMonitorAdapter then blocks until ten events have arrived, and tearDown removes the
 * watches. The listener prints each event and, for every event in a list, increments
 * notificationCount under the lock on this test object and calls notifyAll, which wakes the
 * waiting method to re-check the count. Calls must go setUp, fileMonitorAdapter, tearDown, since
 * monitor is null before setUp and after tearDown.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.util.CollectionUtil;

import java.io.File;
import java.util.List;

/**
 * Unit test for FileMonitor. This class only tests a desktop platform.
 * 
 */
public class FileMonitorTest {
    private FileMonitor monitor;
    
    /**
     * One listener instance is passed to every addWatch and removeWatch call.
     */
    private final FileChangeListener listener =
        new FileEventListener();
    
    private static final File[] WATCHED_FILE = { new File("C:\\"),
            new File("C:\\temp")};
    
    private static final int MAX_NOTIFICATION_COUNT = 10;
    
    /**
     * Incremented and tested only while holding the lock on this test object, which is also the
     * object waited on.
     */
    private int notificationCount = 0;

    public void setUp() throws Exception {
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping("D1111", "C:\\temp");
        monitor = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.a.a.JnaFileMonitorImpl.getFileMonitorInstance();
        monitor.addWatch(WATCHED_FILE[0].getAbsolutePath(), listener, false);
        monitor.addWatch(WATCHED_FILE[1].getAbsolutePath(), listener, false);
        notificationCount = 0;
    }

    public void tearDown() {
        notificationCount = 0;
        monitor.removeWatch(WATCHED_FILE[0].getAbsolutePath(), listener, false);
        monitor.removeWatch(WATCHED_FILE[1].getAbsolutePath(), listener, true);
        monitor = null;
    }

    /**
     * Waits until enough file events have been received.
     *
     */
    public void fileMonitorAdapter() {
        synchronized (this) {
            try {
                // The loop re-checks after every wake-up, so a notifyAll for fewer than ten events
                // just waits again; an interrupt prints the trace and returns before the count is
                // reached.
                while (notificationCount < MAX_NOTIFICATION_COUNT) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A sample file event listener.
     */
    private class FileEventListener implements FileChangeListener {
        public void fileChanged(String watchedFile, List fileEventList) {
            System.out.println("===================>>> file event list received <<<====================");
            // A null or empty list is only reported and adds nothing to the count.
            if (!CollectionUtil.isEmpty(fileEventList)) {
                for(int i=0,n=fileEventList.size(); i<n; i++) {
                    FileEvent event = (FileEvent) fileEventList.get(i);
                    showEvent(watchedFile, event);
                    // Counts per event, so a list of three events adds three, and notifies on the
                    // same object fileMonitorAdapter waits on.
                    synchronized (FileMonitorTest.this) {
                        notificationCount++;
                        FileMonitorTest.this.notifyAll();
                    }
                }
            } else {
                System.out.println("Receive a empty event list.");
            }
        }
        
        private void showEvent(String watchedFile, FileEvent event) {
            System.out.println("File changed. watched file: " + watchedFile);
            // Source and destination may each be null and are printed only when present.
            if (event.getSourceFile() != null) {
                System.out.println("\tSource file: "
                        + event.getSourceFile().getAbsolutePath());
            }
            if (event.getDestinationFile() != null) {
                System.out.println("\tDestination file: "
                        + event.getDestinationFile().getAbsolutePath());
            }
            System.out.println("\tType: " + toTypeString(event.getType()));
        }
        
        /**
         * Convert a type int value to its String format.
         * 
         * @param type The type int value of a file event.
         * 
         * @return String format type name of the file event. If there is no
         *         such int value define, return "Invalid type.".
         */
        private String toTypeString(int type) {
            String typeStr;
            
            // Maps each known code to its name, for example 2048 gives FILE_INFO_CHANGED; any
            // unlisted code such as 4 gives "Invalid type.".
            switch (type) {
            case 1:
                typeStr = "FILE_CREATED";
                break;
                
            case 1024:
                typeStr = "FILE_DATA_CHANGED";
                break;
                
            case 2:
                typeStr = "FILE_DELETED";
                break;
                
            case 2048:
                typeStr = "FILE_INFO_CHANGED";
                break;
            
            case 512:
                typeStr = "FILE_MOVED";
                break;
                
            case 32:
                typeStr = "FILE_NAME_CHANGED_NEW";
                break;
                
            case 16:
                typeStr = "FILE_NAME_CHANGED_OLD";
                break;
                
            default:
                typeStr = "Invalid type.";
            }
            
            return typeStr;
        }
    }
}
