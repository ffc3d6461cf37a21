/*
 * Keeps a single shared coordinator that replays queued offline file activities on a background
 * thread once the connection is back. Setters, addDiskDevice and online notifications call
 * startOperationThread, and the isThreadRunning flag keeps that to one worker at a time. The first
 * run waits up to 30 seconds and then re-checks its prerequisites. Each pass first drains
 * device-side work for every registered disk device (update-item batches, then per-file binary
 * activities). It then handles the depot's subscriber: delete, rename and create-directory
 * activities are applied before modify activities, which are paced. The query and add methods
 * forward to the OfflineActivityManager and fall back to false, null or no-op while it is unset.
 */
package lorlelin.webTop.device.disksharing.util.offlineOperations;

import java.util.Vector;

import lorlelin.util.Signaler;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.ConnectionMonitorListener;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.diskClient.DiskDepot;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;

/**
 * Serves both as the worker thread's body and as a connection listener, so coming back online can
 * start another pass through the same instance.
 */
public class OfflineManager implements Runnable, ConnectionMonitorListener
{
	/**
	 * Source of pending activities. While null, every forwarding method returns false or null or
	 * does nothing, and no pass past the first is started.
	 */
	private OfflineActivityManager offlineActivityManager_m =null;
	private DiskDepot diskDepot_m = null;  
	/**
	 * Registered device-side managers, read and written only inside synchronized methods. Entries
	 * are never removed here.
	 */
	private Vector diskDevices_m = null;  
	
	/**
	 * 30 * 1000 = 30000 ms, the delay applied once before the first pass.
	 */
	private static final int INITIAL_START_DELAY = 30*1000; // MilliSecnond 
		
	/**
	 * Set in the constructor and cleared only by terminate. Loops and steps test it to abandon
	 * work early.
	 */
	private boolean keepRunning = false;
	/**
	 * Set before the worker is started and cleared on each exit path of a pass, so
	 * startOperationThread starts a new thread only when no pass is in progress.
	 */
	private boolean isThreadRunning = false;
	
	/**
	 * Provides the 5 second pause between groups of binary activities. terminate signals it so a
	 * waiting worker wakes up early.
	 */
	private Signaler signaler = null;
	/**
	 * True until the first run begins. While true, startOperationThread skips its prerequisite
	 * checks and run applies the initial delay instead.
	 */
	private boolean initialStart = true;
		
