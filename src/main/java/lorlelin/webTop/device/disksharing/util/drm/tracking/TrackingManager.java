/*
 * Keeps a persisted list of TrackingSource entries, each tying an owner to a file hash, and
 * answers browse, access and upload permission checks with rules from RuleManager. start loads the
 * singleton from a serialized file in the store directory, or creates and saves an empty one, then
 * re-attaches rules and drops entries that have none; stop clears the singleton and saves it.
 * Access and upload checks call startStoreThread when they create or rebind an entry, or when an
 * existing entry grants permission; that call runs this object as a background thread that saves
 * once requests have been quiet for over 8 seconds. Only trackingSources is written to disk; the
 * transient state is reset by start.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import lorlelin.util.g.LoggingFlags;
import lorlelin.webTop.device.disksharing.cache.CacheOperations;
import lorlelin.webTop.device.disksharing.util.drm.HashCalculation;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.Rule;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.RuleManager;

public class TrackingManager implements Serializable, Runnable
{
	static final long serialVersionUID = 5833354056672963620L;


	/**
	 * Directory of the serialized file; start replaces it before any load or save.
	 */
	private static transient String storePath = "C:/ALorlelin/DiskDataCache1";
	private static final transient String STORE_FILE_NAME = "zdtrkm.ch";

	// store permanently
	private Vector trackingSources = null;

	// do not store
	private transient RuleManager ruleManager = null;
	/**
	 * The instance returned by get: null before start succeeds and after stop.
	 */
	private static transient TrackingManager trackingManager = null;
	/**
	 * Makes a second start a no-op until stop clears it.
	 */
	private static transient boolean isStarted = false;
	/**
	 * Time of the most recent save request; run saves once it is more than 8000 ms old.
	 */
	private transient long lastStoreRequestTime = 0;
	/**
	 * True while a store thread should keep looping; startStoreThread sets it and store clears it,
	 * which ends that loop.
	 */
	private transient boolean keepRunning = false;
	/**
	 * Holds Long.MIN_VALUE until start sets it.
	 */
	private transient long currentOwnerUserID = Long.MIN_VALUE;


	/**
	 * Return codes of isAccessAllow and isUploadAllow: ALLOWED is given without consulting any
	 * entry, and ALLOWED_WITH_RESTRICTIONS means an entry's rule granted access and the accessor's
	 * usage is recorded.
	 */
	public static final transient int STATUS_NOT_ALLOWED = 0;
	public static final transient int STATUS_ALLOWED = 1;
	public static final transient int STATUS_ALLOWED_WITH_RESTRICTIONS = 2;




	public TrackingManager()
	{
		trackingSources = new Vector(256, 256);
		ruleManager = RuleManager.get();
	}

	// called to stop
	public static void stop()
	{
		// isStarted is cleared first so a later start loads again; the singleton is nulled before
		// saving, so get already returns null while the save runs.
		TrackingManager.isStarted = false;
		if (trackingManager != null)
		{
			TrackingManager t = trackingManager;
			trackingManager = null;
			t.store();
		}
	}

	// called to start
	public static void start(String storePathL, long currentOwnerUserID) throws Exception
	{
		if (isStarted)
		{
			return;
		}

		isStarted = true;

		// The static store path changes before the directory check, so even a start that then
		// throws leaves it pointing at the new location.
		TrackingManager.storePath = storePathL;


		// make sure path exists
		File f = new File(storePath);
		// The result of mkdirs is not used; the existence check below decides, so a directory that
		// already exists passes.
		f.mkdirs();
		if (!f.exists())
		{
			throw new Exception("The path for TrackingManager Location is invalid: " + storePath);
		}

		f = new File(storePath, STORE_FILE_NAME);
		if (f.exists())
		{
			// A null result is treated as a corrupt file: createTrackingManager deletes it and
			// saves an empty manager, and start throws only if that save fails.
			Object o = CacheOperations.fetchObject(storePath + "/" + STORE_FILE_NAME);
			if (o == null)
			{
				System.out.println("Error in starting TrackingManager: can not load file from the disk");

				// file may be corrupted, so remove and create again
				if (!createTrackingManager())
				{
					throw new Exception("Error in creating TrackingManager 1");
				}
			}
			else
			{
				trackingManager = (TrackingManager) o;
			}
		}
		else
		{
			if (!createTrackingManager())
			{
				throw new Exception("Error in creating TrackingManager 2");
			}
		}

		// Deserialization gives transient fields Java defaults (0, false, null) rather than their
		// initializers, so these are set explicitly for both loaded and new instances.
		trackingManager.currentOwnerUserID = currentOwnerUserID;
		trackingManager.lastStoreRequestTime = 0;
		trackingManager.keepRunning = false;

		// ruleManager and each entry's rule are transient and therefore null after loading, so
		// this must run before any permission check uses them.
		trackingManager.reapplyRule();

		System.out.println("TrackingManager started ()()()()()(): " + trackingManager.trackingSources.size());
		System.out.println("TrackingManager started ()()()()()()");
		System.out.println("TrackingManager started ()()()()()()");
    }

	/**
	 * Gives each entry the current rule for its stored filename and removes entries whose filename
	 * no longer has a rule.
	 */
	private synchronized void reapplyRule()
	{
		ruleManager = RuleManager.get();

		// reapply rules to each trackingSources
		TrackingSource trackingSource = null;
		Rule rule = null;
		for (int i = 0; i < trackingSources.size(); i++)
		{
			trackingSource = (TrackingSource) trackingSources.elementAt(i);
			rule = ruleManager.getTrackingRule(trackingSource.getFilename());
			if (rule != null)
			{
				System.out.println("TrackingManager reapplyRule - set: " + trackingSource.getFilename());
				trackingSource.setRule(rule);
			}
			else
			{
				System.out.println("TrackingManager reapplyRule - remove: " + trackingSource.getFilename());
				// After removal, the next element shifts into slot i, so i is stepped back to
				// revisit it; removing index 2 of 5 moves the old index 3 to 2, and the loop
				// checks 2 again.
				trackingSources.removeElementAt(i);
				i--;
			}
		}
	}

	public long getCurrentOwnerUserID()
	{
		return this.currentOwnerUserID;
	}

	// store for the first time
    private static boolean createTrackingManager()
    {
  		// try to delete the file if it exists, ignore error
  		File f = new File(storePath, STORE_FILE_NAME);
  		// The delete result is only printed; a missing file is fine here.
  		System.out.println("createTrackingManager createTrackingManager createTrackingManager 10: " + f.delete());

		// The fresh, empty manager is written at once so the file exists for the next start; the
		// return value reports whether that write succeeded.
		trackingManager = new TrackingManager();
		return trackingManager.store();
    }

    // store to file
    private synchronized boolean store()
    {
    	// try to store to disk
		keepRunning = false;
		// keepRunning was cleared just above, so a running store thread leaves its loop after this
		// save, and the next startStoreThread launches a new thread.
		System.out.println("TrackingManager store store store 10");
		// If the first write fails, the file is deleted and the write is tried once more; the
		// result of that second try is returned.
		if (!CacheOperations.storeObject(this, storePath + "/" + STORE_FILE_NAME))
		{
			System.out.println("TrackingManager store store store 20");

			// try to delete the file if it exists, ignore error
	  		File f = new File(storePath, STORE_FILE_NAME);
	  		System.out.println("TrackingManager store store store 25: " + f.delete());

			return CacheOperations.storeObject(this, storePath + "/" + STORE_FILE_NAME);
		}

		System.out.println("TrackingManager store store store 30");
        return true;
    }

    public RuleManager getRuleManager()
    {
    	return this.ruleManager;
    }

    /**
     * Returns null until start succeeds and after stop.
     */
    public static TrackingManager get()
    {
    	return trackingManager;
    }



    //
    //	All access check is done here at one stop
    //

	public synchronized boolean isBrowseAllow(String path, String filename, long ownerUserID, long deviceID, long fileID, long accessorUserID, long accessorNodeID)
	{
		// Browse check order: a null path denies, a null filename allows, the owner is allowed, a
		// failed second-generation check denies, no rule allows, a blacklisted rule denies, and
		// otherwise a tracked entry decides. This check never hashes the file, records a usage or
		// schedules a save.
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isBrowseAllow 10: " + filename + " : " + ownerUserID); }

		// no path, so deny
		if (path == null)
		{
			return false;
		}

		// no file name, so allow
		if (filename == null)
		{
			return true;
		}

		// the owner is always allowed
		if (ownerUserID == accessorUserID)
		{
			return true;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isBrowseAllow 20"); }

		// check for second generation shared file
		if (!ruleManager.isSecondGenerationSharedFileAllowed(path, filename))
		{
			return false;
		}

		Rule rule = ruleManager.getTrackingRule(filename);

		// no rule for this extension, so allow default
		if (rule == null)
		{
			return true;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isBrowseAllow 30"); }

		// black listed
		if (rule.isBlacklisted())
		{
			return false;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isBrowseAllow 40"); }

		// now check tracking information
		// no tracking information, so allow
		TrackingSource trackingSource = getTrackingSource(ownerUserID, deviceID, fileID);
		// The lookup uses only owner, device and file IDs, so an entry bound only by hash is not
		// found here, and the file is then allowed. A found entry is judged by its own stored
		// rule.
		if (trackingSource != null)
		{
			if (LoggingFlags.isLoggingFileSystem())
			{ System.out.println(" (---) isBrowseAllow 50"); }
			return trackingSource.isBrowseAllow(accessorUserID, accessorNodeID);
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isBrowseAllow 60: " + trackingSources.size()); }
		return true;
	}

    /**
     * Access check: a tracked entry found by IDs decides before any rule lookup. Otherwise a
     * missing rule allows and a blacklisted rule denies. Remaining files are hashed and bound to
     * an existing entry or a new one, whose rule then decides and records the accessor's usage.
     * Unlike the browse check, a null path is not rejected here; it reaches the hashing step.
     */
    public synchronized int isAccessAllow(String path, String filename, long ownerUserID, long deviceID, long fileID, long accessorUserID, long accessorNodeID)
	{
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 10: " + trackingSources.size()); }

		// no file name, so allow
		if (filename == null)
		{
			return STATUS_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 11: "); }

		// the owner is always allowed
		if (ownerUserID == accessorUserID)
		{
			return STATUS_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 12: "); }

		boolean status = false;

		// now check tracking information
		TrackingSource trackingSource = getTrackingSource(ownerUserID, deviceID, fileID);
		if (trackingSource != null)
		{
			if (LoggingFlags.isLoggingFileSystem())
			{ System.out.println(" (---) isAccessAllow 20: "); }
			status = trackingSource.isAccessAllow(accessorUserID, accessorNodeID);
			if (status)
			{
				// The grant may have added a usage, so a save is scheduled; a denial changes
				// nothing and schedules none.
				startStoreThread();
				return STATUS_ALLOWED_WITH_RESTRICTIONS;
			}
			else
			{
				return STATUS_NOT_ALLOWED;
			}
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 30: "); }

		Rule rule = ruleManager.getTrackingRule(filename);

		// no rule for this extension, so allow default
		if (rule == null)
		{
			return STATUS_ALLOWED;
		}

		// black listed
		if (rule.isBlacklisted())
		{
			return STATUS_NOT_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 31: "); }

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 40: "); }

		// now hash the file
		byte[] hash = HashCalculation.calculate(path, filename);

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 41: "); }

		// A failed hash, for example a missing or unreadable file, denies access.
		if (hash == null)
		{
			return STATUS_NOT_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 42: "); }

		// check to see if we already have info for this object
		trackingSource = getTrackingSource(ownerUserID, Long.MIN_VALUE, Long.MIN_VALUE, hash);
		if (trackingSource != null)
		{
			trackingSource.setFileInfo(deviceID, fileID);
		}
		else
		{
			if (LoggingFlags.isLoggingFileSystem())
			{ System.out.println(" (---) isAccessAllow 50: "); }
			trackingSource = new TrackingSource(ownerUserID, deviceID, fileID, hash, filename, rule);
			trackingSources.addElement(trackingSource);
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isAccessAllow 80: " + trackingSources.size()); }

		status = trackingSource.isAccessAllow(accessorUserID, accessorNodeID);
		// A save is scheduled even on denial, because the entry was just created or rebound and
		// must be persisted.
		startStoreThread();
		if (status)
		{
			return STATUS_ALLOWED_WITH_RESTRICTIONS;
		}
		else
		{
			return STATUS_NOT_ALLOWED;
		}
	}


	// Make sure all upload to other nodes is also tracked.
	//
    public synchronized int isUploadAllow(File cacheFile, String actualfilename, long localOwnerUserID, long remoteReceiverUserID, long remoteReceiverNodeID)
	{
		// Upload check for sending a cached file to a remote receiver, who is treated as the
		// accessor. The cache file is hashed, while actualfilename only selects the rule and names
		// a new entry.
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 a: " + trackingSources.size()); }
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 b: " + cacheFile.getPath()); }
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 c: " + actualfilename); }
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 d: " + localOwnerUserID); }
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 e: " + remoteReceiverUserID); }
		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 10 f: " + remoteReceiverNodeID); }

		// no file name, so accept
		if (actualfilename == null)
		{
			return STATUS_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 11: "); }

		// do not waste time if this file is from same user to user
		if (localOwnerUserID == remoteReceiverUserID)
		{
			return STATUS_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 12 *: "); }

		// check for second generation shared file
		if (!ruleManager.isSecondGenerationSharedFileAllowed(cacheFile))
		{
			return STATUS_NOT_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 20 *: "); }

		Rule rule = ruleManager.getTrackingRule(actualfilename);

		// no rule for this extension, so allow default
		if (rule == null)
		{
			return STATUS_ALLOWED;
		}

		// black listed
		if (rule.isBlacklisted())
		{
			return STATUS_NOT_ALLOWED;
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 21: "); }

		boolean status = false;
		byte[] hash = HashCalculation.calculate(cacheFile);

		if (hash == null)
		{
			return STATUS_NOT_ALLOWED;
		}

		// now check tracking information
		TrackingSource trackingSource = getTrackingSource(localOwnerUserID, hash);
		if (trackingSource != null)
		{
			// this file is already tracked, so check it
			if (LoggingFlags.isLoggingFileSystem())
			{ System.out.println(" (---) isUploadAllow 30: "); }
			status = trackingSource.isAccessAllow(remoteReceiverUserID, remoteReceiverNodeID);
			if (status)
			{
				startStoreThread();
				return STATUS_ALLOWED_WITH_RESTRICTIONS;
			}
			else
			{
				return STATUS_NOT_ALLOWED;
			}
		}

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 40: "); }

		// no info for this object yet, so create an entry
		trackingSource = new TrackingSource(localOwnerUserID, hash, actualfilename, rule);
		trackingSources.addElement(trackingSource);

		if (LoggingFlags.isLoggingFileSystem())
		{ System.out.println(" (---) isUploadAllow 80: " + trackingSources.size()); }

		status = trackingSource.isAccessAllow(remoteReceiverUserID, remoteReceiverNodeID);
		startStoreThread();
		if (status)
		{
			return STATUS_ALLOWED_WITH_RESTRICTIONS;
		}
		else
		{
			return STATUS_NOT_ALLOWED;
		}
	}

	private synchronized void startStoreThread()
	{
		// Each call pushes the save deadline back. While keepRunning is true, no second thread is
		// launched, so a burst of grants leads to one save once the calls stop.
		lastStoreRequestTime = System.currentTimeMillis();
		if (keepRunning)
    	{
    		return;
    	}

    	keepRunning = true;
    	new Thread(this).start();
	}

	/**
	 * Returns the first entry that matches on owner, both IDs and hash content, scanning the list
	 * in insertion order.
	 */
	private synchronized TrackingSource getTrackingSource(long ownerUserIDL, long deviceID, long fileID, byte[] hash)
	{
		TrackingSource trackingSource = null;
		for (int i = 0; i < trackingSources.size(); i++)
		{
			trackingSource = (TrackingSource) trackingSources.elementAt(i);
			if (
				trackingSource.getOwnerUserID() == ownerUserIDL &&
				trackingSource.getDeviceID() == deviceID &&
				trackingSource.getFileID() == fileID &&
				trackingSource.compareHash(hash))
			{
				return trackingSource;
			}
		}
		return null;
	}

	private synchronized TrackingSource getTrackingSource(long ownerUserIDL, byte[] hash)
	{
		TrackingSource trackingSource = null;
		for (int i = 0; i < trackingSources.size(); i++)
		{
			trackingSource = (TrackingSource) trackingSources.elementAt(i);
			if (
				trackingSource.getOwnerUserID() == ownerUserIDL &&
				trackingSource.compareHash(hash))
			{
				return trackingSource;
			}

		}
		return null;
	}

	/**
	 * Matches on IDs alone without comparing hashes, so a file whose content changed still maps to
	 * its old entry.
	 */
	public synchronized TrackingSource getTrackingSource(long ownerUserIDL, long deviceID, long fileID)
	{
		TrackingSource trackingSource = null;
		for (int i = 0; i < trackingSources.size(); i++)
		{
			trackingSource = (TrackingSource) trackingSources.elementAt(i);
			if (
				trackingSource.getOwnerUserID() == ownerUserIDL &&
				trackingSource.getDeviceID() == deviceID &&
				trackingSource.getFileID() == fileID)
			{
				return trackingSource;
			}

		}
		return null;
	}

	public synchronized boolean isKeepRunning()
	{
		return keepRunning;
	}

	public synchronized long getLastStoreRequestTime()
	{
		return lastStoreRequestTime;
	}

    /**
     * Polls every 2 seconds and saves once the last request is more than 8000 ms old. With a
     * request at time 0, the checks near 2, 4, 6 and 8 s are not yet over the limit, and the save
     * usually happens near 10 s. A newer request restarts that wait. store clears keepRunning, so
     * the loop ends after the save; the stop method's save ends it too.
     */
    public void run()
    {
    	while (isKeepRunning())
    	{
    		// An interrupted sleep is ignored and the deadline is checked at once.
    		try { Thread.sleep(2000); } catch (Throwable e) {}
    		if (System.currentTimeMillis() - getLastStoreRequestTime() > (4 * 2000))
    		{
    			store();
    		}
    	}
		System.out.println("TrackingManager Store Thread Done");
    }
}
