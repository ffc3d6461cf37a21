/*
 * Keeps a usage cache for one side, device or user, persisted to a file chosen by that side.
 * Restriction data is fetched from the database at startup when missing, and again whenever a
 * table set update changes the restriction type. An optional "CacheManager" thread writes the
 * cache to disk every few seconds and uploads new usage entries. Logging and the availability and
 * usage queries delegate to the interval cache. Every path that reads or changes cacheObject
 * synchronizes on it, so a slow disk write or database call blocks logging until it ends.
 */
package lorlelin.webTop.device.usageSystemClient.internals.c;

import java.util.Calendar;
import java.util.Date;

import lorlelin.service.b.Message;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.TableSetListener;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.device.usageSystemClient.internals.b.UsageRestrictionManager;

public class UsageCacheManager implements Runnable, TableSetListener, lorlelin.webTop.device.usageSystemClient.UsageInfoProvider,
		lorlelin.webTop.device.usageSystemClient.UsageLogger
{
	private static Calendar calendar = Calendar.getInstance();

	private static final int USAGE_CACHE_OPERATIONS_THREAD_SLEEP_INTERVAL = 1000;

	private boolean isExecutingOnDeviceSide;
	private String diskUsageFilePath;
	private CacheObject cacheObject = null;
	/**
	 * With the 1000 ms sleep, these checks run about once a second, so a disk write happens about
	 * every 5 to 6 seconds and an upload check about every 15 to 16 seconds.
	 */
	private static long diskCacheIntervalInMs = 5000;
	private static long dbUploadIntervalInMs = 15000;


	public UsageCacheManager(
		boolean areCacheOperationsEnabled,
		boolean isOnDeviceSide )
	{
		this.isExecutingOnDeviceSide = isOnDeviceSide;
		if ( isExecutingOnDeviceSide )
		{
			diskUsageFilePath = "C:/UsageData_DeviceSide.ser";
		}
		else
		{
			diskUsageFilePath = "C:/UsageData_UserSide.ser";
		}

		// An empty cache holds a null restriction manager, so a first run always fetches
		// restriction data below.
		cacheObject = CacheStorage.loadInitialCacheObject( diskUsageFilePath );


		if ( cacheObject.getIntervalManager().getUsageRestrictionManager() == null )
		{
			System.out.println( "~~~~~~~~~~~~~~~~ CACHE MANAGER BOOTUP: FETCHING RESTRICTION DATA...");
			fireRefreshRestrictionData();
		}

		// Registering here means respondToTableSetUpdate may be called from now on, even when no
		// worker thread is started.
		TableSetManager.getNodeTableSetManager().addListener( this );

		if ( areCacheOperationsEnabled )
		{
			Thread tRunCacheOperations = new Thread( this, "CacheManager" );
			tRunCacheOperations.start();
		}
	}
	

	public void respondToTableSetUpdate()
	{
		int newRestrictionType;

		if ( isExecutingOnDeviceSide )
		{
			// On the device side the restriction type comes from the owner of the root node; on
			// the user side it comes from the logged-in user found by the root user item ID.
			UserData deviceOwnerUser = TableSetManager.getRootNodeData().getOwnerData();
			newRestrictionType = deviceOwnerUser.getRestrictionType();
		}
		else
		{
			int loggedInUserItemID = TableSetManager.getRootUserItemID();
			UserData loggedInUser = TableSetManager.getUserTableSetManager().getUserManager()
				.findUser( loggedInUserItemID );

			newRestrictionType = loggedInUser.getRestrictionType();
		}

		// Comparing and refetching under one lock stops two updates from both seeing the old type;
		// the nested lock in fireRefreshRestrictionData is reentrant.
		synchronized ( cacheObject )
		{
			if ( cacheObject.getCurrentRestrictionType() != newRestrictionType )
			{
				cacheObject.setCurrentRestrictionType( newRestrictionType );

				//The restriction type changed, so fetch the matching restriction data
				fireRefreshRestrictionData();
			}
		}
	}

	/**
	 * Sends a request for the current restriction type and waits for the reply. The reply is
	 * decoded, and the interval window plus a new UsageRestrictionManager are installed on the
	 * interval cache; the lock is held for the whole database round trip.
	 */
	private void fireRefreshRestrictionData()
	{
		synchronized ( cacheObject )
		{
			Message msgRequest =
				UsageMessages.createMessage_getRestrictionData(
						cacheObject.getCurrentRestrictionType() );

			Message msgResponse =
				UsageMessages.sendMessageToDbAndGetResponse(
						msgRequest );

			CacheRestrictionData rData =
				UsageMessages.convertMessage_toRestrictionData(
						msgResponse );

			System.out.println( "RECV'D FROM DB: \n" + rData.toString() );

			UsageRestrictionManager restrictionManager = new UsageRestrictionManager();
			restrictionManager.setUsageRestrictions( rData.getUsageRestrictions() );
			restrictionManager.setDeviceTypeFriendlyNames( rData.getDeviceTypeFriendlyNames() );
			
			cacheObject.getIntervalManager().setIntervalWindow( rData.getIntervalWindow() );
			cacheObject.getIntervalManager().setUsageRestrictionManager( restrictionManager );
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		while ( true )
		{
			Date currentDate = new Date( System.currentTimeMillis() );

			synchronized ( cacheObject )
			{
				//PERFORM CACHE TO DISK
				if ( currentDate.getTime() - cacheObject.getLastDiskCacheTimestamp().getTime() >
					diskCacheIntervalInMs )
				{
					cacheObject.setLastDiskCacheTimestamp( currentDate );

					CacheStorage.writeCacheObjectToDisk(
							diskUsageFilePath, cacheObject );
				}

				if ( System.currentTimeMillis() -
					cacheObject.getLastDBUploadTimestamp().getTime() > dbUploadIntervalInMs )
				{
					//OK, it is time. But, are there any entries?
					int lastUploadedEntryID = cacheObject.getLastDBUploadUsageEntryID();
					int mostRecentEntryID =
						cacheObject.getIntervalManager().getMostRecentUsageEntryID();

					// Example: lastUploaded is -1 and mostRecent is 4, so entries 0 through 4 are
					// fetched and sent, and the stored ID becomes 4. If mostRecent is still 4 on a
					// later pass, nothing is sent and the upload timestamp stays as it is.
					if ( mostRecentEntryID > lastUploadedEntryID )
					{
						//Yes, there are ones to upload!
						System.out.println( "$$$$ time to upload to DB, curTime: " +
							new Date( System.currentTimeMillis() ) +
							"lastUpload: " + cacheObject.getLastDBUploadTimestamp() );

						System.out.println( "Uploading entries to DB, lastUploadedEntryID: " +
							lastUploadedEntryID + " mostRecentEntryID: " + mostRecentEntryID );

						lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry[] usageEntriesToUpload =
							cacheObject.getIntervalManager().getUsageEntries(
								lastUploadedEntryID + 1, mostRecentEntryID );

						//Make the DB call:
						Message msgUsageDataTableUpload =
							UsageMessages.createMessage_uploadUsageEntries(
									usageEntriesToUpload );

						UsageMessages.sendMessageToDb( msgUsageDataTableUpload );

						System.out.println( "Upload successful. Updating timestamp to: " +
							currentDate + " and mostRecentEntryID to: " + mostRecentEntryID );
						// The timestamp and ID advance only when there were entries to send, so
						// the upload check runs on every pass until new entries arrive.
						cacheObject.setLastDBUploadTimestamp( currentDate );
						cacheObject.setLastDBUploadUsageEntryID( mostRecentEntryID );
					}
					else
					{
						System.out.println( "%%%%%%%%%%%% NOT UPLOADING ON TIME TICK -- " +
							"ALL ENTRIES ALREADY THERE..." );

					}
				}
			}

			try
			{
				// Sleeps outside the lock so that loggers and queries can get in between passes;
				// an interrupt is printed and the loop carries on.
				Thread.sleep( USAGE_CACHE_OPERATIONS_THREAD_SLEEP_INTERVAL );
			}
			catch ( InterruptedException interruptedException )
			{
				interruptedException.printStackTrace();
			}
		}
	}

	/**
	 * Sets the starting state that the constructor and run depend on: a null restriction manager,
	 * which triggers a fetch; epoch timestamps, which make the intervals elapse at once; and entry
	 * ID -1, so entry 0 counts as new.
	 */
	public static CacheObject createEmptyCacheObject()
	{
		CacheObject emptyCacheObject = new CacheObject();
		emptyCacheObject.setIntervalManager( new lorlelin.webTop.device.usageSystemClient.internals.a.IntervalUsageCache() );
		emptyCacheObject.getIntervalManager().setUsageRestrictionManager( null );
		emptyCacheObject.setCurrentRestrictionType( 0 );
		emptyCacheObject.setLastDiskCacheTimestamp( new Date( 0 ) );
		emptyCacheObject.setLastDBUploadTimestamp( new Date( 0 ) );
		emptyCacheObject.setLastDBUploadUsageEntryID( -1 );

		return emptyCacheObject;
	}

	public void logUsage(
			UserData user,
			DeviceData device,
			int units,
			Date startDate,
			Date stopDate,
			int txSize,
			int usageType )
	{
		// Builds the entry from the user's and device's instance IDs and the device type; the
		// entry ID and interval ID are not passed here.
		lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry entry = new lorlelin.webTop.device.usageSystemClient.internals.d.UsageEntry(
				user.getInstanceID(),
				device.getInstanceID(),
				device.getDeviceType(),
				units,
				startDate,
				stopDate,
				txSize,
				usageType );
		
		synchronized ( cacheObject )
		{
			cacheObject.getIntervalManager().logUsageEntry( entry );
		}
	}

	public boolean isDeviceAvailableForUsage(
			DeviceData device )
	{
		synchronized ( cacheObject )
		{
			return cacheObject.getIntervalManager().isDeviceAvailableForUsage(
							device );
		}
	}

	public int getCurrentUsage(
			DeviceData device )
	{
		synchronized ( cacheObject )
		{
			return cacheObject.getIntervalManager().getCurrentUsage( device );
		}
	}

	public int getMaximumUsage(
			DeviceData device )
	{
		synchronized ( cacheObject )
		{
			return cacheObject.getIntervalManager().getMaximumUsage(
					device );
		}
	}

	public String getFriendlyUsageUnitName(
			DeviceData device )
	{
		synchronized ( cacheObject )
		{
			return cacheObject.getIntervalManager().getFriendlyUsageUnitName(
					device );
		}
	}

	public String getRestrictionXML(
			DeviceData device )
	{
		synchronized ( cacheObject )
		{
			return cacheObject.getIntervalManager().getRestrictionXML( device );
		}
	}

}
