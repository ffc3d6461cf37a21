/*
 * Keeps one Windows drive letter mapped to a desired SMB share, or unmapped, using background
 * runs. A caller sets the desired specifier, or null to unmount, and that queues run() on the
 * shared WorkDistributor. run() calls the synchronized doMountAction, which takes a snapshot of
 * the desired specifier and compares it with the current status and the mounted specifier. It then
 * unmounts, mounts, or does both within one deadline. A mount waits for the share to be added in
 * JLan, then for the specifier's health check, then maps the drive under a lock that all workers
 * share. Status changes go to DriveMountingManager listeners, and shutdown() clears the alive flag
 * that the mount-side wait loops and the status setter check.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.fileSystem.implementations.pririTiaJlanAdapter.JLanAdapterUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.Cancelable;
import lorlelin.util.ThreadUtil;
import lorlelin.util.Log;
import lorlelin.webTop.client.apps.AppRegistry;

/**
 * Implements Cancelable so that the native mapping call, which receives this worker, has
 * isCanceled available to consult.
 */
public class DriveMountingWorker
    implements Runnable, Cancelable
{

    /**
     * Starts with no desired or mounted specifier, status UNMOUNTED and alive true; the drive
     * letter is assigned only here.
     */
    public DriveMountingWorker(char driveLetter)
    {
        driveMountSpecifier_backup = null;
        desiredDriveMountSpecifier = null;
        mountedDriveMountSpecifier = null;
        currentMountStatus = DriveMountingManager.MOUNT_STATUS_UNMOUNTED;
        alive = new AtomicBoolean(true);
        this.driveLetter = driveLetter;
    }

    /**
     * Stores the new desired specifier before queuing, so a run that starts later acts on the
     * latest value. Every call queues another run, but doMountAction is synchronized, so these
     * runs execute one at a time, and a run that finds the status already matching returns early.
     */
    public Future setDesiredDriveMountSpecifier(DriveMountSpecifier desiredDriveMountSpecifier)
    {
        this.desiredDriveMountSpecifier = desiredDriveMountSpecifier;
        if(desiredDriveMountSpecifier != null)
            Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:setDesiredDriveMountSpecifier() launching thread letter=").append(driveLetter).append(" smbPath=").append(desiredDriveMountSpecifier.getSMBPath()).append(" name=").append(desiredDriveMountSpecifier.getDisplayName()).toString());
        else
            Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:setDesiredDriveMountSpecifier() launching thread letter=").append(driveLetter).append(" desiredState=unmount").toString());
        return WorkDistributor.getWorkDistributorSingleton().doWork(WorkDistributor.LONG_LIFE_WORK_TYPE, this);
    }

    public DriveMountSpecifier getDesiredDriveMountSpecifier()
    {
        return desiredDriveMountSpecifier;
    }

    public int getCurrentMountStatus()
    {
        return currentMountStatus;
    }

    public int getDesiredMountStatus()
    {
        // Returns 1 when no specifier is desired, which is an unmount request, and 2 when one is.
        if(desiredDriveMountSpecifier == null)
            return 1;
        else
            return 2;
    }

    public void run()
    {
        // Once shutdown() has cleared alive, runs still in the queue do nothing; otherwise the
        // full configured timeout is used.
        if(alive.get())
            doMountAction(MOUNTING_TIME_OUT);
    }

    /**
     * The lock makes runs for this worker serialize, and the recursive call after an unmount
     * re-enters it. When the status is UNMOUNTING, or MOUNTING with a different specifier, no
     * branch applies and the call returns with nothing changed.
     */
    public synchronized void doMountAction(int timeOutMillis)
    {
        long beginTime = System.currentTimeMillis();
        // One deadline covers every phase, and each step below receives endTime minus now.
        // Example: with 120000 ms, a share check that takes 3000 ms leaves about 117000 ms for the
        // health check and the mapping together.
        long endTime = beginTime + (long)timeOutMillis;
        // Local snapshot, so a concurrent setDesiredDriveMountSpecifier cannot switch the target
        // in the middle of this action.
        DriveMountSpecifier driveMountSpecifier = desiredDriveMountSpecifier;
        boolean doMount = driveMountSpecifier != null;
        boolean success = false;
        if(doMount)
            Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() begin mount update letter=").append(driveLetter).append(" smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).append(" current=").append(currentMountStatus).append(" doMount=").append(doMount).toString());
        else
            Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() begin mount update letter=").append(driveLetter).append(" desiredState=unmount").toString());
        if(!doMount)
        {
            // There is nothing to undo when the drive is already unmounted or failed, and no event
            // is sent.
            if(isUnmountedOrFailed(currentMountStatus))
                return;
            // Reporting UNMOUNTING first gives listeners two events, UNMOUNTING and then the
            // result, because setCurrentMountStatus fires only on a change.
            setCurrentMountStatus(DriveMountingManager.MOUNT_STATUS_UNMOUNTING);
            setCurrentMountStatus(doUnmountWithRetry((int)(endTime - System.currentTimeMillis())));
        } else
        {
            logger.debug((new StringBuffer()).append("Start mound:").append(driveMountSpecifier).toString());
            // The request is a no-op when this exact object is already mounted or mounting; the
            // comparison is by reference, so an equal but distinct specifier does not match.
            if((currentMountStatus == DriveMountingManager.MOUNT_STATUS_MOUNTED || currentMountStatus == DriveMountingManager.MOUNT_STATUS_MOUNTING) && mountedDriveMountSpecifier == driveMountSpecifier)
                return;
            boolean unmountNeeded = false;
            if(currentMountStatus == DriveMountingManager.MOUNT_STATUS_MOUNTED && mountedDriveMountSpecifier != driveMountSpecifier)
                unmountNeeded |= true;
            // A different mounted specifier, or a failed last attempt, both require clearing the
            // drive letter before mounting again.
            unmountNeeded |= currentMountStatus == DriveMountingManager.MOUNT_STATUS_FAILED;
            if(unmountNeeded)
            {
                logger.debug((new StringBuffer()).append("unmountNeeded:").append(driveMountSpecifier).toString());
                setCurrentMountStatus(DriveMountingManager.MOUNT_STATUS_UNMOUNTING);
                setCurrentMountStatus(doUnmountWithRetry((int)(endTime - System.currentTimeMillis())));
                logger.debug((new StringBuffer()).append("DoMount after unmountNeeded:").append(driveMountSpecifier).toString());
                // Re-enters with only the remaining time. That call re-reads
                // desiredDriveMountSpecifier, which may have changed meanwhile, and with the
                // status now unmounted it goes on to the mount steps if a specifier is still
                // desired.
                if(alive.get())
                    doMountAction((int)(endTime - System.currentTimeMillis()));
                return;
            }
            if(isUnmountedOrFailed(currentMountStatus))
            {
                logger.debug((new StringBuffer()).append("isUnmountedOrFailed:").append(driveMountSpecifier).toString());
                // The mount passes three gates in order: the share must appear in JLan, the
                // specifier must report healthy, and the drive must be mapped. A false result at
                // any gate skips the rest and ends in FAILED.
                setCurrentMountStatus(DriveMountingManager.MOUNT_STATUS_MOUNTING);
                String useTime = driveMountSpecifier.getDisplayName();
                int useTimeout = (int)(endTime - System.currentTimeMillis());
                logger.info((new StringBuffer()).append("Before doSharedCheck:").append(useTime).append("  useTimeout:").append(useTimeout).toString());
                StopWatch sw = new StopWatch(" Mounting ~ is share added check");
                sw.begin();
                // useTime holds the display name, which serves as the JLan share name to wait for.
                success = doSharedCheck(useTime, useTimeout);
                sw.end();
                logger.info((new StringBuffer()).append("after doSharedCheck:").append(success).append("----").append(useTime).toString());
                if(success)
                {
                    Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() beginHealthCheck smbPath= ").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
                    useTimeout = (int)(endTime - System.currentTimeMillis());
                    logger.info((new StringBuffer()).append("Before doHealthCheckWithRetry:").append(useTime).append("  useTimeout:").append(useTimeout).toString());
                    StopWatch stopWatch = new StopWatch(" Mounting health check");
                    stopWatch.begin();
                    success = doHealthCheckWithRetry(driveMountSpecifier, useTimeout);
                    stopWatch.end();
                    logger.info((new StringBuffer()).append("after doHealthCheckWithRetry:").append(success).append("----").append(useTime).toString());
                    Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() healthResult=").append(success).append(" smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
                }
                if(success)
                {
                    logger.info((new StringBuffer()).append("doHealthCheckWithRetry success:").append(driveMountSpecifier).toString());
                    Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() beginMount smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
                    // mountLock is static, so only one worker across all drive letters runs native
                    // mapping at a time, and the lock is held for the whole retry loop.
                    synchronized(mountLock)
                    {
                        StopWatch stopWatch = new StopWatch(" Native mounting ");
                        stopWatch.begin();
                        success = doMountWithRetry(driveMountSpecifier, (int)(endTime - System.currentTimeMillis()));
                        stopWatch.end();
                    }
                    logger.info((new StringBuffer()).append("doMountWithRetry success value:").append(success).append(" Specifier:").append(driveMountSpecifier).toString());
                    Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doMountAction() mountResult=").append(success).append(" smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
                }
                // success is true only when all three gates passed.
                setCurrentMountStatus(success ? DriveMountingManager.MOUNT_STATUS_MOUNTED : DriveMountingManager.MOUNT_STATUS_FAILED);
            }
        }
    }

    private static boolean isUnmountedOrFailed(int currentMountStatus)
    {
        return currentMountStatus == DriveMountingManager.MOUNT_STATUS_UNMOUNTED || currentMountStatus == DriveMountingManager.MOUNT_STATUS_FAILED;
    }

    /**
     * Polls isHealthy once a second until it succeeds, shutdown is seen, or the remaining time
     * goes negative; the do-while makes at least one check even with a zero timeout. Example: with
     * 2500 ms, checks run at about 0, 1000 and 2000 ms, and after the third the remaining time is
     * -500, so it stops.
     */
    private boolean doHealthCheckWithRetry(DriveMountSpecifier driveMountSpecifier, int timeOutMillis)
    {
        long beginTime = System.currentTimeMillis();
        int timeRemaining = timeOutMillis;
        int cycleCount = 0;
        do
        {
            if(!alive.get())
            {
                logger.info("Mount  be canceled during health checking.");
                return false;
            }
            Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doHealthCheckWithRetry() Mount: starting health check cycle=").append(cycleCount).append(" timeRemaining=").append(timeRemaining).append(" smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
            boolean success = driveMountSpecifier.isHealthy();
            if(success)
            {
                Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doHealthCheckWithRetry() Mount: successful health check cycle=").append(cycleCount).append(" timeRemaining=").append(timeRemaining).append(" smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
                return true;
            }
            ThreadUtil.snore(1000);
            cycleCount++;
            // Remaining time is measured from this method's own start against the budget passed
            // in.
            timeRemaining = (int)((long)timeOutMillis - (System.currentTimeMillis() - beginTime));
        } while(timeRemaining >= 0);
        Log.log("DISKMOUNT", (new StringBuffer()).append("DriveMountingWorker:doHealthCheckWithRetry() Mount: ending health check cycle=").append(cycleCount).append(" timeRemaining=expired smbPath=").append(driveMountSpecifier.getSMBPath()).append(" name=").append(driveMountSpecifier.getDisplayName()).toString());
        return false;
    }

    /**
     * Uses the same polling pattern as the health check but every 100 ms, asking JLanAdapterUtil
     * whether a share with this name has been added.
     */
    private boolean doSharedCheck(String shareName, int timeOutMillis)
    {
        long beginTime = System.currentTimeMillis();
        int timeRemaining = timeOutMillis;
        do
        {
            if(!alive.get())
            {
                logger.info("Mount  be canceled during shared checking.");
                return false;
            }
            boolean success = JLanAdapterUtil.isAddedShare(shareName);
            if(success)
                return true;
            ThreadUtil.snore(100);
            timeRemaining = (int)((long)timeOutMillis - (System.currentTimeMillis() - beginTime));
        } while(timeRemaining >= 0);
        return false;
    }

    /**
     * Retries doMount every 100 ms until it maps the drive, shutdown is seen, or time runs out;
     * cycleCount counts the failed attempts for the final message.
     */
    private boolean doMountWithRetry(DriveMountSpecifier driveMountSpecifier, int timeOutMillis)
    {
        long beginTime = System.currentTimeMillis();
        int timeRemaining = timeOutMillis;
        int cycleCount = 0;
        do
        {
            if(!alive.get())
            {
                logger.info((new StringBuffer()).append("Mount of ").append(driveMountSpecifier).append(" be canceled").toString());
                return false;
            }
            boolean success = doMount(driveMountSpecifier);
            if(success)
                return true;
            ThreadUtil.snore(100);
            cycleCount++;
            timeRemaining = (int)((long)timeOutMillis - (System.currentTimeMillis() - beginTime));
        } while(timeRemaining >= 0);
        System.out.println((new StringBuffer()).append("Mount of ").append(driveMountSpecifier).append(" failed cycleCount: ").append(cycleCount).toString());
        return false;
    }

    // Unmounts only once the share is no longer added, or when the application is exiting.
    private int doUnmountWithRetry(int timeOutMillis)
    {
        long beginTime = System.currentTimeMillis();
        int cycleCount = 0;
        do
        {
            try
            {
                // shareName is filled only when the app is not exiting; when it is exiting, the
                // exit check below short-circuits before the share lookup.
                String shareName = "";
                if(!AppRegistry.getTheAppUser().isExitPending())
                {
                    shareName = driveMountSpecifier_backup.getDisplayName();
                }
                if(AppRegistry.getTheAppUser().isExitPending() || !JLanAdapterUtil.isAddedShare(shareName))
                {
                    boolean success = doUnmount();
                    if(success)
                        return DriveMountingManager.MOUNT_STATUS_UNMOUNTED;
                }
            }
            catch(Exception e)
            {
                // Any exception, such as one from the backup specifier or the share lookup, is
                // printed, and the cycle still counts toward the limit.
                e.printStackTrace();
            }
            ThreadUtil.snore(100);
            // At most five cycles with a 100 ms pause each, so with the default timeout this cap
            // ends the loop long before the deadline passed in.
            if(++cycleCount >= 5)
            {
                logger.error((new StringBuffer()).append(">>>>>  Unmount timed out and failed for drive letter     : ").append(driveLetter).toString());
                return DriveMountingManager.MOUNT_STATUS_UNMOUNTED;
            }
        } while(System.currentTimeMillis() - beginTime < (long)timeOutMillis);
        return DriveMountingManager.MOUNT_STATUS_UNMOUNTED;
    }

    /**
     * Fails at once, without a native call, when the SMB path is null. A success records the
     * specifier that doMountAction later compares by reference.
     */
    private boolean doMount(DriveMountSpecifier driveMountSpecifier)
    {
        String smbPath = driveMountSpecifier.getSMBPath();
        if(smbPath == null)
            return false;
        boolean success = WindowsUtil.mapWindowsDriveAndRetry(driveLetter, smbPath, this);
        if(success)
            mountedDriveMountSpecifier = driveMountSpecifier;
        return success;
    }

    /**
     * mountedDriveMountSpecifier is cleared only on success, so after a failed unmount it still
     * names the old specifier.
     */
    private boolean doUnmount()
    {
        boolean success = WindowsUtil.unmountDrive(driveLetter);
        if(success)
            mountedDriveMountSpecifier = null;
        return success;
    }

    /**
     * Ignores every change after shutdown and notifies listeners only on an actual change. The
     * event carries the current desired specifier, which may differ from the one the running
     * action took a snapshot of.
     */
    private void setCurrentMountStatus(int currentMountStatus)
    {
        if(!alive.get())
            return;
        if(currentMountStatus == this.currentMountStatus)
        {
            return;
        } else
        {
            this.currentMountStatus = currentMountStatus;
            DriveMountingManager.sendEventToDriveMountListeners(driveLetter, desiredDriveMountSpecifier, currentMountStatus);
            return;
        }
    }

    public void shutdown()
    {
        // One-way: nothing in this class sets alive back to true, so the worker cannot be reused
        // after shutdown.
        alive.compareAndSet(true, false);
    }

    public boolean isCanceled()
    {
        return !alive.get();
    }

    /**
     * Unmounts on the caller's thread with a fresh full timeout, using the same two-event sequence
     * as doMountAction.
     */
    public void doUnmountAction()
    {
        long endTime = (long)MOUNTING_TIME_OUT + System.currentTimeMillis();
        if(isUnmountedOrFailed(currentMountStatus))
        {
            return;
        } else
        {
            setCurrentMountStatus(DriveMountingManager.MOUNT_STATUS_UNMOUNTING);
            setCurrentMountStatus(doUnmountWithRetry((int)(endTime - System.currentTimeMillis())));
            return;
        }
    }

    /**
     * doUnmountWithRetry reads this to name the share whose removal it waits for; if it is null
     * while the app is not exiting, each cycle throws, is printed, and counts toward the limit.
     */
    public DriveMountSpecifier driveMountSpecifier_backup;
    private char driveLetter;
    private DriveMountSpecifier desiredDriveMountSpecifier;
    /**
     * Specifier whose mapping last succeeded, or null after a successful unmount; doMountAction
     * compares it by reference.
     */
    private DriveMountSpecifier mountedDriveMountSpecifier;
    /**
     * Holds DriveMountingManager.MOUNT_STATUS_* values; after construction it changes only through
     * setCurrentMountStatus.
     */
    private int currentMountStatus;
    private AtomicBoolean alive;
    private static final Object mountLock = new Object();
    private static final int MOUNTING_TIME_OUT;
    private static final Logger logger;

    static 
    {
        // Timeout in milliseconds, read from resource "priritia4" key MountingTimeOut; the default
        // 0x1d4c0 is 120000 ms, two minutes.
        MOUNTING_TIME_OUT = ResourceUtilities.getResourceInt("priritia4", "MountingTimeOut", 0x1d4c0);
        logger = LoggerFactory.getLogger(DriveMountingWorker.class);
    }
}
