package lorlelin.webTop.client.apps.nas;

import java.util.Vector;

import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransferListener;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

/**
 * Stores information about transfers from the MyLorlelin NAS and determines if we have been idle long enough
 */

public class TransferIdleMonitor implements DeviceTransferListener{
    /**
     * Transfers counted as active. A transfer added twice must be removed twice, since
     * removeElement drops only one occurrence.
     */
    private Vector activeTransfers = new Vector(10);
    private static final int REQUIRED_TIME_BEFORE_IDLE = 60 * 1000; //require 1 minute of no transfers before we consider the connection to the MyLorlelin NAS to be idle
    /**
     * Ten minutes back is more than the one-minute threshold, so isIdle is true right after
     * construction.
     */
    private long timeOfNoTransfers = System.currentTimeMillis() - (10*60*1000);//start in the past, so upon startup we are automatically idle
    /**
     * Marks timeOfNoTransfers while any transfer is in progress; isIdle returns false for it.
     */
    public static final int CURRENTLY_ACTIVE = -1;

    //////////////// static accessor methods ///////////////////////////////

    private static TransferIdleMonitor singleton;

    public static synchronized TransferIdleMonitor getSingleton() {
        if (singleton == null)
            singleton = new TransferIdleMonitor();

        return singleton;
    }

    private TransferIdleMonitor() {
        TransferStatusManager.getSingleton().addDeviceTransferListener(this);
    }


    //////////////////////////////////////////////////////////////////////
    public void transferUpdated(DeviceTransfer ts) {
    }

    //the next few are required by the DeviceTransferListener interface

    public void transferAdded(DeviceTransfer ts) {
        activeTransfers.addElement(ts);
        timeOfNoTransfers = CURRENTLY_ACTIVE;
    }


    /**
     * The idle clock starts only when the last active transfer goes away.
     */
    public void transferRemoved(DeviceTransfer ts) {
        activeTransfers.removeElement(ts);

        if (activeTransfers.size() == 0)
            timeOfNoTransfers = System.currentTimeMillis();
    }

    public boolean isIdle() {
        if (timeOfNoTransfers == CURRENTLY_ACTIVE)
            return false;
        else {
            // Idle once more than 60000 ms have passed since the last transfer ended, e.g. 61
            // seconds later.
            return (System.currentTimeMillis() - timeOfNoTransfers) > REQUIRED_TIME_BEFORE_IDLE;
        }
    }

}
