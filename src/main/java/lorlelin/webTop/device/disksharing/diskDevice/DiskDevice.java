package lorlelin.webTop.device.disksharing.diskDevice;

import java.io.File;

import lorlelin.service.b.Message;
import lorlelin.util.Log;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

/**
 * vwebTop device that hosts disk sharing functionality.
 *
 */
public class DiskDevice extends DiskDeviceComm
{
    private DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManager = null;
    private LocalDetection localDetection = null;
    private String localDetectionLocationStr = null;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DYNAMIC = 1;
    public static final int STATUS_STATIC = 2;
    /**
     * The default is DYNAMIC, so open() reads the location from the device table unless the status
     * is changed before open().
     */
    private int localDetectionInitializationStatus = STATUS_DYNAMIC;

    public DiskDevice()
    {
        super();

        // The owner is fixed at construction time; later changes in the tracking manager do not
        // affect this device.
        ownerUserID = TrackingManager.get().getCurrentOwnerUserID(); // owner user ID from the tracking manager
    }

    public void setLocalDetectionInitializationStatus(int status)
    {
        // Any value other than DYNAMIC or STATIC turns local detection off (NONE) instead of being
        // rejected.
        if (status == STATUS_DYNAMIC ||
            status == STATUS_STATIC)
        {
            localDetectionInitializationStatus = status;
        }
        else
        {
            localDetectionInitializationStatus = STATUS_NONE;
        }
    }

    public int open(long deviceID, String parameterStrL)
    {
        try
        {
            // The return value of super.open() is ignored; only an exception from it makes this
            // open fail.
            super.open(deviceID, parameterStrL);

            Log.log("DISKMOUNT", "DiskDevice:open()" + " deviceID = [" + deviceID + "] parameterStrL = [" + parameterStrL + "]");

            // This is called only for its side effect of getting or creating the manager before
            // the group user manager is built; the result is discarded.
            CacheManager.getCacheManager().getDiskDataManager(deviceID); // get or create the diskDataManager for this device

            // create the DiskDataGroupUserManager that handles the disk requests of this device
            diskDeviceDiskDataGroupUserManager = new DiskDeviceDiskDataGroupUserManager(ownerUserID, deviceID, this);

            // Do the Local Directory initialization
            if (localDetectionInitializationStatus != STATUS_NONE)
            {
                // Check what is the status of the initialization and then setup the initialization already on the first open
                // first do the localDetectionLocationStr and then do the LocalDetection() object and then do the init() of this
                // If the return from init comes back as false, then we return an error and the open attempt will fail.
                resetLocalDetectionLocationStr(deviceID, parameterStrL, localDetectionInitializationStatus);

                if (localDetection != null)
                    localDetection.terminate(localDetectionLocationStr);

                // On reopen, any earlier detection instance is terminated and then replaced.
                localDetection = new LocalDetection(diskDeviceDiskDataGroupUserManager);

                // if we could not intialize the location monitoring, then fail the open
                if (!localDetection.init(localDetectionLocationStr))
                {
                    // After a failed init the device is not added to the OfflineManager, and the
                    // same failure code is returned as for an exception.
                    diskDeviceDiskDataGroupUserManager.terminate();

                    return 12;
                }

                performInitialDirectoryListing(deviceID, localDetectionLocationStr);
            }
            else
            {
                System.out.println("LocalDetectionLocationInitialization: NONE !!!");
            }

            // This is reached on every successful path, including when local detection is NONE.
            OfflineManager.getOfflineManager().addDiskDevice(diskDeviceDiskDataGroupUserManager);
        }
        catch (Exception e)
        {
            // Any exception, including one from super.open() or a missing device record, fails the
            // open after partial setup may have happened.
            System.out.println("Exception thrown while opening DiskDevice: " + e);
            e.printStackTrace();
            return 12;
        }

        return 1;
    }


    public int close()
    {
        super.close();

        Log.log("DISKMOUNT", "DiskDevice:close()" + " deviceID = [" + getDeviceID() + "]");

        if (localDetection != null)
            localDetection.terminate(localDetectionLocationStr);

        if (diskDeviceDiskDataGroupUserManager != null)
            diskDeviceDiskDataGroupUserManager.terminate();

        // close() returns the same code no matter what happened during teardown.
        return 20;
    }

    public Message processSubscriptionService(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message)
    {
        // open() must have been called first; before that the manager field is null.
        Log.log("DISKMOUNT", "DiskDevice:processSubscriptionService()" + " subscriberID = [" + subscriberIdentifier.subscriberID + "]" + " message = [type:" + message.getMessageType() + ":id:" + message.getMessageID() + "]");

        // call the processIncomingDiskRequest() method on the assigned DiskDeviceDiskDataGroupUserManager and return the result
        return diskDeviceDiskDataGroupUserManager.processIncomingDiskRequest(subscriberIdentifier.subscriberID, subscriberIdentifier.subsriberInternalID, message, this);
    }

    // Adds the local root directory to the cache and queries its contents, unless it is already known
    private void performInitialDirectoryListing(long deviceID, String loacalDirectoryStr)
    {
        long rootFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, loacalDirectoryStr, null);

        // Long.MIN_VALUE means the root is not mapped yet, so the initial listing runs only the
        // first time the root is added.
        if (rootFileID != Long.MIN_VALUE)
            return;

        // Validate the root directory exists...
        File rootDir = new File(loacalDirectoryStr);

        if (!rootDir.exists())
            return;

        if (!rootDir.isDirectory())
            return;

        // list() returns null on an I/O error, and in that case the root is left unmapped.
        String[] contentFileNames = rootDir.list();

        if (contentFileNames == null)
            return;


        // Add the root directory to the cache
        rootFileID = -1;
        try
        {
            // If adding the root fails, the listing stops and no children are queried.
            rootFileID = NameIDMapper.getNameIDMapper().add(deviceID, loacalDirectoryStr, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }


        // Find the agent assigned to this file
        DiskDeviceDiskDataGroupUser diskDataGroupUser = diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(rootFileID);

        if (diskDataGroupUser == null)
            return;


        // Issue a query for the contents of this directory
        FileOverheadInfo fileOverheadInfo = diskDataGroupUser.getDiskDataGroupAppsInterface().obtainLocalFileOverheadInfo(Long.MIN_VALUE, Long.MIN_VALUE, false);

        // A null array means the root has no entries; the loop below queries each child once.
        if (fileOverheadInfo.contentFileIDs == null)
            return; // there are no items below this node

        // Query the overhead info of each content entry
        for (int i = 0; i < fileOverheadInfo.contentFileIDs.length; i++)
        {
            diskDataGroupUser = diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(fileOverheadInfo.contentFileIDs[i]);

            if (diskDataGroupUser != null)
                diskDataGroupUser.getDiskDataGroupAppsInterface().obtainLocalFileOverheadInfo(Long.MIN_VALUE, Long.MIN_VALUE,  false);
        }

        return;
    }

    private void resetLocalDetectionLocationStr(long deviceID, String locationStr, int status)
    {
        if (status == STATUS_DYNAMIC)
        {
            // The cast keeps only the low 32 bits of the returned ID.
            int localDeviceID = (int) GlobalIds.getID(deviceID);

            localDetectionLocationStr = lorlelin.webTop.client.databaseObject.TableSetManager.getNodeTableSetManager()
                    .getDeviceManager().findDevice(localDeviceID).getLocationStr();
        }
        else if (status == STATUS_STATIC)
        {
            // STATIC always monitors the fixed location "c:"; neither branch uses the locationStr
            // parameter.
            localDetectionLocationStr = "c:";
        }
    }
}
