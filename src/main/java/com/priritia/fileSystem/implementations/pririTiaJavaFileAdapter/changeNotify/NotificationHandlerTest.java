package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;

import java.io.IOException;
import java.util.List;

/**
 * Test for the notification handler.
 * 
 */
public class NotificationHandlerTest {
    private NotificationHandler notificationHandler;

    // the file which will be watched.
    private static final String[] WATCHED_FILE = { "/D1111", "/D1111/folder" };

    // The session id of the file.
    private SessionIdentifier[] sessionID = {
            new SessionIdentifier("testSessionName1", "testUserName1"),
            new SessionIdentifier("testSessionName2", "testUserName2") };

    // Maximum received file event notification.
    private static final int MAX_NOTIFICATION_COUNT = 20;

    // Received notification count. Once it equal to the MAX value, test finished.
    private int notificationCount = 0;

    public static final String LOGICAL_DEVICE_NAME = "D1111";
    public static final String REAL_DEVICE_PATH = "C:\\testNotify";

    /**
     * Only the side effect matters to setUp: logical device D1111 is mapped to C:\testNotify on
     * the shared singleton. Calling it again re-adds the mapping.
     */
    public static PririTiaJavaFileAdapter createDemoJavaFileAdapter() {
        PririTiaJavaFileAdapter pririTiaJavaFileAdapter = new PririTiaJavaFileAdapter ();

        // Add the device mapping into the singleton DeviceManager instance.
        VolumeMappingRegistry.getInstance().addMapping(
                LOGICAL_DEVICE_NAME, REAL_DEVICE_PATH);
        return pririTiaJavaFileAdapter;
    }
    
    public void setUp() {
        // register the demo device mapping.
        createDemoJavaFileAdapter();
        
        // create the file system and its monitor
        com.priritia.fileSystem.FileActionListener fileSystem = new FileActionPrinter() {
            public void receiveFileActions(List fileActionList) {
                super.receiveFileActions(fileActionList);
                // Each notification counts, and the waiting test re-checks the count.
                synchronized (NotificationHandlerTest.this) {
                    notificationCount += fileActionList.size();
                    NotificationHandlerTest.this.notifyAll();
                }
            }
        };
        FileMonitor fileMonitor = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.PririTiaFileMonitorImpl
                .getFileMonitorInstance();
        
        notificationHandler = new NotificationHandler(fileSystem, fileMonitor);
        notificationCount = 0;
    }

    public void tearDown() {
        notificationCount = 0;
        notificationHandler = null;
    }

    /**
     * test the function of NotificationHandler.
     */
    public void testNotificationHandler() {
        // record the event id returned from adding watch.
        int[] actionID;
        // Entries 0 and 1 are the same session and path, so a duplicate watch is registered. Entry
        // 3 watches the same path as entry 2 from the other session.
        FileIdentifier fileID[] = new FileIdentifier[4];
        fileID[0] = new FileIdentifier(sessionID[0], WATCHED_FILE[0], null);
        fileID[1] = new FileIdentifier(sessionID[0], WATCHED_FILE[0], null);
        fileID[2] = new FileIdentifier(sessionID[0], WATCHED_FILE[1], null);
        fileID[3] = new FileIdentifier(sessionID[1], WATCHED_FILE[1], null);
        actionID = new int[fileID.length];
        
        for(int i=0; i<fileID.length; i++){
            // Action ids are hashCode values, so they are not guaranteed to be distinct.
            actionID[i] = fileID[i].hashCode();
            System.out.println(actionID[i]);
            try {
                // A failed watch is printed and the loop goes on with the next one.
                notificationHandler.addWatch(fileID[i], actionID[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // There is no timeout. This returns only after notificationCount reaches 20 and this
        // instance is notified, or after an interrupt.
        synchronized (this) {
            try {
                while (notificationCount < MAX_NOTIFICATION_COUNT) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
