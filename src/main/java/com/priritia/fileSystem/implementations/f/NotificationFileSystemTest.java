/*
 * Tests a NotificationFileSystem wrapped around a PririTiaJavaFileAdapter. The test class
 * registers itself as the file action listener and then sends the file system request actions.
 * Each test gets a fresh volume mapping, file identifier and file system from setUp. Incoming
 * notifications count down shared counters: flag for file change notifications, and offlineFlag
 * and onlineFlag for root notifications. A test arms a counter with the number of decrements it
 * expects and then checks that the counter ends at zero.
 */
package com.priritia.fileSystem.implementations.f;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.CopyChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class NotificationFileSystemTest extends TestCase implements
        FileActionListener
{
    private static Logger log = LoggerFactory
            .getLogger(NotificationFileSystemTest.class);

    /**
     * Counted down once for each create, data, info, copy, move or delete notification. It is
     * volatile so that the spin loop in testAddChangeNotificationRequest sees decrements made by
     * other threads.
     */
    private volatile int flag = -1;

    /**
     * Counted down once for each offline notification; the remove test reads it right after
     * notifyRoot returns.
     */
    private int offlineFlag = -1;

    /**
     * Counted down once for each online notification.
     */
    private int onlineFlag = -1;

    private String volumeName = "Volume";

    /**
     * setUp maps volumeName to this directory in VolumeMappingRegistry.
     */
    private String pathName = "e:/test/notificationsimulator";

    private String dirName = "/dir";

    private FileIdentifier file = null;

    private NotificationFileSystem notification = null;

    protected void setUp()
    {
        SessionIdentifier sessionId = new SessionIdentifier("test", "testuser");
        // The identifier's path is "Volume/dir", the mapped volume name followed by dirName.
        file = new FileIdentifier(sessionId, volumeName + dirName);

        PririTiaJavaFileAdapter isFile = new PririTiaJavaFileAdapter();

        // The mapping is added to the shared registry before the file system is built, and it is
        // added again for every test.
        VolumeMappingRegistry.getInstance().addMapping(volumeName, pathName);

        this.notification = new NotificationFileSystem(isFile);
        // Registering this test as listener is what routes notifications into receiveFileActions.
        this.notification.addFileActionListener(this);
    }

    /**
     * sendFileActions takes a list, so the single request is wrapped in a one-element list.
     */
    private void sendRequest(PririTiaFileAction request)
    {
        ArrayList requests = new ArrayList();
        requests.add(request);
        this.notification.sendFileActions(requests);
    }

    /**
     * Only the first action of each batch is looked at. The instanceof checks are independent, so
     * an action of any other type changes no counter.
     */
    public void receiveFileActions(List pririTiaFileActions)
    {
        assertNotNull(pririTiaFileActions);
        // An empty batch throws here, because get(0) has no element to return.
        Object action = pririTiaFileActions.get(0);

        if (action instanceof CreateChangeNotification)
        {
            this.flag--;
            log.info("get CreateChangeNotification, file:"
                    + ((CreateChangeNotification) action).getFile()
                            .getPathName());
        }

        if (action instanceof FileDataChangeNotification)
        {
            this.flag--;
            log.info("get FileDataChangeNotification, file:"
                    + ((FileDataChangeNotification) action).getFile()
                            .getPathName());
        }

        if (action instanceof FileInfoChangeNotification)
        {
            this.flag--;
            log.info("get FileInfoChangeNotification, file:"
                    + ((FileInfoChangeNotification) action).getFile()
                            .getPathName());
        }

        if (action instanceof CopyChangeNotification)
        {
            this.flag--;
            log.info("get CopyChangeNotification, file:"
                    + ((CopyChangeNotification) action).getFile().getPathName());
        }

        if ((action instanceof MoveChangeNotification))
        {
            this.flag--;
            log.info("get MoveChangeNotification, file:"
                    + ((MoveChangeNotification) action).getFile().getPathName());
        }

        if ((action instanceof DeleteChangeNotification))
        {
            this.flag--;
            log.info("get RemoveChangeNotification, file:"
                    + ((DeleteChangeNotification) action).getFile()
                            .getPathName());
        }

        if (action instanceof OfflineChangeNotification)
        {
            this.offlineFlag--;
            log.info("get OfflineRootNotification, file:"
                    + ((OfflineChangeNotification) action).getFile()
                            .getPathName());
        }

        if (action instanceof OnlineChangeNotification)
        {
            this.onlineFlag--;
            log.info("get OnlineRootNotification, file:"
                    + ((OnlineChangeNotification) action).getFile()
                            .getPathName());
        }
    }

    
    public void testAddChangeNotificationRequest()
    {
        try
        {
            AddChangeNotificationRequest request = new AddChangeNotificationRequest(
                    this.file);
            sendRequest(request);
            // The value 6 expects six decrements of flag, for example one each of the create,
            // data, info, copy, move and delete notifications.
            this.flag = 6;
            // Busy-waits with no timeout until enough notifications have arrived.
            while (this.flag > 0)
            {
                //wait
            }
            // The loop stops at any value at or below zero, but the test passes only if exactly
            // zero is left.
            assertEquals("testAddChangeNotificationRequest", 0, this.flag);
        }
        catch (Exception e)
        {
            // Any exception from building or sending the request fails the test instead of
            // propagating.
            fail("testAddChangeNotificationRequest: unexcepted exception");
        }
    }

    /**
     * A remove request with the add request's file and action ID ends the notifications: the next
     * root step sends nothing.
     */
    public void testRemoveChangeNotificationRequest()
    {
        AddChangeNotificationRequest request = new AddChangeNotificationRequest(this.file);
        sendRequest(request);
        sendRequest(new RemoveChangeNotificationRequest(this.file, request.getActionID()));
        // Starting at zero means a single offline notification from notifyRoot would drop the
        // counter to -1 and fail the assertion.
        this.offlineFlag = 0;
        this.notification.notifyRoot();
        assertEquals("testRemoveChangeNotificationRequest", 0, this.offlineFlag);
    }

}
