/*
 * Keeps the shared drives mounted on local drive letters in step with the logged-in user's grants.
 * Presence and authorization events call update(), which queues internalUpdate() on a work
 * distributor. internalUpdate marks every known DriveMountSpecifier as old, finds or creates one
 * for each eligible device, removes those still marked old, and gives letters and mount requests
 * to the rest. Drive letter preferences are loaded and saved per user through ShareNameTracker,
 * and a change of user unmounts everything first. Mount state changes come back through
 * notifyState, which refreshes the home frame tabs on the Swing event thread.
 */
package lorlelin.webTop.device.disksharing;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.StringFunctions;
import lorlelin.util.ThreadUtil;
import lorlelin.util.Log;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.UserPresenceManager;
import lorlelin.webTop.client.gui3.TXHomeFrame;
import lorlelin.webTop.client.gui3.HomeTabsPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.DriveMountListener;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.DriveMountSpecifier;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.DriveMountingManager;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.MultiDeviceDrive;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.NASDrive;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.SingleDeviceDrive;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;

/**
 * Acts on three kinds of callbacks: authorization and presence changes only trigger update(),
 * while drive mount state changes from notifyState drive the UI refresh.
 */
public class DiskNameTracker implements AuthorizationChangeNotifyListener,PresenceListener, DriveMountListener
{
	private static Logger log = LoggerFactory.getLogger(DiskNameTracker.class);
	
	/**
	 * User whose drives are currently tracked. internalUpdate compares the current root user with
	 * it to decide whether to save the old user's letter preferences, unmount everything and load
	 * the new user's preferences. Being static, it is not tied to one instance.
	 */
	private static UserItem lastUserItem = null;
	
	/**
	 * Holds the NASDrive, SingleDeviceDrive and MultiDeviceDrive specifiers this tracker manages.
	 * It is changed inside the synchronized internalUpdate and read from other methods; each
	 * Vector call is synchronized on its own.
	 */
	private Vector driveMountSpecifiers = new Vector(20);
	
	public Object uiSynch = new Object();  //guards the tab update calls in notifyUser
	
	/**
	 * Created lazily by getDiskNameTracker under the class lock.
	 */
	private static DiskNameTracker singleton;
	//makes sure everyone who would want to unmount drives knows
	//not to try it again if we are in the process of unmounting some
	private static AtomicBoolean isUnmounting = new AtomicBoolean(false);
	
	/**
	 * Counts runners from update() that have passed the entry check; a new runner is dropped while
	 * the count is 2 or more.
	 */
	private AtomicInteger activelyUpdatingThreadCount = new AtomicInteger(0);
	
    /**
     * Compared against DriveMountingManager.getDriveLetter results to mean that a specifier has no
     * letter yet.
     */
    public static final char INVALID_DRIVE_LETTER = '\0'; 
    
    /**
     * Dialog texts waiting to be shown by the worker thread that addPendingLetterProblemMessage
     * starts.
     */
    private Vector pendingLetterProblemMessages = new Vector(1,10);
    /**
     * Texts already shown, kept so the same text is not queued again until
     * removeAllDriveLetterProblemInfo clears both lists.
     */
    private Vector finishedLetterProblemMessages = new Vector(1,10);
    /**
     * True while a worker thread is draining the pending list, so that new messages are appended
     * to that list instead of starting another thread.
     */
    private boolean isShowingProblemMessage = false;
    
    
    /**
     * Private, so instances come only from getDiskNameTracker.
     */
    private DiskNameTracker()
    {
    }
    
	public static synchronized DiskNameTracker getDiskNameTracker()
	{
		// On first use the instance registers for mount callbacks and runs unmountUnmiountedDrives
		// to completion. The presence and authorization listeners, which call update(), are added
		// only after that, so no update they trigger can start before the leftover letters are
		// unmapped.
		if (singleton == null)
		{
			singleton = new DiskNameTracker();			
			DriveMountingManager.addDriveMountListener(singleton);
			
			unmountUnmiountedDrives();
			
			UserPresenceManager.getSingleton().addListener(singleton);
			UserPresenceManager.getSingleton().addAuthorizationListener(singleton);
		}
		
		return singleton;
	}
	
	
	/**
	 * Prints the message and the display name of each tracked specifier to standard output.
	 */
	public void doDriveReport(String msg)
	{
		System.out.println(msg);
		
		for (int i=0; i<driveMountSpecifiers.size(); i++)
		{
			DriveMountSpecifier driveSpec = (DriveMountSpecifier)(driveMountSpecifiers.elementAt(i));
			System.out.println("   Drive: "+driveSpec.getDisplayName());
		}
	}	
	
	
	//unmaps every drive letter the ShareNameTracker reports as mounted, retrying each up to 4 times
	private static void unmountUnmiountedDrives() 
	{
		// compareAndSet turns the call into a no-op while another guarded unmount (this method or
		// unMountAllDrives) is running. The finally block clears the flag even if
		// getMountedDriveLetters throws.
		if (isUnmounting.compareAndSet(false, true))
		{
			try 
			{
				Set<Character> driveLettersSet = ShareNameTracker.getMountedDriveLetters();
				
				log.info("Start unmount all unmounted drives!!");
				for (Character driveLetter : driveLettersSet)
				{
					log.info("unmounting driveLetter:"+driveLetter);
					// An attempt that returns true ends the loop for that letter. A false result
					// or an exception pauses with ThreadUtil.snore(100) and tries again. Example:
					// false, then an exception, then true unmaps the letter on the third attempt
					// after two pauses.
					for (int i = 0; i < 4; i++)
					{
						try 
						{
							boolean success = 
								WindowsUtil.unmapWindowsDrive(driveLetter);
							if (success)
							{
								break;
							}
						} 
						catch (Exception e) 
						{
							log.error("unmountUnmiountedDrives error",e);
						}
						
						ThreadUtil.snore(100);
					}				
				}
				log.info("Finished unmount all unmounted drives!!");
			} 
			finally 
			{
				isUnmounting.set(false);
			}
		}		
	}
	
	
	/**
	 * Blocking unmount of every drive through DriveMountingManager. It shares the isUnmounting
	 * guard with unmountUnmiountedDrives, so a call made while either of them runs does nothing.
	 */
	private static void unMountAllDrives()
	{
		if (isUnmounting.compareAndSet(false, true))
		{
			try
			{
				DriveMountingManager.unmountAllDrivesBlocked();
			}
			finally
			{
				isUnmounting.set(false);
			}
		}
	}
	