	public static OfflineManager offlineManager_m = null;
	
	
	///////////////////////////////////////////////////////////////////////////////
	public static OfflineManager getOfflineManager()
	{
		// Created on first use. After stop() clears the field, the next call builds a fresh
		// instance with keepRunning true and a new signaler.
		if( offlineManager_m == null )
		{
			offlineManager_m = new OfflineManager(); 
		}
	
		return( offlineManager_m );
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// static method
	public static void stop()
	{
		// The field is cleared before terminating, so callers of getOfflineManager from here on
		// get a new instance rather than the stopping one.
		OfflineManager offlineManager = offlineManager_m;
		offlineManager_m = null;
		
		if( offlineManager != null )
		{
			offlineManager.terminate();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Constructor
	public OfflineManager()
	{
		// Starts with capacity 4 and grows 4 slots at a time.
		diskDevices_m = new Vector( 4,4 );
		
		signaler = new Signaler();
		// No thread is started here; that happens later through startOperationThread.
		keepRunning = true;
	}
	
	
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public void terminate()
    {
    	// Clearing the flag makes the worker quit at its next check. The signals wake it if it is
    	// blocked in waitForSignal during binary pacing.
    	keepRunning = false;
    	signaler.signal();
    	signaler.signal();
    	signaler.signal();
    }

	///////////////////////////////////////////////////////////////////////////////
    // method
	public synchronized void addDiskDevice( DiskDeviceDiskDataGroupUserManager diskDevice )
	{
		// First check for the valid object
		if( diskDevice == null )
		{
			return;
		}

		// Duplicates are detected by equal hashCode values rather than equals. Registering the
		// same object twice leaves one entry.
		for ( int i = 0; i < diskDevices_m.size(); i++ )
		{
			if ( diskDevices_m.elementAt( i ).hashCode() == diskDevice.hashCode() )
			{
				// If object already exists, we will ignore it
				return;
			}
		}
		// if not, add to that
		diskDevices_m.addElement( diskDevice );
		
		// Each newly accepted device gives the worker a chance to start if the other prerequisites
		// are met.
		startOperationThread();
	}

	
	///////////////////////////////////////////////////////////////////////////////
    // method
	private synchronized DiskDeviceDiskDataGroupUserManager[] getDiskDevices()
	{
		// Returns null rather than an empty array, which activitySychronization uses to skip the
		// device side.
		if( diskDevices_m.size() <= 0 )
		{
			return null;
		}
		
		// The copy is made under the lock, so the worker can iterate it without holding the lock
		// while addDiskDevice keeps adding devices.
		DiskDeviceDiskDataGroupUserManager[] result = new DiskDeviceDiskDataGroupUserManager[ diskDevices_m.size() ];    
		
		for( int i = 0; i < diskDevices_m.size(); i++ )
		{
			result[i] = (DiskDeviceDiskDataGroupUserManager)diskDevices_m.elementAt( i );
		}
		
		return( result );
	}
	
	
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    private synchronized int getDiskDeviceCount()
    {
    	return( diskDevices_m.size() );	
    }
    
    
	///////////////////////////////////////////////////////////////////////////////
    // method
	public synchronized void setDiskDepot( DiskDepot diskDepot )
	{
		// Passing null clears the depot without starting anything. Only a non-null depot triggers
		// a start.
		diskDepot_m = diskDepot;
		if( diskDepot_m != null )
		{
			startOperationThread();
		}
	}
	
	
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    private synchronized DiskDepot getDiskDepot()
    {
    	return( diskDepot_m );	
    }
	
    
	///////////////////////////////////////////////////////////////////////////////
    // method
	public synchronized void setOfflineActivityManager( OfflineActivityManager offlineActivityManager )
	{
		offlineActivityManager_m = offlineActivityManager;
		if( offlineActivityManager_m != null )
		{
			startOperationThread();
		}
	}
	
	
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    private synchronized OfflineActivityManager getOfflineActivityManager()
    {
    	return( offlineActivityManager_m );	
    }
	
	
	///////////////////////////////////////////////////////////////////////////////
    // method
    public synchronized boolean isRegisteredForDeletion( long deviceID, long fileID )
    {
    	// Without a manager nothing can be pending, so the answer is false.
    	if( offlineActivityManager_m == null )
		{
			return( false );
		}
		
		return( offlineActivityManager_m.isRegisteredForDeletion( deviceID, fileID) );
    }
    
    
	///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized boolean isRegisteredForRename ( long deviceID, long fileID )
    {
    	if( offlineActivityManager_m == null )
		{
			return( false );
		}
		
		return( offlineActivityManager_m.isRegisteredForRename( deviceID, fileID) );
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized long[] contentFileIDsToAdd( long deviceID, long parentFileID )
    {
    	// A null result covers both "no manager" and whatever the manager itself returns for no
    	// entries.
    	if( offlineActivityManager_m == null )
		{
			return( null );
		}
		
		return( offlineActivityManager_m.contentFileIDsToAdd( deviceID, parentFileID ) );
    }

    
    ///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized long[] contentFileIDsToRemove( long deviceID, long parentFileID )
    {
    	if( offlineActivityManager_m == null )
		{
			return( null );
		}
		
		return( offlineActivityManager_m.contentFileIDsToRemove( deviceID, parentFileID ) );
    }
	
	///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized void addActivitiesDeviceSide( Vector updateItems )
    {
    	// Items passed while no manager is set are dropped, not buffered. The same holds for each
    	// add method below.
    	if( offlineActivityManager_m == null )
		{
			return;
		}
		
		offlineActivityManager_m.addActivitiesDeviceSide( updateItems );
    }
	
	
	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	public synchronized void addFileIDsToUpdateDeviceSide( SubscriberKey subscriberIdentifier, long deviceID, long[] fileIDsToUpdate )
	{
		if( offlineActivityManager_m == null )
		{
			return;
		}
	    
		offlineActivityManager_m.addFileIDsToUpdateDeviceSide( subscriberIdentifier, deviceID, fileIDsToUpdate );
	}


	///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized void addActivityModify( long subscriberID, long deviceID, long fileID )
    {
    	if( offlineActivityManager_m == null )
		{
			return;
		}
		
		offlineActivityManager_m.addActivityModify( subscriberID, deviceID, fileID );
    }
	


	///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized void addActivityDelete( long subscriberID, long deviceIDProviderID, long[] fileIDs )
    {
    	if( offlineActivityManager_m == null )
		{
			return;
		}
		
		offlineActivityManager_m.addActivityDelete( subscriberID, deviceIDProviderID, fileIDs );
    }
	

	///////////////////////////////////////////////////////////////////////////////
    // method                                               
    public synchronized void addActivityCreate( OfflineActivity activity )
    {
    	if( offlineActivityManager_m == null )
		{
			return;
		}
		
		offlineActivityManager_m.addActivityCreate( activity );
    }
	

	///////////////////////////////////////////////////////////////////////////////
    // method
    public synchronized void addActivityRename( long subscriberID, long deviceIDProviderID, long fileIDs[], Vector oldnames, Vector newnames, Vector parentFileIDs )
    {
    	if( offlineActivityManager_m == null )
		{
			return;
		}
		
		offlineActivityManager_m.addActivityRename( subscriberID, deviceIDProviderID, fileIDs, oldnames, newnames, parentFileIDs );
    }
    

	///////////////////////////////////////////////////////////////////////////////////////
	// method
	public void connectionStatusChanged()
	{
		// Only a switch to online triggers work. Going offline is noticed by a running pass
		// through its own isOnline checks.
		if( ConnectionWatcher.isOnline() == true )
		{
			startOperationThread();
		}
	}


	///////////////////////////////////////////////////////////////////////////////
   	// method                                               
   	private synchronized void startOperationThread()
   	{
   		// Before the first run, a thread is started regardless of the prerequisites, since
   		// initialWait checks them after the delay. Later starts need a manager plus at least one
   		// device or a depot.
   		if( initialStart == false )
   		{
   			if( offlineActivityManager_m == null )
   			{
   				return;   
   			}
   	
   			if( diskDevices_m.size() <= 0 && diskDepot_m == null )
   			{
   				return;
   			}
   		}
   		
   		// The check and the set happen under this object's lock, so two concurrent callers cannot
   		// both start a worker.
   		if( isThreadRunning() == false )
   		{
   			(new Thread( this, "OfflineManager" )).start();
   			setThreadRunning( true );
   		}
   	}
   	
   	
	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	private synchronized boolean isThreadRunning()
	{
		return isThreadRunning;
	}


	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	private synchronized void setThreadRunning( boolean threadRunning )
	{
		isThreadRunning = threadRunning;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
   	// method                                               
   	public void run()
   	{
   		// On the first run only, the flag is cleared and the delay applied. If the wait reports
   		// nothing to do, the running flag is cleared so a later setter or online event can start a
   		// checked pass.
   		if( initialStart == true )
   		{
   			initialStart = false;
   			if( initialWait() == false )
   			{
   				setThreadRunning( false );
   				return;
   			}
   		}
   	
   		// The manager is read once, and this reference is used for the whole pass even if
   		// setOfflineActivityManager replaces it meanwhile.
   		OfflineActivityManager offlineActivityManager = getOfflineActivityManager();
   		if( offlineActivityManager == null )
   		{
   			setThreadRunning( false );
   			return;
   		}
   	
   		// Clearing the flag before rethrowing lets later starts still create a worker after a
   		// failed pass.
   		try
   		{
   			activitySychronization( offlineActivityManager ); 
   		}
   		catch( RuntimeException ex )
   		{
   			setThreadRunning( false );
   			throw ex;
   		}
   	}

   	///////////////////////////////////////////////////////////////////////////////
   	// method                                               
   	private boolean initialWait()
   	{
   		// Polls every 500 ms until more than 30000 ms have passed or keepRunning drops. That takes
   		// about 61 sleeps, and interrupts are ignored.
   		long now = System.currentTimeMillis();
   		while( keepRunning == true )
   		{
   			try
   			{
   				Thread.sleep( 500 );
   			}
   			catch( Exception ex )
   			{
   			}
   			
   			if( ( System.currentTimeMillis() - now ) > INITIAL_START_DELAY )
			{
   				break;
			}
   		}
   	
   		// After the delay, the pass proceeds only if online, not terminated, given at least a
   		// device or a depot, and given a manager. Any failed check returns false.
   		if( ConnectionWatcher.isOnline() == false )
   		{
   			return( false );
   		}
   	
   		if( keepRunning == false )
   		{
   			return( false );
   		}
   	
   		if( getDiskDeviceCount() <= 0&& diskDepot_m == null )
   		{
   			return( false );
   		}
   	
   		if( offlineActivityManager_m == null )
   		{
   			return( false );
   		}
   	
   		return( true );
   	}
   	
   	
	///////////////////////////////////////////////////////////////////////////////
	private void activitySychronization( OfflineActivityManager offlineActivityManager )
	{
		OfflineActivity offlineActivity = null;
		
		// Marks the flag for the duration of the pass. Every return below clears it first or
		// returns to the final clear.
		setThreadRunning( true );
		
		if( keepRunning == false || 
					ConnectionWatcher.isOnline() == false || 
					offlineActivityManager == null )
		{
			setThreadRunning( false );
			return;
		}
		
		Vector binaryActivities = null;
		Vector overheadActivities = null;

		DiskDeviceDiskDataGroupUserManager[] diskDevices = getDiskDevices();
		if( diskDevices != null )
		{
			DiskDeviceDiskDataGroupUserManager diskDevice = null;
	
			for( int i = 0; i < diskDevices.length; i++ )
			{
				diskDevice = diskDevices[i];
				
				// For each device, the retrieval position is reset and batches of update items are
				// drained until the manager returns null.
				offlineActivityManager.resetUpdateItemsRetrival( diskDevice );
				
				while( true )
				{
					overheadActivities = offlineActivityManager.getNextOfflineUpdateItemsForDeviceSide();
					if( overheadActivities == null )
					{
						break;
					}
		
					performOverheadOfflineActivityDeviceSide( overheadActivities, diskDevice, offlineActivityManager );
				}
				
				// reset is called before every take. The loop ends only when no activity remains
				// for this device's ID.
				while( true )
				{
					offlineActivityManager.reset();
					
					offlineActivity = offlineActivityManager.takeOfflineActivityForDeviceSide( diskDevice.getDeviceID() );
					if( offlineActivity == null )
					{
						break;
					}
							
					performBinaryOfflineActivityDeviceSide( offlineActivity, diskDevice, offlineActivityManager );
				}
			}
		}
		
		DiskDepot diskDepot = getDiskDepot();
		if( diskDepot != null )
		{
			binaryActivities = null;
			overheadActivities = null;
		
			// The depot side takes all activities for the depot's subscriber. Those whose device
			// has no DiskClient in the depot are taken but put in neither list.
			offlineActivityManager.reset();
	
			while( true )
			{
				offlineActivity = offlineActivityManager.takeOfflineActivity( diskDepot.getSubscriberID() );
				if ( offlineActivity == null )
				{
					break;
				}
				if( diskDepot.getDiskClient( offlineActivity.getDeviceID() ) != null )
				{
					// activity code 1 (modify) needs binaries, everything else is overhead
					if( offlineActivity.getActivityCode() == 1 )
					{
						if( binaryActivities == null )
						{
							binaryActivities = new Vector();
						}
						
						binaryActivities.addElement( offlineActivity );
					}
					else
					{
						if( overheadActivities == null )
						{
							overheadActivities = new Vector();
						}
						
						overheadActivities.addElement( offlineActivity );
					}
				}
			}
			
			// Overhead work runs before binary work. The rename workers are told that offline
			// initialization happened even when there was no overhead activity.
			if( overheadActivities != null )
			{
				performOverheadOfflineActivity( offlineActivityManager, overheadActivities );
			}
			
			diskDepot.setOfflineInitializedForRenameWorkers();
			
			if( binaryActivities != null )
			{
				performBinaryOfflineActivity( offlineActivityManager, binaryActivities );
			}
		}
		
		// The early returns in the perform methods come back here, so the flag is still cleared
		// after them.
		setThreadRunning( false );
	}


	///////////////////////////////////////////////////////////////////////////////
   	// method                                               
   	private void performOverheadOfflineActivityDeviceSide( Vector updateItems, DiskDeviceDiskDataGroupUserManager diskDevice, OfflineActivityManager offlineActivityManager )
   	{
   		System.out.println( "performOverheadOfflineActivityDeviceSide [][][][]**: " + updateItems.size() );
   		
   		// Expects a non-empty batch. The subscriber device IDs come from the first item and are
   		// applied to the whole batch, which is then removed from the manager.
   		UpdateItem updateItem = (UpdateItem)updateItems.elementAt( 0 );
   		diskDevice.addUpdateItems( updateItem.getSubcriberDeviceID(), updateItem.getSubcriberInternalDeviceID(), updateItems );
   		offlineActivityManager.removeOfflineActivities( updateItems );
   	}
   	
   	
	///////////////////////////////////////////////////////////////////////////////
   	// method                                               
   	private void performBinaryOfflineActivityDeviceSide( OfflineActivity binaryActivity, DiskDeviceDiskDataGroupUserManager diskDevice, OfflineActivityManager offlineActivityManager )
   	{
   		System.out.println( "performBinaryOfflineActivityDeviceSide [][][][] **: " + binaryActivity.getDeviceID() + ":" + binaryActivity.getFileID() );
   		
   		// The subscriber ID and internal ID come from the activity's SubscriberKey. The activity
   		// is removed once it is handed to the device.
   		diskDevice.addFileIDForBinaryUpdate( binaryActivity.getSubscriberIdentifier().subscriberID, binaryActivity.getSubscriberIdentifier().subsriberInternalID, binaryActivity.getFileID() );
   		offlineActivityManager.removeOfflineActivity( binaryActivity );
   	}
   	
	
	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	private void performOverheadOfflineActivity( OfflineActivityManager offlineActivityManager, Vector overheadActivities )
	{
		// Stops before touching anything if terminated or offline.
		if( keepRunning == false || ConnectionWatcher.isOnline() == false )
		{
			return;   
		}
	
		DiskDepot diskDepot = null;
		DiskClient diskClient = null;
		OfflineActivity offlineActivity = null;
	
		Vector createDirDiskClients = null;
		
		int i = 0;
		while( i < overheadActivities.size() )
		{
			// The depot is re-read on each iteration, so clearing it stops the batch midway.
			diskDepot = getDiskDepot(); 
			if( diskDepot == null )
			{
				return;
			}
	
			offlineActivity = (OfflineActivity)overheadActivities.elementAt( i );	
			System.out.println( "Offline Manager performOverheadOfflineActivity [][][][][][][] * 10: " + offlineActivity.getSubscriberID() + ":" + offlineActivity.getDeviceID() + ":" + offlineActivity.getFileID() + ":" + offlineActivity.getActivityCode() );
	
			// A subscriber mismatch ends the whole batch, not just this activity.
			if( diskDepot.getSubscriberID() != offlineActivity.getSubscriberID() )
			{
				return;
			}
	
			diskClient = diskDepot.getDiskClient( offlineActivity.getDeviceID() );
	
			// Activities whose client is missing, or whose code is not 2, 3 or 4, are not removed
			// from the manager.
			if( diskClient != null )
			{
				switch( offlineActivity.getActivityCode() )
				{
					case 2: // delete
						diskClient.getDeleteWorker().addFileIDtoDelete( offlineActivity.getFileID() ); 
						offlineActivityManager.removeOfflineActivity( offlineActivity );
						break;
	
					case 3: // rename
						diskClient.getRenameWorker().addFileToRenameFromOfflineOperations( offlineActivity.getFileID(), offlineActivity.oldNames, offlineActivity.newNames, offlineActivity.parentFIleIDs );
						offlineActivityManager.removeOfflineActivity( offlineActivity );
						break;
	
					case 4: // create directory
						diskClient.addCreateDirectoryFromOfflineOperations( offlineActivity );
						// Directory creation is only queued on the client here. The clients are
						// collected once per provider device and run after the loop, so three
						// queued creates on one provider lead to one
						// performCreateDirectoryFromOfflineOperations call.
						if( createDirDiskClients == null )
						{
							createDirDiskClients = new Vector();
						}
	
						addCreateDirDiskClients( createDirDiskClients, diskClient );
						offlineActivityManager.removeOfflineActivity( offlineActivity );
						break;
					default:
						break;
				}
			}
	
			System.out.println( "Offline Manager performOverheadOfflineActivity [][][][][][][] * 20: " + offlineActivityManager.getCount() );
			i++;
		}
	
		if( createDirDiskClients != null )
		{
			for( i = 0; i < createDirDiskClients.size(); i++ )
			{
				((DiskClient)createDirDiskClients.elementAt( i )).performCreateDirectoryFromOfflineOperations();
			}
	
			createDirDiskClients.removeAllElements();
			createDirDiskClients = null;
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	private void addCreateDirDiskClients( Vector createDirDiskClients, DiskClient diskClient )
	{
		DiskClient diskClientL = null;
	
		for( int i = 0; i < createDirDiskClients.size(); i++ )
		{
			diskClientL = (DiskClient)createDirDiskClients.elementAt( i );
			// Clients are compared by provider device ID, not by identity.
			if( diskClientL.getProviderDeviceID() == diskClient.getProviderDeviceID() )
			{
				return; 
			}
		}
	
		createDirDiskClients.addElement( diskClient );
	}


	///////////////////////////////////////////////////////////////////////////////
	// method                                               
	private void performBinaryOfflineActivity( OfflineActivityManager offlineActivityManager, Vector binaryActivities )
	{
		if( keepRunning == false || ConnectionWatcher.isOnline() == false )
		{
			return;   
		}
	
		DiskDepot diskDepot = null;
		DiskClient diskClient = null;
		OfflineActivity offlineActivity = null;
		AppDiskData appDiskData = null;
	
		// Each activity is processed in its own try block. A Throwable is printed, and the loop
		// moves on to the next index.
		for( int i = 0; i < binaryActivities.size(); i++ )
		{
			offlineActivity = (OfflineActivity)binaryActivities.elementAt( i );
	try{
			System.out.println( "Offline Manager performBinaryOfflineActivity [][][][][][][] ** 10: " + offlineActivity.getSubscriberID() + ":" + offlineActivity.getDeviceID() + ":" + offlineActivity.getFileID() + ":" + offlineActivity.getActivityCode() );
	
			diskDepot = getDiskDepot(); 
			if( diskDepot == null )
			{
				return;
			}
	
			if( diskDepot.getSubscriberID() != offlineActivity.getSubscriberID() )
			{
				return;
			}
	
			diskClient = diskDepot.getDiskClient( offlineActivity.getDeviceID() );
	
			if( diskClient != null )
			{
				// if the file is in the process of deletion, then we will just minimsie the action
				if( diskClient.isMarkForDeletion( offlineActivity.getFileID() ) == false )
				{
					// Positive file IDs load through getAppDiskDataForBinaryUsage with a 30000 ms
					// argument. Zero or negative IDs go through internalLoadAppDiskData.
					if( offlineActivity.getFileID() > 0 )
					{
						appDiskData = diskClient.getAppDiskDataForBinaryUsage( offlineActivity.getFileID(), 30*1000 );
					}
					else 
					{
						appDiskData = diskClient.internalLoadAppDiskData( offlineActivity.getFileID() );
					}
		
					if( appDiskData != null )
					{
						appDiskData.startTemporalCompressionThread();		
					} 
				}
				
				offlineActivityManager.removeOfflineActivity( offlineActivity );
	
				System.out.println( "Offline Manager performBinaryOfflineActivity [][][][][][][] ** 20: " + offlineActivityManager.getCount() );
			}
	
			// pause longer after every tenth activity
			if( i % 10 == 9 )
			{
				// Indices 9, 19, 29 and so on wait up to 5000 ms, which terminate can cut short.
				// The others sleep 100 ms. For 36 activities that is 33 sleeps (3.3 s) plus three
				// waits.
				signaler.waitForSignal( 5 * 1000 );	
			}
			else 
			{
				Thread.sleep( 100 );
			}
	
			// Checked after each pause, so going offline or terminating stops the remaining
			// activities, which stay in the manager.
			if( keepRunning == false || ConnectionWatcher.isOnline() == false )
			{
				return;   
			}
		}catch(Throwable e){
			System.out.println("Error in OfflineManager ##@##@: "+e);
			e.printStackTrace();
		}
		}
	}
	
	
	
	
	
	///////////////////////////////////////////////////////////////////////////////
   	// main method                                               
   	public static void main( String args[] )
   	{
   		// Prints 36 lines, with the long marker at i = 9, 19 and 29, the same modulo pattern as
   		// the pacing in performBinaryOfflineActivity.
   		for( int i = 0; i < 36; i++ )
   		{
   			if( i % 10 == 9 )
   			{
   				System.out.println( "lllllllllllllllllllllllllllllllll: " + i );
   			}
   			else
   			{
   				System.out.println( "llllll: " + i );
   			}
   		}
   	}
   	
   	}
