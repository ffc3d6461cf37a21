/*
 * JUnit 3 tests for NotificationSimulatorHelper. setUp maps the volume name to a local directory
 * in the shared volume registry, builds the helper over a PririTiaJavaFileAdapter with its root
 * files set, and calls init on the test file. Each test then asks for one kind of notification
 * with action ID 0 and checks that the result is non-null and of the expected class.
 */
package com.priritia.fileSystem.implementations.f;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.priritiaFileAction.CopyChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.util.exception.PririTiaException;

import junit.framework.TestCase;

public class NotificationSimulatorTest extends TestCase {

    /**
     * Used both as the registry key and as the first part of the test file's path, so the
     * identifier's path begins with the volume that setUp maps.
     */
    private String volumeName = "Volume1";

    // name and file path
    private String pathName = "e:/test/notificationsimulator";

    private String dirName = "/dir";

    private FileIdentifier file = null;

    private NotificationSimulatorHelper notification = null;

    /**
     * JUnit 3 creates a new TestCase instance for each test method, so this flag is false at the
     * start of every setUp and init runs before every test.
     */
    private boolean isInit = false;

    protected void setUp() {
        // file
        SessionIdentifier sessionID = new SessionIdentifier("test", "testuser");
        this.file = new FileIdentifier(sessionID, volumeName + this.dirName);

        PririTiaJavaFileAdapter javaFileSystem = new PririTiaJavaFileAdapter();
        // The registry is a singleton, so the mapping outlives the test instance and is added
        // again on each setUp.
        com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry.getInstance().addMapping(volumeName, pathName);

        // init
        this.notification = new NotificationSimulatorHelper(javaFileSystem);
        this.notification.setRootFiles();

        try {
            if (!this.isInit) {
                // A PririTiaException from init is printed and not rethrown, so the tests still
                // run.
                this.notification.init(this.file);
                this.isInit = true;
            }
        } catch (PririTiaException e) {
            e.printStackTrace();
        }

    }

    public void testGetCreateChangeNotification() {
        CreateChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getCreateChangeNotification(file, 0);
        } catch (PririTiaException e) {
            e.printStackTrace();
            // A checked exception from the getter fails the test, after its stack trace is
            // printed.
            fail("testGetCreateChangeNotification: unexcepted exception");
        }
        assertNotNull("testGetCreateChangeNotification", mnNotification);
        assertTrue("testGetCreateChangeNotification", mnNotification instanceof CreateChangeNotification);
    }

    public void testGetFileDataChangeNotification() {
        FileDataChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getFileDataChangeNotification(file, 0);
        } catch (PririTiaException e) {
            e.printStackTrace();
            fail("testGetFileDataChangeNotification: unexcepted exception");
        }
        assertNotNull("testGetFileDataChangeNotification", mnNotification);
        assertTrue("testGetFileDataChangeNotification", mnNotification instanceof FileDataChangeNotification);
    }

    public void testGetFileInfoChangeNotification() {
        FileInfoChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getFileInfoChangeNotification(file, 0);
        } catch (PririTiaException e) {
            e.printStackTrace();
            fail("testGetFileInfoChangeNotification: unexcepted exception");
        }

        assertNotNull("testGetFileInfoChangeNotification", mnNotification);
        assertTrue("testGetFileInfoChangeNotification", mnNotification instanceof FileInfoChangeNotification);
    }

    public void testGetMoveChangeNotification() {
        MoveChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getMoveChangeNotification(file, 0);
        } catch (PririTiaException e) {
            e.printStackTrace();
            fail("testGetMoveChangeNotification: unexcepted exception");
        }

        assertNotNull("testGetMoveChangeNotification", mnNotification);
        assertTrue("testGetMoveChangeNotification", mnNotification instanceof MoveChangeNotification);
    }

    public void testGetCopyChangeNotification() {
        CopyChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getCopyChangeNotification(file, 0);
        } catch (PririTiaException e) {
            // Unlike the tests above, no stack trace is printed before failing.
            fail("testGetCopyChangeNotification: unexcepted exception");
        }

        assertNotNull("testGetCopyChangeNotification", mnNotification);
        assertTrue("testGetCopyChangeNotification", mnNotification instanceof CopyChangeNotification);
    }

    public void testGetDeleteChangeNotification() {
        DeleteChangeNotification mnNotification = null;
        try {
            mnNotification = notification.getDeleteChangeNotification(file, 0);
        } catch (PririTiaException e) {
            fail("testGetRemoveChangeNotification: unexcepted exception");
        }

        assertNotNull("testGetRemoveChangeNotification", mnNotification);
        assertTrue("testGetRemoveChangeNotification", mnNotification instanceof DeleteChangeNotification);
    }

    public void testGetOfflineChangeNotification() {
        // The offline and online getters take only the action ID, not a file, and throw no checked
        // exception, so they are called without a try block.
        OfflineChangeNotification mnNotification = notification.getOfflineChangeNotification(0);
        assertNotNull("testGetOfflineRootNotification", mnNotification);
        assertTrue("testGetOfflineRootNotification", mnNotification instanceof OfflineChangeNotification);
    }

    public void testGetOnllineChangeNotification() {
        OnlineChangeNotification mnNotification = notification.getOnlineChangeNotification(0);
        assertNotNull("testGetOnllineRootNotification", mnNotification);
        assertTrue("testGetOnllineRootNotification", mnNotification instanceof OnlineChangeNotification);
    }
}