	/**
	 * Lets other code see whether one of the two guarded unmount methods is in progress.
	 */
	public static boolean isUnmounting()
	{
		return isUnmounting.get();
	}
	
	/**
	 * Hands internalUpdate to the WorkDistributor's general work type and returns at once; callers
	 * get no result and no error.
	 */
	public void update()
	{
		Runnable runner = new Runnable()
		{
			public void run()
			{
				// internalUpdate is synchronized, so only one runner executes it at a time while
				// the others block on the lock. Dropping requests once two runners are counted
				// keeps the waiting work bounded, and a runner that gets the lock later reads
				// fresh state anyway.
				if (activelyUpdatingThreadCount.intValue() >= 2)
				{
					return;  //dont do it now.  Other threads are updating.
				}
				
				activelyUpdatingThreadCount.incrementAndGet();
				
				// Every Throwable is caught here, so the decrement below always runs.
				try
				{
					internalUpdate();
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
				
				activelyUpdatingThreadCount.decrementAndGet();
			}			
		};		
		
		WorkDistributor.getWorkDistributorSingleton().doWork(WorkDistributor.GENERAL_WORK_TYPE, runner);		
	}
	
	private synchronized void internalUpdate()
	{ 
		log.debug("$$$$$$$$$$$$Start internalUpdate()");
        
        UserItem newUserItemID = AuthorizationUtil.getRootUser();
        
         // An unauthenticated session is treated like no user, so a logout goes through the
         // user-change path below and unmounts everything.
         boolean tempIsAuthenticated = AuthenticationInfo.getIsAuthenticated();
         if (!tempIsAuthenticated)
         {
                  newUserItemID = null;
         }
         
    	if (newUserItemID == null && lastUserItem == null)
        {
        	return;   //no user and no change.  nothing to do
        }
    	
    	// Example: user A was tracked and B is now logged in. A's letter preferences are saved,
    	// all drives are unmounted and the list is cleared; B's preferences are then loaded below
    	// before the list is rebuilt. If A is still logged in, neither block runs and the existing
    	// specifiers are kept.
    	if (lastUserItem != null && !lastUserItem.equals(newUserItemID))
    	{
    		ShareNameTracker.savePreferredDriveNames(lastUserItem.getUserItemId());
    		DriveMountingManager.unmountAllDrives();
    		driveMountSpecifiers.removeAllElements();
    	}
    	
    	// Getting here with null means a user was tracked before and that user's drives were just
    	// unmounted. Clearing lastUserItem makes the next login count as a change of user.
    	if (newUserItemID == null)
    	{
    		//no user logged in or an error on getting the user    		    		
    		lastUserItem = null;
    		return;
    	}
    	
    	if (!newUserItemID.equals(lastUserItem))
    	{
    		//user has changed.  load the previous preferences in
    		ShareNameTracker.loadPreferredDriveLetters(newUserItemID.getUserItemId());
    	}    	
    	
    	// Every specifier is set to status 1 here. findOrCreateNASDrive and
    	// findOrCreateSingleDeviceDrive set status 3 on each one they reuse, and removeOldDrives
    	// drops those still at 1.
    	markAllSharesAsOld();  //mark all existing device shares as old
    	
    	List devicesToMount = null;
        		
		// If fetching the eligible devices fails, the update returns before removeOldDrives. Every
		// specifier stays at status 1 and lastUserItem is unchanged, so the next update runs the
		// whole pass again.
		try
		{
			devicesToMount = getDevicesForMounting();			
		} 
		catch (Throwable e)
		{
			System.out.println("DiskNameTracker.internalUpdate getDevicesforMounting "+e);
			
			return;
		}

		for(int i = 0; i < devicesToMount.size(); i++)
        {        	
            DeviceItem deviceItem = (DeviceItem) devicesToMount.get(i);
            
            NodeItem node = deviceItem.getNode();
            int deviceType = deviceItem.getType();    		            
            boolean isNAS = node.isNAS();
            // A NAS counts as connected only when NASConnector sees its node on the LAN, and only
            // such nodes that also report isNAS_2NC get a NASDrive.
            boolean isConnectedNAS = isNAS && NASConnector.isNodeOnLAN(node);
            
            if (isConnectedNAS && node.isNAS_2NC()) {
            	findOrCreateNASDrive(deviceItem);
            }

            // All type 11 devices become sub devices of one MultiDeviceDrive, found or created by
            // name, while each type 14 device gets its own SingleDeviceDrive. A connected NAS
            // device of type 14 can therefore have both a NASDrive and a SingleDeviceDrive, the
            // latter with mountToNetwork false.
            if (deviceType == 11)
         	{            	
         		MultiDeviceDrive multiDeviceDrive = findOrCreateMultiDeviceDrive("PririTiaShares");  
         		multiDeviceDrive.findOrCreateSubDevice(deviceItem);
         	}
            else if (deviceType == 14)
            {    	
            	boolean isLocal = NodeUtil.isNodeLocal(deviceItem.getNode());
            	//mount to the network only if it's neither local nor a NAS on the LAN
            	boolean mountToNetwork = !isLocal && !isConnectedNAS;
            	
            	findOrCreateSingleDeviceDrive(deviceItem, mountToNetwork);                
            }
        }
		
		// Stale drives are scheduled for unmount first, then letters and mount requests are
		// handled for the kept and new ones. lastUserItem is updated only after both steps finish.
		removeOldDrives();		
		addNewDrives();
		
		lastUserItem = newUserItemID;	
		
		//cleanup anything from authorized or unauthorized devices
		NASConnector.removeDrivePermissionsForRemovedDevices(false);
	}
		
	
    /**
     * Searches the NASDrive entries for an equal DeviceItem. A match is set to status 3 so that
     * removeOldDrives keeps it; otherwise a new NASDrive is appended with whatever status its
     * constructor gives it.
     */
    private NASDrive findOrCreateNASDrive(DeviceItem deviceItem) 
    {
    	//reuse an existing drive for this device item if there is one
    	for (int i = 0; i < driveMountSpecifiers.size(); i++) 
    	{
    		DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);
    		if (driveMountSpecifier instanceof NASDrive) {
    			NASDrive nasDriveMountSpecifier = (NASDrive) driveMountSpecifier;
    			DeviceItem existingDeviceItem = nasDriveMountSpecifier.getDeviceItem();
    			if (existingDeviceItem.equals(deviceItem)) {
    				nasDriveMountSpecifier.setStatus(3);
    				return nasDriveMountSpecifier;
    			}
    		}
    	}
    	
    	NASDrive nasDriveMountSpecifier = new NASDrive(deviceItem);
    	
    	//add to our list
    	driveMountSpecifiers.addElement(nasDriveMountSpecifier);
    	
    	return nasDriveMountSpecifier;
    }

	
	/**
	 * mountToNetwork is used only when a drive is created. A reused drive keeps the value it was
	 * built with, even if the device's locality or NAS connection has changed since.
	 */
	private SingleDeviceDrive findOrCreateSingleDeviceDrive(DeviceItem deviceItem, boolean mountToNetwork)
	{		
    	//reuse an existing drive for this device item if there is one
    	for (int i = 0; i < driveMountSpecifiers.size(); i++)
    	{
    		DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);    	
    		if (driveMountSpecifier instanceof SingleDeviceDrive)
    		{
    			SingleDeviceDrive singleDeviceDrive = (SingleDeviceDrive) driveMountSpecifier;  
    			DeviceItem existingDeviceItem = singleDeviceDrive.getDeviceItem();
    			if (existingDeviceItem.equals(deviceItem))
    			{
    				singleDeviceDrive.setStatus(3);
    				return singleDeviceDrive;
    			}
    		}    		    		    		
    	}
    	
