/*
 * Keeps a persisted two-way map between (deviceID, fileID) and (deviceID, path, filename) for
 * cached disk-sharing files, plus the running total of cached bytes. One static instance is
 * created by start(), either loaded from the cache system location or built fresh after the cached
 * data files are wiped. Every NameID is held in two Hashtables, one keyed by ID and one keyed by
 * name, and every mutator updates both under the instance lock. Each mutation then calls store(),
 * which debounces writes through a single background thread running run(); stop() writes
 * synchronously and ends that thread.
 */
package lorlelin.webTop.device.disksharing.cache;

import com.drabedor.server.filesys.FileName;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;

import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.nameIDKeys.NameIDKeyFilename;
import lorlelin.webTop.device.disksharing.cache.nameIDKeys.NameIDKeyID;

public class NameIDMapper implements Externalizable, Serializable,
		Runnable {
	static final long serialVersionUID = -8063595245172107458L;
	
	private static final transient String nameIDMapperFileName = "NameIDMapper.dr";
	
	/**
	 * The single shared instance; it is null before start() and after stop().
	 */
	private static transient NameIDMapper nameIDMapper = null;
	/**
	 * Guards start() against running twice and keeps the writer thread's loop alive; stop() clears
	 * it so a pending writer exits.
	 */
	private static transient boolean isStarted = false;	
		
	/**
	 * True while a writer thread is pending, so store() starts at most one thread at a time.
	 */
	private transient boolean isRunning = false;
	/**
	 * Time of the latest store() request; the writer waits until STORE_TIMEOUT has passed since
	 * this value.
	 */
	private transient long startWaitingTime = 0;
	private transient Signaler signaler = null;
	
	private static final transient int STORE_TIMEOUT = 8 * 1000;
	/**
	 * Upper bound on the summed waits of one writer thread: 8000 * 4 + 3000 = 35000 ms, so steady
	 * updates cannot postpone the write forever.
	 */
	private static final transient int MAX_STORE_TIMEOUT = STORE_TIMEOUT * 4 + 3 * 1000;
	
	/**
	 * Total cached bytes across all entries, kept at zero or above by the size-changing methods.
	 */
	private long currentCacheSize_m = 0; 
	
	/**
	 * Keyed by NameIDKeyID (deviceID, fileID); it holds the same NameID objects as
	 * registryFilename.
	 */
	private Hashtable registryID = null;
	/**
	 * Keyed by NameIDKeyFilename (deviceID, path, filename); it holds the same NameID objects as
	 * registryID.
	 */
	private Hashtable registryFilename = null;
	
	/**
	 * Set when a size change is waiting to be reported; run() clears it and notifies CacheManager
	 * before writing.
	 */
	private transient boolean isCacheSizeChanged = false;
	
	/**
	 * Serializes writes of the mapper file between the writer thread and stop().
	 */
	private static transient Object nameIDMapperFileLock = new Object();

	public static NameIDMapper getNameIDMapper() {
		return nameIDMapper;
	}
	
	/**
	 * The directory must exist after mkdirs(), or the method throws with isStarted already set to
	 * true.
	 */
	public static void start() throws Exception {	     
		if (isStarted == true)
			return;
		
		isStarted = true;
		
		File file = null;
		
		// check the where system back up is located
		file = new File(CacheManager.getCacheSystemLocation());
		file.mkdirs();
		if (file.exists() == false) {
			throw new Exception(
					"The path for cache System Location is invalid: "
							+ CacheManager.getCacheSystemLocation());
		}
		
		// load the NameIDMapper file
		file = new File(CacheManager.getCacheSystemLocation(),
				NameIDMapper.nameIDMapperFileName);
		
		// check if the NameIDMapper file already exists or not
		if (file.exists() == true) {
			// load from the disk
			Object object = CacheOperations.fetchObject(CacheManager.getCacheSystemLocation() +
					"/" + NameIDMapper.nameIDMapperFileName);
			// A file that is present but unreadable is handled the same way as a missing file: the
			// registry is rebuilt empty.
			if (object == null) {
				System.out.println("Error in NameIDMapper: can not load file from the disk");

				if (createNameIDMapper() == false)
					throw new Exception("Error in creating nameIDMapper's cache 1");
			}
			else {
				nameIDMapper = (NameIDMapper) object;
				// The signaler is transient, so a deserialized instance needs a new one before the
				// writer thread can wait on it.
				nameIDMapper.signaler = new Signaler();
			}
		} else {
			if (createNameIDMapper() == false)
				throw new Exception("Error in creating nameIDMapper's cache 2");
		}
	}
	
	/**
	 * Deletes the mapper file and every file directly inside the cache data overhead and cache
	 * data locations, so no cached data is left without a registry entry. It then creates an empty
	 * instance and schedules its first write. It returns the result of store(), which reports only
	 * whether the writer was scheduled.
	 */
	private static boolean createNameIDMapper() {
		boolean result = false;
		
		// delete NameIDMapper file
		File file = new File(CacheManager.getCacheSystemLocation(),
				NameIDMapper.nameIDMapperFileName);
		file.delete();

		// delete cache data overhead location files
		file = new File(CacheManager.getCacheDataOverheadLocation());
		if (file.exists() == true) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}

		// delete cache data location files
		file = new File(CacheManager.getCacheDataLocation());
		if (file.exists() == true) {
			File[] files = file.listFiles();
			if (files != null) {
				System.out
						.println("createNameIDMapper createNameIDMapper createNameIDMapper 40: "
								+ files.length);

				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
		
		nameIDMapper = new NameIDMapper();
		nameIDMapper.registryID = new Hashtable(4096);
		nameIDMapper.registryFilename = new Hashtable(4096);
		
		nameIDMapper.signaler = new Signaler();

		result = nameIDMapper.store();
		
		System.out
		.println("createNameIDMapper createNameIDMapper createNameIDMapper 50: "
				+ result);

		return result;
	}
	
	public static void stop() {
		if (nameIDMapper == null)
			return;

		// This must run before nameIDMapper is cleared, because realStore() is called on the
		// static instance.
		nameIDMapper.realStore();
		
		NameIDMapper.isStarted = false;
		if (nameIDMapper.signaler != null) {
			// Wakes a writer thread that may be waiting; it sees isStarted false and leaves its
			// loop without writing again.
			nameIDMapper.signaler.signal(); nameIDMapper.signaler.signal(); 
			nameIDMapper.signaler.signal();
		}
		nameIDMapper = null;
	}
	
	public synchronized long getCurrentCacheSize() {
		return this.currentCacheSize_m;
	}
	
	/**
	 * Only updates the access time of a known entry; unknown IDs are ignored.
	 */
	public synchronized void cacheAccessTimeChanges(long deviceID, long fileID, long accessTime) {
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID == null) {
			return;
		}
		
		nameID.lastCacheAccess = accessTime;
		
		if (LoggingFlags.isLoggingFileSystem() == true)
			System.out.println("NameIDMapper.cacheAccessTimeChanges deviceID: " + deviceID
					+ " fileID: " + fileID + " lastCacheAccess: " + nameID.lastCacheAccess);

		
		// store the new changes
		this.store();
	}
	
	/**
	 * Applies the size difference to the running total. For example, an entry at 100 bytes that
	 * grows to 250 adds 150 to currentCacheSize_m. The total is clamped at 0. The CacheManager is
	 * notified later by the writer thread through isCacheSizeChanged.
	 */
	public synchronized void cacheSizeChanges(long deviceID, long fileID, long newSize) {
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID == null) {
			return;
		}
		
		nameID.lastCacheAccess = System.currentTimeMillis();
		
		// check if the cache size is changes or not
		if (nameID.cacheSize != newSize) {
			// change the current cache size
			this.currentCacheSize_m += (newSize - nameID.cacheSize);
			if (this.currentCacheSize_m < 0)
				this.currentCacheSize_m = 0;

			if (LoggingFlags.isLoggingFileSystem() == true)
				System.out.println("NameIDMapper.cacheSizeChanges 1 deviceID: " + deviceID
						+ " fileID: " + fileID + " newSize: " + newSize
						+ " cacheSize: " + nameID.cacheSize	+ " currentCacheSize: "
						+ this.currentCacheSize_m);

			nameID.cacheSize = newSize;
			this.isCacheSizeChanged = true;	
			
			if (LoggingFlags.isLoggingFileSystem() == true)
				System.out.println("NameIDMapper.cacheSizeChanges 2");

		}
		
		// store the new changes
		this.store();
	}
	
	/**
	 * Both parts are normalized the same way as in set() and add(), so lookups match the stored
	 * keys. It returns Long.MIN_VALUE when no entry exists.
	 */
	public synchronized long getFileID(long deviceID, String path, String filename) {
		path = NameIDMapper.convertFilename(path);
		if (filename != null) {
			filename = NameIDMapper.convertFilename(filename);
		}
		NameID nameID = this.findNameID(deviceID, path, filename);
		if (nameID != null) {
			return nameID.ID;
		}
		
		return Long.MIN_VALUE;
	}
	
	/**
	 * Converts separators to '/' and drops one trailing slash, so "/data/docs/" and "/data/docs"
	 * map to the same key.
	 */
	public static String convertFilename(String filename) {
		filename = FileName.convertSeperators(filename, '/');
		if (filename.endsWith("/")) {
			filename = filename.substring(0, filename.length() - 1);
		}
		return filename;
	}
	
	public synchronized boolean doesNameIDExist(long deviceID, long fileID) {
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID == null) {
			return false;
		}
		
		return true;
	}
	
	public synchronized String[] getFilename(long deviceID, long fileID) {
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID == null) {
			return null;
		}
		
		String[] result = new String[2];
		result[0] = nameID.path;
		result[1] = nameID.filename;
		
		return result;
	}
	
	/**
	 * A null filename means path itself is checked, which matches how directories are stored.
	 */
	public boolean checkFileLocally(String path, String filename) {
		if (path == null) {
			return false;
		}
		
		File file = null;
		if (filename == null)
			file = new File(path);
		else
			file = new File(path, filename);
		
		return file.exists();
	}
	
	/**
	 * Only the ID-keyed table is re-keyed, because the filename key does not contain the ID. The
	 * same NameID object stays in registryFilename.
	 */
	public synchronized void modifyFileID(long deviceID, long oldFileID, long newFileID) throws Exception {
		NameID nameID = this.findNameID(deviceID, oldFileID);
		if (nameID == null) {
			return;
		}

		// remove the old fileID
		NameIDKeyID oldKeyID = nameID.getNameIDKeyID();
		this.registryID.remove(oldKeyID);
		
		// set the new fileID
		nameID.ID = newFileID;
		
		nameID.lastCacheAccess = System.currentTimeMillis();
		
		// add the new fileID
		NameIDKeyID newKeyID = nameID.getNameIDKeyID();
		this.registryID.put(newKeyID, nameID);
		
		System.out.println("modifyFileID modifyFileID modifyFileID modifyFileID: " 
				+ oldFileID + " :: " + newFileID);
		
		
		if (this.store() == false) {
			throw new Exception("Error in adding new namw and ID to registry");
		}	
	}
	
	private NameID findNameID(long deviceID, long fileID) {
		NameID result = null;
		
		result = (NameID) this.registryID.get(new NameIDKeyID(deviceID, fileID));

		return result;
	}
	
	private NameID findNameID(long deviceID, String path, String filename) {
		NameID result = null;
		
		result = (NameID) this.registryFilename.get(new NameIDKeyFilename(deviceID, path, filename));
		
		return result;
	}
	
	/**
	 * Binds a caller-chosen fileID to a name. For an existing ID, only its filename key is moved
	 * to the new path. Otherwise a new entry is put into both tables. Unlike internalAdd, no
	 * sequence number is drawn.
	 */
	public synchronized void set(long deviceID, long fileID, String path, String filename) throws Exception {
		if (path == null) {
			throw new Exception("Error: invalid path.");
		}
		
		path = NameIDMapper.convertFilename(path);
		if (filename != null) {
			filename = NameIDMapper.convertFilename(filename);
		}
		
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID != null) {
			if (LoggingFlags.isLoggingFileSystem() == true)
				System.out.println("NameIDMapper.set 1 path: " + path + " filename: " 
					+ filename);
			// remove it from registryFilename
			NameIDKeyFilename oldKeyFilename = nameID.getNameIDKeyFilename();
			// The old name key must be removed before path and filename change, since it is
			// rebuilt from those fields.
			registryFilename.remove(oldKeyFilename);			
			
			nameID.path = path;
			nameID.filename = filename;
			
			// add it to registryFilename
			NameIDKeyFilename newKeyFilename = nameID.getNameIDKeyFilename();
			this.registryFilename.put(newKeyFilename, nameID);
			
			nameID.lastCacheAccess = System.currentTimeMillis();
			
			if (this.store() == false) {
				throw new Exception("Error in adding new namw and ID to registry");
			}	
			
			return;
		}
		
		if (LoggingFlags.isLoggingFileSystem() == true)
			System.out.println("NameIDMapper.set 2 path: " + path + " filename: " 
				+ filename);

		
		nameID = new NameID();
		nameID.deviceID = deviceID;
		nameID.ID = fileID;
		nameID.path = path;
		nameID.filename = filename;
		
		nameID.lastCacheAccess = System.currentTimeMillis();
		
		this.registryID.put(nameID.getNameIDKeyID(), nameID);
		this.registryFilename.put(nameID.getNameIDKeyFilename(), nameID);

		if (this.store() == false) {
			throw new Exception("Error in adding new namw and ID to registry");
		}	
		
		if (LoggingFlags.isLoggingFileSystem() == true)
			System.out.println("NameIDMapper.set 3 path: " + path + " filename: " 
					+ filename);
	}
	
	/**
	 * The existence checks run on disk outside the instance lock; only internalAdd locks. A
	 * directory is stored with a null filename.
	 */
	public long addDirectory(long deviceID, File dirFile) throws Exception {
		String path = dirFile.getAbsolutePath();
		if (path == null) {
			throw new Exception("Error: invalid path.");
		}

		// the path must exist
		if (dirFile.exists() == false) {
			throw new Exception("Error: invalid path or filename");
		}
		// reject paths that are not directories
		if (dirFile.isDirectory() == false && dirFile.list() == null) {
			throw new Exception("Error: invalid directory path");
		}		
		
		return this.internalAdd(deviceID, NameIDMapper.convertFilename(path), null);
	}	
	
	/**
	 * A file is stored as its parent directory plus its name, and a file with no parent is
	 * rejected.
	 */
	public long addFile(long deviceID, File file) throws Exception {
		String path = file.getParent();
		if (path == null) {
			throw new Exception("Error: invalid path.");
		}

		// the file must exist
		if (file.exists() == false) {
			throw new Exception("Error: invalid path or filename");
		}

		return this.internalAdd(deviceID, NameIDMapper.convertFilename(path), NameIDMapper.convertFilename(file.getName()));
	}
	
	/**
	 * Both parts are normalized before the disk check and the lookup. A null filename means path
	 * must be an existing directory.
	 */
	public long add(long deviceID, String path, String filename) throws Exception {
		if (path == null) {
			throw new Exception("Error: invalid path.");
		}
	
		path = NameIDMapper.convertFilename(path);
		if (filename != null) {
			filename = NameIDMapper.convertFilename(filename);
		}
		
		// the path or file must exist
		File keyFile = null;
		if (filename == null)
			keyFile = new File(path);
		else
			keyFile = new File(path, filename);
		if (keyFile.exists() == false) {
			throw new Exception("Error: invalid path or filename");
		}
		
		if (filename == null) {
			if (keyFile.isDirectory() == false && keyFile.list() == null) {
				throw new Exception("Error: invalid directory path");
			}
		}
		
		return internalAdd(deviceID, path, filename);
	}
	
	/**
	 * Returns the existing ID when the name is already registered, so repeated adds do not create
	 * duplicates. A new ID comes from the CacheManager sequence.
	 */
	private synchronized long internalAdd(long deviceID, String path, String filename) throws Exception {
		NameID nameID = this.findNameID(deviceID, path, filename);
		if (nameID != null) {
			return nameID.ID;
		}
		
		nameID = new NameID();
		nameID.deviceID = deviceID;
		nameID.path = path;
		nameID.filename = filename;
		nameID.ID = CacheManager.getCacheManager().getNextSequence();
		nameID.lastCacheAccess = System.currentTimeMillis();
		
		this.registryID.put(nameID.getNameIDKeyID(), nameID);
		this.registryFilename.put(nameID.getNameIDKeyFilename(), nameID);

		if (this.store() == false) {
			throw new Exception("Error in adding new name and ID to registry");
		}

		return nameID.ID;
	}
	
	/**
	 * Unlike cacheSizeChanges, it reports the reduced total to the CacheManager right away rather
	 * than through the writer thread.
	 */
	public synchronized void remove(long deviceID, long fileID) throws Exception {
		NameID nameID = this.findNameID(deviceID, fileID);
		if (nameID == null) {
			return;
		}		
		
		if (nameID.cacheSize > 0) {
			// subtract the removed cache size from the currentCacheSize
			currentCacheSize_m -= nameID.cacheSize;
			if (this.currentCacheSize_m < 0)
				this.currentCacheSize_m = 0;

			if (LoggingFlags.isLoggingFileSystem() == true)
				System.out.println("cacheSizeChanges XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX: (remove)"
						+ deviceID + ":" + fileID + ":" + nameID.cacheSize + ":" + currentCacheSize_m);

			// to current cache size change
			CacheManager.getCacheManager().currentCacheSizeChange();
		}
						
		this.registryID.remove(nameID.getNameIDKeyID());
		this.registryFilename.remove(nameID.getNameIDKeyFilename());
		
		if (this.store() == false) {
			throw new Exception("Error in removing new namw and ID to registry");
		}		
	}	
	
	public synchronized int getCount() {	
		return this.registryID.size();
	}
	
	/**
	 * Iterates the live values of registryID; callers must not mutate the mapper while iterating.
	 */
	public Iterator getNameIDIterator() {
		return this.registryID.values().iterator();
	}
	
	/**
	 * Writes the whole instance through writeExternal, holding the file lock so stop() and the
	 * writer thread never write the file at the same time.
	 */
	private boolean realStore() {
		boolean result = false;
		
		synchronized (nameIDMapperFileLock) {
			// save into the file
			String filename = CacheManager.getCacheSystemLocation() + 
			"/" + NameIDMapper.nameIDMapperFileName ;

			long t0 = System.currentTimeMillis();
			result = CacheOperations.storeObject(this, filename);
			long t1 = System.currentTimeMillis();
			
			System.out.println("Stored NameIDMapper dt=" + (t1-t0));
		}
		
		return result;
	}	
	
	/**
	 * Debounces writes. The first call starts a writer thread, and later calls only push its
	 * deadline forward. A true result means the write is scheduled, not that it has happened.
	 * False is returned only if the thread could not be started.
	 */
	public synchronized boolean store() {
		if (this.isRunning == false) {
			try {
				this.isRunning = true;
				this.startWaitingTime = System.currentTimeMillis();
				new Thread(this, "NameIDMapper").start();
				return true;
			} catch (Throwable e) {
				System.out
						.println("Error in activating the store thread: " + e);
				this.startWaitingTime = 0;
				this.isRunning = false;
				return false;
			}
		} else {
			this.startWaitingTime = System.currentTimeMillis();
		}

		return true;
	}	
	
	/**
	 * Synchronized because the writer thread reads this value while store() updates it.
	 */
	private synchronized long getStartWaitingTime() {
		return this.startWaitingTime;
	}
		
	private synchronized void setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	private synchronized void printRegistry() {
		NameID nameID = null;
		System.out.println("Registry: " + this.registryID.size());
		for (Iterator i = this.getNameIDIterator(); i.hasNext();) {
			nameID = (NameID) i.next();
			System.out.println(nameID.deviceID + ":" + nameID.lastCacheAccess);
		}
	}
	
	/**
	 * Reads and clears the flag in one step, so each size change is reported at most once.
	 */
	private synchronized boolean isCacheSizeChanged() {
		if (this.isCacheSizeChanged == true) {
			this.isCacheSizeChanged = false;
			return true;
		}
		
		return false;
	}

	/**
	 * The registries are null after the no-arg construction that Externalizable uses, so they are
	 * created here. The stream holds the cache total, a count, then that many NameIDs. Both tables
	 * are rebuilt from those NameIDs.
	 */
	public synchronized void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// the registries are not created when deserializing
		if (this.registryID == null)
			this.registryID = new Hashtable(4096);
		if (this.registryFilename == null)
			this.registryFilename = new Hashtable(4096);

		this.currentCacheSize_m = in.readLong();
	
		long nameIDCount = in.readLong();
		for (int i = 0; i < nameIDCount; i++) {
			NameID nameID = (NameID) in.readObject();
			this.registryID.put(nameID.getNameIDKeyID(), nameID);
			this.registryFilename.put(nameID.getNameIDKeyFilename(), nameID);
		}//for
	}	
	
	public void writeExternal(ObjectOutput out) throws IOException {
		int count = 0;
		NameID[] nameIDs = null;
		
		// Copies the entries into an array under the lock, so the slow stream writing below does
		// not block mutators.
		synchronized(this) {
			long t0 = System.currentTimeMillis();
			System.out.println("NameIDMapper.writeExternal synchronization begin");
			
			//recording NameID count
			for (Iterator i = this.registryID.values().iterator(); i.hasNext();) {
				i.next();
				count++;
			}//for
			nameIDs = new NameID[count];
			int index = 0;
			for (Iterator i = this.registryID.values().iterator(); i.hasNext();) {
				nameIDs[index++] = (NameID) i.next();
			}
			long t1 = System.currentTimeMillis();
			System.out.println("NameIDMapper.writeExternal synchronization end dt=" + (t1-t0));
		}// synchronized

		out.writeLong(this.currentCacheSize_m);
		
		out.writeLong(count);	// writing NameID count
		for (int i = 0; i < count; i++) {
			out.writeObject(nameIDs[i]);
		}//for
	}	
	/**
	 * Waits until STORE_TIMEOUT has passed since the latest store(), then reports any size change,
	 * writes the file, clears isRunning and ends. For example, with store() at 0 and again at
	 * 5000, the check at about 8000 finds 5000 ms left and waits again. When the summed requested
	 * waits reach MAX_STORE_TIMEOUT, it writes without waiting further.
	 */
	public void run() {
		long waitedTime = 0;
		long waitTime = 0;
		long startTime = 0;

		while (isStarted) {
			try {
				// get the start waiting time
				startTime = this.getStartWaitingTime();
				
				// get the next waiting time
				waitTime = STORE_TIMEOUT - (System.currentTimeMillis() - startTime);
				
				// wait
				waitedTime += waitTime;
				
				if (waitTime > 0
						&& waitedTime < NameIDMapper.MAX_STORE_TIMEOUT) {
					// The wait may end early through a stop() signal; the loop then recomputes the
					// time left.
					signaler.waitForSignal(waitTime);
				} 
				else {
					// store the cache result
					if (this.isCacheSizeChanged() == true) {
						
						System.out.println("NameIDMapper.run currentCacheSizeChange begin");

						// adjust the current cache size
						CacheManager.getCacheManager().currentCacheSizeChange();
						
						System.out.println("NameIDMapper.run currentCacheSizeChange end");
					}
					
					realStore();
					
					this.setIsRunning(false);

					return;
				}
			} catch (Throwable e) {
				System.out.println("Error in storing NameIDMapper: " + e);
				e.printStackTrace();
			}
		} //while
		
	}
}
