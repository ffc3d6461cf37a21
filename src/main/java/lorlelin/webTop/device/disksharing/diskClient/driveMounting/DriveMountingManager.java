/*
 * Keeps one lazily created DriveMountingWorker per drive letter A–Z in a static array indexed by
 * the letter minus 'A'. It routes mount requests, unmount requests and status queries to the
 * worker for a letter. Callers record a desired DriveMountSpecifier for a letter, or null to
 * unmount, and the manager reads it back to map specifiers to letters and to treat letters as
 * occupied. Free letters are chosen from a fixed search order built at class load, which checks
 * native in-use state and ShareNameTracker reservations. Listeners are kept in one shared Vector
 * and notified through a distributor job handed to the TimerScheduler singleton.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Vector;

import lorlelin.nativeCode.Detector;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.device.disksharing.ShareNameTracker;

// This is a class that has many potentially long blocking calls,
// so it uses a worker per possible drive letter (only A-Z so 26 in total).

public class DriveMountingManager
{
    /**
     * Caches the Class object for the logger lookup; it is still null when log is initialized, so
     * loadClass resolves the class by name and stores it here.
     */
    static Class driveMountingManagerClass;
	private static Logger log = LoggerFactory.getLogger(driveMountingManagerClass==null ? (driveMountingManagerClass=loadClass("lorlelin.webTop.device.disksharing.diskClient.driveMounting.DriveMountingManager")) : driveMountingManagerClass);

    /**
     * Status codes returned by getCurrentMountStatus; unmounted is also the answer for letters
     * outside A–Z or letters without a worker.
     */
    public static final int MOUNT_STATUS_UNMOUNTED = 1;
    public static final int MOUNT_STATUS_MOUNTED = 2;
    public static final int MOUNT_STATUS_UNMOUNTING=3;
    public static final int MOUNT_STATUS_MOUNTING=4;
    public static final int MOUNT_STATUS_FAILED=5;

    private static final int MOUNTING_WORKER_NUMBER = 26;
    /**
     * One slot per letter A–Z at index letter minus 'A' (for example 'K' is 10); slots stay null
     * until setDesiredMountState creates a worker, and the array object is the lock for creation,
     * shutdown and removal.
     */
    private static DriveMountingWorker[] driveMountingWorkers = new DriveMountingWorker[MOUNTING_WORKER_NUMBER];
    private static Vector listeners;

    /**
     * The search order for free letters starts here, runs up to Z, then continues downward towards
     * B.
     */
    private static final char startingDriveLetter = 'K';
    private static char[] driveLetters = null;
    private static int driveLetterCount = 0;


    /**
     * This block follows the declarations of driveLetters and driveLetterCount, so their explicit
     * initializers have already run; if it were placed above them, those initializers would reset
     * the array and the count after it was filled.
     */
    static
    {
        listeners = new Vector(5);
        initializeDriveLetterArray();
    }

    public static int getCurrentMountStatus(char driveLetter)
    {
        // A letter outside A–Z gives -1 and is reported as unmounted instead of indexing the
        // array.
        int index = getIndex(driveLetter);

        if (index < 0) return MOUNT_STATUS_UNMOUNTED;

        DriveMountingWorker driveMountingWorker = driveMountingWorkers[index];
        if (driveMountingWorker == null)
        {
            return MOUNT_STATUS_UNMOUNTED;
        }
        else
        {
            return driveMountingWorker.getCurrentMountStatus();
        }

    }

    private static char getDriveLetter(int index)
    {
        if (index < 0) throw new IllegalArgumentException();
        if (index > 25) throw new IllegalArgumentException();

        // Inverse of getIndex: 0 gives 'A', 10 gives 'K' and 25 gives 'Z'.
        return (char)((int)'A'+index);
    }

    private static int getIndex(char letter)
    {
        // Lower-case letters are shifted down by 32, so 'k' (107) becomes 'K' (75) and maps to
        // index 10; anything else outside 'A'..'Z' yields -1.
        if (letter >= 'a' && letter <= 'z')
        {
            letter -= 32;
        }

        if (letter < 'A')
        {
            return -1;
        }
        if (letter > 'Z')
        {
            return -1;
        }

        return letter - 'A';
    }

    public static void unmountAllDrives()
    {
        // this is only disconnecting the unc for drive letters
        for (char ch='A'; ch<='Z'; ch++)
        {
            // Only letters that already have a worker are affected, and for each one the desired
            // specifier is cleared rather than an unmount being run directly.
            setDesiredUnmount(ch);
        }
    }
    
    public static void unmountAllDrivesBlocked() {
    	// this is only disconnecting the unc for drive letters, by using blocking call
        log.info(new StringBuffer().append("Unmounted all device starting!!").toString());
        // Unlike unmountAllDrives, this calls each existing worker's unmount action directly; the
        // per-slot try means an exception for one letter is logged and the loop moves on to the
        // next.
        int size = driveMountingWorkers.length;
    	for(int i = 0; i < size; i++) {
    		try {
    			DriveMountingWorker dmw = driveMountingWorkers[i];

                if ( log.isDebugEnabled() )
                {
                    log.debug( new StringBuffer( "Unmounting driveLetter=" ).append( getDriveLetter( i ) ).append( ",driveMountingWorker=" ).append( dmw ).toString() );
                }
    			
                if (dmw != null) {
                    dmw.doUnmountAction();
    			}
    		} catch (Exception e) {
                log.error(e);
    		}
    	}
        log.info(new StringBuffer().append("Unmounted all device finished!!").toString());
    }

    public static DriveMountSpecifier getDesiredDriveMountSpecifier(char letter)
    {
        int index = getIndex(letter);
        DriveMountingWorker driveMountingWorker = driveMountingWorkers[index];
        // Returns null when no worker exists for the letter; otherwise it returns whatever
        // specifier the worker currently holds as desired.
        if (driveMountingWorker == null)
        {
            return null;
        }

        return driveMountingWorker.getDesiredDriveMountSpecifier();
    }

    public static void setDesiredUnmount(char letter)
    {
        int index = getIndex(letter);
        DriveMountingWorker driveMountingWorker = driveMountingWorkers[index];
        if (driveMountingWorker == null)
        {
            return;
        }

        // Clearing the desired specifier is the unmount request, and the worker object stays in
        // its slot.
        driveMountingWorker.setDesiredDriveMountSpecifier(null);
    }

    public static char getDriveLetter(DriveMountSpecifier spec)
    {
    	// Slots are scanned in A–Z order and compared with equals, so the first letter holding an
    	// equal specifier wins; char 0 (NO_DRIVE_LETTER) means no letter matched.
    	for (int i=0; i<driveMountingWorkers.length; i++)
    	{
    		DriveMountingWorker worker = driveMountingWorkers[i];
    		
    		if (worker!=null && worker.getDesiredDriveMountSpecifier()!=null && worker.getDesiredDriveMountSpecifier().equals(spec))
    		{
    			return getDriveLetter(i);
    		}
    	}
    	
    	return DriveMountSpecifier.NO_DRIVE_LETTER;
    }
    
    public static boolean setDesiredUnmount(DriveMountSpecifier spec)
    {	
    	for (int i=0; i<driveMountingWorkers.length; i++)
    	{
    		DriveMountingWorker worker = driveMountingWorkers[i];
    		
    		// This matches by reference identity, unlike getDriveLetter(DriveMountSpecifier),
    		// which uses equals; only the first matching slot is cleared, and false means no
    		// worker held that exact object.
    		if (worker!=null && worker.getDesiredDriveMountSpecifier()==spec)
    		{
    			// The specifier is stored on the worker before its desired value is cleared.
    			worker.driveMountSpecifier_backup = spec;
                worker.setDesiredDriveMountSpecifier(null);
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static void setDesiredMountState(char driveLetter, DriveMountSpecifier ds) {

        int index = getIndex(driveLetter);
        if (index < 0)
        {
            System.out.println("ERROR [DriveMountingManager.setDesiredMountState], invalid drive letter: "+driveLetter);
            return;
        }

        // Creation is locked so that two callers cannot each create a worker for the same empty
        // slot; the read and the request below happen after the lock is released.
        synchronized (driveMountingWorkers)
        {
            if (driveMountingWorkers[index] == null)
            {
                // Workers are created lazily on first use.
                driveMountingWorkers[index] = new DriveMountingWorker(driveLetter);
            }
        }

        DriveMountingWorker dmw = driveMountingWorkers[index];
        // Passing a null specifier here has the same effect as setDesiredUnmount for the letter.
        dmw.setDesiredDriveMountSpecifier(ds);

    }

    private static void initializeDriveLetterArray()
    {
        if (driveLetters != null) return;

        // Fills 25 of the 26 entries: K through Z (16 letters), then J down to B (9 letters), so
        // driveLetterCount ends at 25 and A is never offered; for example driveLetters[0] is 'K'
        // and driveLetters[16] is 'J'.
        driveLetters = new char[26];

        for (char ch=startingDriveLetter; ch<='Z'; ch++)
        {
            driveLetters[driveLetterCount++]=ch;
        }
        for (char ch=(char)(startingDriveLetter-1); ch>='B'; ch--)
        {
            driveLetters[driveLetterCount++]=ch;
        }

    }

    public static char getNextUnusedDriveLetter(char preferredDriveLetter)
    {
        // A preferred letter of char 0 means no preference; a preference is checked only for use,
        // not for a ShareNameTracker reservation.
        if (preferredDriveLetter != (char) 0)
        {
            if (!isDriveLetterInUse(preferredDriveLetter))
            {
                System.out.println("DriveMountingManager.getNextUnusedDriveLetter returning preference letter: "
                    + preferredDriveLetter);
                return preferredDriveLetter;
            }
        }

        // First go through them all, and try to find one that we haven't reserved, and which
        // are not being used by the system.
        for (int i=0; i<driveLetterCount; i++)
        {
            // Example: if the system uses K and L and M is reserved, this first pass returns N.
            char ch = driveLetters[i];
            if (!ShareNameTracker.isDriverLetterReserved(ch))
            {
                if (!isDriveLetterInUse(ch))
                {
                    System.out.println("DriveMountingManager.getNextUnusedDriveLetter returning available"
                                        + " and not reserved letter: " + ch);
                    return ch;
                }
            }
        }

        // We've already tested all the unreserved letters. We must
        // fall back to just using something that is not on the system.
        for (int i=0; i<driveLetterCount; i++)
        {
            // This second pass ignores reservations, so a reserved letter is returned only when
            // every unreserved letter in the search order is in use.
            char ch = driveLetters[i];
            if (!isDriveLetterInUse(ch))
            {
                System.out.println("DriveMountingManager.getNextUnusedDriveLetter returning available"
                        + " letter: " + ch);
                return ch;
            }
        }

        // Char 0 tells the caller that all 25 searchable letters are in use.
        return (char)0;
    }

    public static boolean isDriveLetterInUse(char ch)
    {
        // A letter counts as used if the native detector reports it or if its worker holds a
        // desired specifier, so a letter that has been requested but not yet mounted is still
        // treated as taken.
        if (Detector.isDriveLetterInUse(ch)) return true;

        int index = getIndex(ch);

        DriveMountingWorker driveMountingWorker = driveMountingWorkers[index];
        if (driveMountingWorker == null)
        {
            return false;
        }
        else
        {
            return (driveMountingWorker.getDesiredDriveMountSpecifier() != null);
        }



    }

    public static void addDriveMountListener(DriveMountListener driveMountListener)
    {
        // don't add a listener that's already in the vector

        if (listeners.indexOf(driveMountListener)!=-1)
            return;

        // Listeners are notified in the order in which they were added.
        listeners.addElement(driveMountListener);

    }

    public static void removeDriveMountListener(DriveMountListener driveMountListener)
    {
        // Removal also affects distributors that have not yet run, because each distributor holds
        // this same Vector rather than a copy.
        listeners.remove(driveMountListener);

    }

    public static void sendEventToDriveMountListeners( char ch, DriveMountSpecifier driveMountSpecifier, int state)
    {
        // The constructor registers the distributor with the TimerScheduler singleton, so the
        // caller does not need to keep a reference to it.
        new DriveMountEventDistributor( ch, driveMountSpecifier, state, listeners );
    }

    private static class DriveMountEventDistributor implements Runnable
    {

        private char driveLetter;
        private DriveMountSpecifier driveMountSpecifier;
        private int mountStatus;
        /**
         * A shared reference to the manager's listener Vector, which is read when run executes.
         */
        private Vector listeners;

        public DriveMountEventDistributor( char driveLetter, DriveMountSpecifier driveMountSpecifier,
                                            int mountStatus, Vector listeners)
        {
            this.driveLetter = driveLetter;
            this.driveMountSpecifier = driveMountSpecifier;
            this.mountStatus = mountStatus;
            this.listeners = listeners;
            TimerScheduler.getSingleton().addTimerJob( this );
        }

        public void run()
        {
            // size is re-read on each iteration, so listeners added or removed during notification
            // change how many are visited.
            for ( int i = 0; i < listeners.size(); i++ )
            {
                DriveMountListener driveMountListener = (DriveMountListener) listeners.elementAt( i );
                driveMountListener.notifyState(driveLetter, driveMountSpecifier, mountStatus);
                System.out.println("DriveMountEventDistributor.run notification sent letter="+driveLetter+" status="+mountStatus);
            }
        }
    }

    public static void shutdown()
    {

        synchronized (driveMountingWorkers)
        {
            // Workers are told to shut down but remain in their slots; removeMountingWorker is
            // what clears the slots.
            for (int i=0; i<MOUNTING_WORKER_NUMBER; i++)
            {
                DriveMountingWorker driveMountingWorker = driveMountingWorkers[i];
                if (driveMountingWorker != null)
                {
                    driveMountingWorker.shutdown();
                }
            }
        }
    }
    
    public static void removeMountingWorker()
    {
        synchronized (driveMountingWorkers)
        {
            for (int i=0; i<MOUNTING_WORKER_NUMBER; i++)
            {
            	// Slots are cleared without calling shutdown on the workers, so later
            	// setDesiredMountState calls create fresh workers.
            	driveMountingWorkers[i] = null;
            }
        }
    }

    // Resolves a class by name, rethrowing any failure unchecked.
    static Class loadClass(String name) {try{try{return Class . forName(name);}catch(ClassNotFoundException x){throw new NoClassDefFoundError() . initCause(x);}}catch(Throwable t){throw rethrow(t);}}
    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without a throws clause,
     * and the RuntimeException return type lets loadClass write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)throws T{throw(T)t;};


}