    	SingleDeviceDrive singleDeviceDrive = new SingleDeviceDrive(deviceItem,mountToNetwork);
    	
    	//add to our list
    	driveMountSpecifiers.addElement(singleDeviceDrive);
    	
    	return singleDeviceDrive;
	}	
	

	/**
	 * Matches by name only and, unlike the other two finders, leaves the status of a reused drive
	 * unchanged.
	 */
	private MultiDeviceDrive findOrCreateMultiDeviceDrive(String name)
	{
		//check for existing
		for (int i = 0; i < driveMountSpecifiers.size(); i++)
    	{
    		DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);    	
    		if (driveMountSpecifier instanceof MultiDeviceDrive)
    		{
    			MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive) driveMountSpecifier;    			            				
    			if (multiDeviceDrive.getName().equals(name))
    			{
    				return multiDeviceDrive;
    			}
    		}	
    	}
    	
    	MultiDeviceDrive multiDeviceDrive = new MultiDeviceDrive(name);
    	driveMountSpecifiers.addElement(multiDeviceDrive);    	
    	return multiDeviceDrive;		
	}
	
	
	private void markAllSharesAsOld()
	{
		for (int i = 0; i < driveMountSpecifiers.size(); i++)
    	{
    		DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);    	    		
    		
    		if (driveMountSpecifier instanceof SingleDeviceDrive)
    		{
    			((SingleDeviceDrive)driveMountSpecifier).setStatus(1);
    		}
    		
    		if (driveMountSpecifier instanceof NASDrive)
    		{
    			((NASDrive)driveMountSpecifier).setStatus(1);
    		}
    		
    		if (driveMountSpecifier instanceof MultiDeviceDrive)
    		{
    			((MultiDeviceDrive)driveMountSpecifier).setStatus(1);
    		}
    	}
	}
	
	
	/**
	 * Walks the list backwards, so removeElementAt(i) only shifts entries that were already
	 * visited. A MultiDeviceDrive first prunes its own stale sub devices and is then dropped if
	 * its status is still 1. Dropped single and multi drives are marked for unmount and
	 * unregistered from the file system, while a dropped NASDrive is only marked for unmount.
	 */
	private void removeOldDrives()
	{	
		for (int i = driveMountSpecifiers.size() - 1; i >= 0; i--)
        {
			DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);            
			
			//take care of any subshares that were removed
			if (driveMountSpecifier instanceof MultiDeviceDrive)
			{
				MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive)driveMountSpecifier;
				
				multiDeviceDrive.removeOldSubDevices();
				
				int multiStatus = multiDeviceDrive.getStatus();
				
				if (multiStatus == 1)
				{
					DriveMountingManager.setDesiredUnmount(multiDeviceDrive);
	                multiDeviceDrive.unregisterWithFileSystem();
	                driveMountSpecifiers.removeElementAt(i);	
				}
			}
			
            if(driveMountSpecifier instanceof SingleDeviceDrive)
            {
            	SingleDeviceDrive singleDeviceDrive = (SingleDeviceDrive)driveMountSpecifier;
            	
            	int deviceStatus = singleDeviceDrive.getStatus();
            	
                if (deviceStatus == 1)
                {
                	//remove drive from my list. and get rid of it
                    DriveMountingManager.setDesiredUnmount(singleDeviceDrive);
                    singleDeviceDrive.unregisterWithFileSystem();                                        
                    driveMountSpecifiers.removeElementAt(i);
                }
            }
            
            if(driveMountSpecifier instanceof NASDrive)
            {
            	NASDrive nasDrive = (NASDrive)driveMountSpecifier;
            	
            	int deviceStatus = nasDrive.getStatus();
            	
                if (deviceStatus == 1)
                {
                	//remove drive from my list. and get rid of it
                    DriveMountingManager.setDesiredUnmount(nasDrive);
                    driveMountSpecifiers.removeElementAt(i);
                }
            }
        }		
	}
	
	/**
	 * Get a list of drives for mounting.  returns an list of instances of DeviceItem
	 */
	private List getDevicesForMounting()
	{
		List grants = AuthorizationUtil.getRootUser().getGrants();
		List devicesForMounting = new ArrayList(grants.size());
		
		// Walks the root user's grants from last to first. The contains check keeps a device that
		// several grants name from being added twice.
		for (int i = grants.size()-1; i >= 0; i--)
		{			
			GrantItem gi = (GrantItem) grants.get(i);
			
           	DeviceItem deviceItem = gi.getDeviceItem();
           	NodeItem node = deviceItem.getNode();
           	
           	int deviceType = deviceItem.getType();
           	
           	// Type 11 devices on nodes the root user owns are excluded. Example: an accepted grant
           	// for a shared, connected type 11 device on the user's own node is skipped, while the
           	// same grant for a type 14 device is kept. The last condition is the same for every
           	// grant, so while the internal device is not connected the list comes back empty.
           	boolean statements = 
           		gi.getUserItem().equals(AuthorizationUtil.getRootUser())
       			&& !devicesForMounting.contains(deviceItem) 
           		&& (deviceType == 11 || deviceType == 14)
       			&& gi.isAccepted()
                && ( (deviceType != 11) || !NodeUtil.isOwnedByRootUser(node) )
       			&& deviceItem.isShared()
       			&& !DeviceItemUtil.isUpgradeNeededNow(deviceItem)
       			&& DeviceItemUtil.isConnected(deviceItem)
       			&& AuthenticationInfo.getIsInternalDeviceConnected();  //don't mount anything if internal device is not connected
           	
           	if (statements)
           	{          		
           		devicesForMounting.add(deviceItem);
           	}
		}		
		
		return devicesForMounting;
	}
		
	 
	/**
	 * For any drive mount specifiers that want a mount but have no letter, find an open letter for it and mount it 
	 */
	private void addNewDrives()
	{				
		// A specifier that wants a mount and has no letter gets a letter chosen from its preferred
		// one, and that letter is stored as its new preference. The kind-specific registration
		// step runs next for every specifier. Only then is the mount requested with the chosen
		// letter and the user's preferences saved. A specifier that already holds a letter only
		// goes through the registration step.
		for(int i = 0; i < driveMountSpecifiers.size(); i++)
        {
			DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier)driveMountSpecifiers.elementAt(i);						
            char currentDriveLetter = DriveMountingManager.getDriveLetter(driveMountSpecifier);

            char newDriveLetter = INVALID_DRIVE_LETTER;
            
            boolean isNewMountNeeded = driveMountSpecifier.isMountDesired() && currentDriveLetter == INVALID_DRIVE_LETTER;
            
            if (isNewMountNeeded)
            {
                System.out.println("DiskNameTracker.addNewDrives Finding letter drive: "+driveMountSpecifier.getDisplayName());
            	char desiredDriveLetter = ShareNameTracker.getPreferredDriveLetter(driveMountSpecifier.getIdentifierStr());
            	// Example: the stored preference for an identifier is 'm'. DriveMountingManager is
            	// asked for an unused letter with 'm' as the wish, and whatever it returns, say
            	// 'n', overwrites the preference, so later passes ask for 'n' first.
            	newDriveLetter = DriveMountingManager.getNextUnusedDriveLetter(desiredDriveLetter);
            	
            	ShareNameTracker.setPreferredDriveLetter(newDriveLetter, driveMountSpecifier.getIdentifierStr());
                System.out.println("DiskNameTracker.addNewDrives Storing result letter: "+newDriveLetter+" drive: "+driveMountSpecifier.getDisplayName());
            }
            
            if (driveMountSpecifier instanceof SingleDeviceDrive)
            {
            	SingleDeviceDrive singleDeviceDrive = (SingleDeviceDrive) driveMountSpecifier;
            	int deviceStatus = singleDeviceDrive.getStatus();
            	
            	if (deviceStatus == 2)
            	{
            		System.out.println("Registering SingleDeviceDrive with file system");
                	singleDeviceDrive.registerWithFileSystem();
            	}
            }
            
            if (driveMountSpecifier instanceof NASDrive)
            {
            	NASDrive nasDrive = (NASDrive) driveMountSpecifier;
            	int deviceStatus = nasDrive.getStatus();
            	
            	if (deviceStatus == 2)
            	{
            		System.out.println("REGISTER");
            	}
            }
            
            if (driveMountSpecifier instanceof MultiDeviceDrive)
            {
            	MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive) driveMountSpecifier;
            	int deviceStatus = multiDeviceDrive.getStatus();
            	
            	if (deviceStatus == 2)
            	{
            		System.out.println("Registering MultiDeviceDrive with file system");
                	multiDeviceDrive.registerWithFileSystem();
            	}
            	
            	// Runs for every MultiDeviceDrive on each pass, not just those at status 2, so sub
            	// devices added in this pass get registered even when the drive itself was
            	// registered earlier.
            	multiDeviceDrive.registerNewSubDevices();
            }
            
            if (isNewMountNeeded)
            {
                Log.log("DISKMOUNT", "DiskNameTracker:addNewDrives() smbPath="+driveMountSpecifier.getSMBPath()+" driveLetter="+newDriveLetter);                
                
                DriveMountingManager.setDesiredMountState(newDriveLetter, driveMountSpecifier);  
   
                //store the chosen letters in the user's prefs
                UserItem uItem = AuthorizationUtil.getRootUser();
                // Preferences are saved after each new mount request, so a pass that mounts
                // several new drives saves them several times.
                if (uItem != null)
                {
                	ShareNameTracker.savePreferredDriveNames(uItem.getUserItemId());
                }
            }            
        }
	}

	/**
	 * Looks up the specifier holding this device, directly or through a MultiDeviceDrive that
	 * contains it, and reads its letter. For a type 11 device with no letter it tries again with
	 * the drive DeviceItemUtil.getDriveFromFolder returns. The method returns 1 when neither
	 * lookup yields a letter, and otherwise the manager's current status for that letter.
	 */
	public int getMountStatus(DeviceItem deviceItem)
	{
		DriveMountSpecifier driveMountSpecifier = null;
		
		driveMountSpecifier = DiskNameTracker.getDiskNameTracker().getDriveMountSpecifier(deviceItem);
		char driveLetter = (driveMountSpecifier == null) ?  DiskNameTracker.INVALID_DRIVE_LETTER : DriveMountingManager.getDriveLetter(driveMountSpecifier);

		//if we can't find it in mounted system folders
		//check the drive it's a folder of
		if (driveLetter == DiskNameTracker.INVALID_DRIVE_LETTER
				&& deviceItem.getType().intValue() == 11)
		{
			DeviceItem driveDeviceItem = DeviceItemUtil.getDriveFromFolder(deviceItem);		

			driveMountSpecifier = DiskNameTracker.getDiskNameTracker().getDriveMountSpecifier(driveDeviceItem);						
			driveLetter = (driveMountSpecifier == null) ?  DiskNameTracker.INVALID_DRIVE_LETTER : DriveMountingManager.getDriveLetter(driveMountSpecifier);
		}
		
		if (driveLetter == DiskNameTracker.INVALID_DRIVE_LETTER)
		{
			return 1;
		}
		
		return DriveMountingManager.getCurrentMountStatus(driveLetter	); 
	}


	public void unMountAndRemoveAllDrives()
	{
		// Clears the letter-problem lists, unmounts every drive and empties the tracked list;
		// errors are printed, not rethrown. lastUserItem is left as it is, so a later
		// internalUpdate for the same user does not reload preferences but does rebuild the
		// specifiers from scratch.
		try
		{
			removeAllDriveLetterProblemInfo();
			DriveMountingManager.unmountAllDrives();
			driveMountSpecifiers.removeAllElements();
		} 
		catch (Throwable e) 
		{
			System.out.println("ERROR: DiskNameTracker.unMountAndRemoveAllDrives "+e);
		}
	}
	
	
	/**
	 * Builds an HTML dialog text about running out of letters. A SingleDeviceDrive's text names
	 * its device and computer, and a MultiDeviceDrive's text uses the drive's name plus fixed
	 * owner and computer words. Other kinds produce no message.
	 */
	private void addErrorMessage(DriveMountSpecifier driveMountSpecifier)
	{
		if (driveMountSpecifier instanceof SingleDeviceDrive)
		{	
			SingleDeviceDrive singleDeviceDrive = (SingleDeviceDrive)driveMountSpecifier;
			String computerName = singleDeviceDrive.getDeviceItem().getNode().getNodeName();
			String deviceName = singleDeviceDrive.getDeviceItem().getName();		   
			
			String msg = "<html>";
			msg += UIStrings.getString(UIStrings.STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_1).toString()+"<br>";
			msg += UIStrings.getStringWithTokenReplace(UIStrings.STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_3, "DEVICE", deviceName, "COMPUTER", computerName).toString();
			msg += "</html>";
			
			addPendingLetterProblemMessage(msg);                
		}
		
		if (driveMountSpecifier instanceof MultiDeviceDrive)
		{
			MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive)driveMountSpecifier;
			
			String dName = multiDeviceDrive.getName();
			String oName = "Shared Owner";
			String cName ="Computer";
			
			String msg = "<html>";
			msg += UIStrings.getString(UIStrings.STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_1).toString()+"<br>";
			msg += UIStrings.getStringWithTokenReplace(UIStrings.STRING_DISK_NAME_TRACKER_NOT_ENOUGH_LETTERS_2, "DEVICE", dName, "COMPUTER", cName, "PERSON", oName).toString();
			msg += "</html>";
			
			addPendingLetterProblemMessage(msg);
		}
	}
	
    
	private void removeAllDriveLetterProblemInfo()
	{		
		pendingLetterProblemMessages.removeAllElements();
		finishedLetterProblemMessages.removeAllElements();		
	}	

   
    private void addPendingLetterProblemMessage(String msg)
    {
    	// A text is queued only once: it is ignored if it is already pending or has already been
    	// shown.
    	if (pendingLetterProblemMessages.indexOf(msg) >= 0)
    	{
    		return; //already in the queue
    	}
    	
    	if (finishedLetterProblemMessages.indexOf(msg) >= 0)
    	{
    		return; //already been done    		
    	}
    	
    	pendingLetterProblemMessages.addElement(msg);
    	
    	if (isShowingProblemMessage)
    	{
    		return; //the running while loop will pick this one up
    	}
    	
    	// The worker thread keeps taking messages from the pending list, moving each one to the
    	// finished list before showing it, and stops when the list is empty.
    	Thread t = new Thread()
    	{
    		public void run()
    		{
    			isShowingProblemMessage = true;    			
    			
    			while (pendingLetterProblemMessages.size() > 0)
    			{
    				try
    				{
    					// Taking the last element means the most recently queued message is shown
    					// first.
    					int worky = pendingLetterProblemMessages.size()-1;    					
    					String msg = (String) pendingLetterProblemMessages.elementAt(worky);
    					
    					pendingLetterProblemMessages.removeElementAt(worky);
    					finishedLetterProblemMessages.addElement(msg);
    					
    					showLetterProblemMessage(msg);
    				} 
    				catch (Throwable e) 
    				{
    					// A failure while handling one message is printed and the loop goes on
    					// with the next one.
    					e.printStackTrace();
    				}    				
    			}    			
    			
    			isShowingProblemMessage = false;
    		}
    	};
    	t.start();
    }

    
    private void showLetterProblemMessage(String msg)
    {  
    	// Shows one message in a SVDontBugMeDialog over the app's top-level frame, under a fixed
    	// headline string.
    	SVNonConstantString headLine = new SVNonConstantString(UIStrings.getString(UIStrings.STRING_DISK_NAME_TRACKER_COULD_NOT_CONNECT).toString());
		SVNonConstantString messageString = new SVNonConstantString(msg);
		
		new SVDontBugMeDialog(AppRegistry.getTheAppUser().getTopLevelFrame(),
    			2, 
    			1,
    			messageString, headLine, null);
    }
	

	/**
	 * Called when one of our drives changed state.  Updates the tabs for the affected devices.
	 */	
	public void notifyState(char driveLetter, DriveMountSpecifier driveMountSpecifier, int mountState)
	{
		// Every device behind the specifier is passed to notifyUser: the one device of a
		// SingleDeviceDrive or NASDrive, or each sub device of a MultiDeviceDrive. driveLetter and
		// mountState are not used.
		if (driveMountSpecifier instanceof SingleDeviceDrive)
		{
			DeviceItem deviceItem = ((SingleDeviceDrive)driveMountSpecifier).getDeviceItem();
			notifyUser(deviceItem);
		}
		
		if (driveMountSpecifier instanceof NASDrive)
		{
			DeviceItem deviceItem = ((NASDrive)driveMountSpecifier).getDeviceItem();
			notifyUser(deviceItem);
		}
		
		if (driveMountSpecifier instanceof MultiDeviceDrive)
		{
			MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive)driveMountSpecifier;
			List subDevices = multiDeviceDrive.getSubDevices();
			
			for (Iterator iter = subDevices.iterator(); iter.hasNext();)
			{
				MultiDeviceDrive.SubDevice subDevice = (MultiDeviceDrive.SubDevice)iter.next();						
				DeviceItem deviceItem = subDevice.getDeviceItem();
				
				notifyUser(deviceItem);    				
			}   
		} 
	}		
	
	
	/**
	 * Update the my stuff tab asynchronously on the AWT event thread.
	 */
	private static final void updateMyStuffTabDeviceLater(final DeviceItem threadDeviceItem)
	{
		//all this action is done on the AWT event thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{						
				 TXHomeFrame homeFrame = TXHomeFrame.getUnsynchedTXHomeFrameSingleton();
				 
				 // The home frame is read when the runnable runs on the event thread; if none
				 // exists at that time, the update is skipped.
				 if (homeFrame == null ) {
					 log.info("[updateMyStuffTabDeviceLater] TXHomeFrame.homeFrameSingleton == null");
					 return;
				 }
				 
         		 HomeTabsPanel theTabsPanel =  homeFrame.getTabsPanel();
				 theTabsPanel.getMyStuffTab().updateDevice(threadDeviceItem);           				
			}
		});          		
	}	
	
	public static final void updateTheirStuffTabDeviceLater(final DeviceItem threadDeviceItem)
	{
		//all this action is done on the AWT event thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{						
				 TXHomeFrame homeFrame = TXHomeFrame.getUnsynchedTXHomeFrameSingleton();
				 
				 if (homeFrame == null ) {
					 log.info("[updateTheirStuffTabDeviceLater] TXHomeFrame.homeFrameSingleton == null");
					 return;
				 }
				 
         		 HomeTabsPanel theTabsPanel =  homeFrame.getTabsPanel();
				 theTabsPanel.getTheirStuffTab().updateDevice(threadDeviceItem);           				
			}
		});          		
	}	
	
	/**
	 * This would update just the sharing tab
	 */
	public static final void updateSharingTabDeviceLater()
	{		
		// Refreshes the whole sharing tab rather than a single device.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{						
				 TXHomeFrame homeFrame = TXHomeFrame.getUnsynchedTXHomeFrameSingleton();
				 
				 if (homeFrame == null ) 
				 {
					 log.info("[updateSharingTabDeviceLater] TXHomeFrame.homeFrameSingleton == null");
					 return;
				 }
				 
                 HomeTabsPanel theTabsPanel =  homeFrame.getTabsPanel();
                 theTabsPanel.getSharingTab().updateTab(); 
			}
		});          		
	}	
	
	
	private void notifyUser(DeviceItem deviceItem)
	{
		UserItem rootUser = AuthorizationUtil.getRootUser();  
		
		// Nothing is queued when there is no root user or no home frame yet.
		if (rootUser == null || TXHomeFrame.getUnsynchedTXHomeFrameSingleton() == null)
		{
			return;
		}		
			
		try
		{
			boolean isMine = NodeUtil.isOwnedByRootUser(deviceItem.getNode());
			
			System.out.println("DiskNameTracker.notifyUser isMine="+isMine+" ");

			/* the tab updates are all done asynchronously on the EDT
			 */
			synchronized (uiSynch)
			{
				// The My Stuff tab is used when the device's node is owned by the root user and
				// the Their Stuff tab otherwise. Because both posts happen under uiSynch, the
				// device-tab and sharing-tab runnables from one call are queued next to each
				// other.
				if (isMine)
				{
					updateMyStuffTabDeviceLater(deviceItem);
				}
				else
				{
					updateTheirStuffTabDeviceLater(deviceItem);
				}
				
				updateSharingTabDeviceLater(); //this should be updated for all changes
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	 
	public char getFirstSuccessfullyMountedDrive(char defaultChar)
	{
		// Scans the lowercase letters 'a' to 'z' in order and returns the first whose status is
		// MOUNT_STATUS_MOUNTED. Example: with 'e' and 'k' mounted it returns 'e'; with none
		// mounted it returns defaultChar.
		for (char i = 'a'; i <= 'z'; i++)
		{
			int thisDriveStatus = DriveMountingManager.getCurrentMountStatus(i);
			
			if (thisDriveStatus == DriveMountingManager.MOUNT_STATUS_MOUNTED)
			{
				return i;
			}
		}
		
		return defaultChar;
	}

	
	private DriveMountSpecifier getDriveMountSpecifier(DeviceItem deviceItem)
	{
		if (deviceItem == null)
		{
			return null;  //no device item specified		
		}
		
		// Returns the first matching specifier in list order. For a device that has both a
		// NASDrive and a SingleDeviceDrive, whichever was appended first wins; for a new device
		// internalUpdate creates the NASDrive first.
		for (int i = 0; i < driveMountSpecifiers.size(); i++)
		{
			DriveMountSpecifier driveMountSpecifier = (DriveMountSpecifier) driveMountSpecifiers.elementAt(i);    	
    		if (driveMountSpecifier instanceof SingleDeviceDrive)
    		{
    			SingleDeviceDrive singleDeviceDrive = (SingleDeviceDrive) driveMountSpecifier;  
    			DeviceItem existingDeviceItem = singleDeviceDrive.getDeviceItem();
    			if (existingDeviceItem.equals(deviceItem))
    			{
    				return driveMountSpecifier;
    			}
    		}          		
    		
    		if (driveMountSpecifier instanceof MultiDeviceDrive)
    		{
    			MultiDeviceDrive multiDeviceDrive = (MultiDeviceDrive) driveMountSpecifier;    			            				
    			if  (multiDeviceDrive.containsDeviceItem(deviceItem))
    			{
    				return driveMountSpecifier;
    			}
    		}
    		
    		if (driveMountSpecifier instanceof NASDrive)
    		{
    			NASDrive nasDriveMountSpecifier = (NASDrive) driveMountSpecifier;  
    			DeviceItem existingDeviceItem = nasDriveMountSpecifier.getDeviceItem();
    			if (existingDeviceItem.equals(deviceItem))
    			{
    				return driveMountSpecifier;
    			}
    		}
		}
		
		return null;  //could not find it
	}
		

	public String getLocalPath(DeviceItem deviceItem)
	{
		// A device on the local node yields its own location string. A remote device yields
		// "<letter>:" only while its drive's status is MOUNT_STATUS_MOUNTED, and null otherwise.
		// Device types other than 11 and 14 return null.
		int type = deviceItem.getType();
		
		switch(type) 
		{
		case 11:
			{
				if (NodeUtil.isNodeLocal(deviceItem.getNode()))
				{
					return deviceItem.getLocationStr();  //local folder
				}
				else
				{
					DriveMountSpecifier driveMountSpecifier = getDriveMountSpecifier(deviceItem);
					if (driveMountSpecifier != null)
					{
						char driveLetter = DriveMountingManager.getDriveLetter(driveMountSpecifier);
						
						int status = DriveMountingManager.getCurrentMountStatus(driveLetter);
						if (status != DriveMountingManager.MOUNT_STATUS_MOUNTED)
						{
							return null;
						}
						return ""+driveLetter+":";
					}
					else
					{
						//try parents
						DeviceItem parent = DeviceItemUtil.getTopMostParent(deviceItem);
						DriveMountSpecifier driveMountSpecifier2 = getDriveMountSpecifier(parent);
						if (driveMountSpecifier2 != null)
						{
							// Relies on the child location starting with the parent's; a child
							// location shorter than the parent's makes substring throw
							// StringIndexOutOfBoundsException.
							String sub = deviceItem.getLocationStr().substring(parent.getLocationStr().length());
							char driveLetter = DriveMountingManager.getDriveLetter(driveMountSpecifier2);
							int status = DriveMountingManager.getCurrentMountStatus(driveLetter);
							if (status != DriveMountingManager.MOUNT_STATUS_MOUNTED)
							{
								return null;
							}
							String path =  (""+driveLetter+":")+ sub;
							
							return StringFunctions.replaceFileSeparators(path);
						}
					}
					return null;
				}										
			}
			
		case 14:
			{
				if (NodeUtil.isNodeLocal(deviceItem.getNode()))
				{
					return deviceItem.getLocationStr();  //local folder
				}
				else
				{
					DriveMountSpecifier driveMountSpecifier = getDriveMountSpecifier(deviceItem);
					if (driveMountSpecifier != null)
					{
						char driveLetter = DriveMountingManager.getDriveLetter(driveMountSpecifier);
						int status = DriveMountingManager.getCurrentMountStatus(driveLetter);
						if (status != DriveMountingManager.MOUNT_STATUS_MOUNTED)
						{
							return null;
						}
						return ""+driveLetter+":";
					}		
					
					return null;
				}		
			}
            
		default:
            break;
		}	
		
		return null;  //can't find one.
	}

	
	/**
	 * A presence change of any participant starts a full asynchronous update; the participant id
	 * is not used.
	 */
	public void online(ParticipantId participantId) 
	{
		update();		
	}


	public void offline(ParticipantId participantId) 
	{
		update();
	}

	/**
	 * Authorization changes likewise rerun the whole reconciliation through update().
	 */
	public void notifyAuthorizationChanged()
	{	
		update();
	}
    
	public void shutdown()
	{
		// Detaches the singleton from UserPresenceManager presence notifications.
		UserPresenceManager.getSingleton().removeListener(singleton);
	}

	public void stopMounting() {
    
		// Shuts down DriveMountingManager, then unmounts all drives through the isUnmounting
		// guard, which does nothing while another guarded unmount is running, and finally removes
		// the mounting worker.
		log.debug("#############start DriveMountingManager.shutdown()");
		DriveMountingManager.shutdown();
		log.debug("#############start unMountAllLorlelin");
		unMountAllDrives();
		DriveMountingManager.removeMountingWorker(); 
		log.debug("#############end stopMounting");
	}
}
