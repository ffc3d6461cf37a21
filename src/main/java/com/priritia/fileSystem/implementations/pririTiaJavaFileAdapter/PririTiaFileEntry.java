/*
 * Holds the state of one opened file or directory: its logical and real paths, granted access,
 * times, attribute flags, lock records and an explicit-open count. The setters change times and
 * attribute flags in memory only, and they reach the real file when setFileTime or
 * setFileAttributes is called. Locks are recorded as whole-file regions from 0 over Long.MAX_VALUE
 * bytes. tryLockFile checks these records, adds one and then asks PririTiaFileUtils for the real
 * lock, removing the record again if that call fails; the unlock methods only remove records.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.exception.PririTiaFileNotFoundException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PririTiaFileEntry {

	public final static int HASH_MATCHES = -2;
	public final static short PRELOAD_HINT_DEFAULT = 0;
	public final static short PRELOAD_HINT_MINIMAL = 1;
	public final static short PRELOAD_HINT_MODERATE = 10;
	public final static short PRELOAD_HINT_ALL = 20;

	public final static int READONLY = 1;
	public final static int WRITEONLY = 2;
	/**
	 * READWRITE equals READONLY | WRITEONLY (1 | 2 = 3); new entries default to it.
	 */
	public final static int READWRITE = 3;
	
	private String logicalPath;
	private String realPath;
	private int grantedAccess = READWRITE;
	private File file;
	private RandomAccessFile randomAccessFile;
	private long accessTime;
	private long createdTime;
	private long modifiedTime;
	private boolean system, archive, hidden, readOnly;
	/**
	 * Fixed at construction: a path that does not exist yet or is a plain file stays false even if
	 * a directory is later created there.
	 */
	private final boolean isDirectory;
	/**
	 * Set by each attribute setter so that setFileAttributes writes to the file only after a
	 * change.
	 */
	private boolean attributeChanged = false;
	/**
	 * Shared holders go in a list so the same region can be recorded once per holder; exclusive
	 * regions go in a set, which keeps at most one of each.
	 */
	private List sharedLockRegions = new ArrayList(10);
	private Set exclusiveLockRegions = new HashSet(10);
	/**
	 * Count of explicit opens minus explicit closes; isExplicitOpen is true whenever it is
	 * non-zero.
	 */
	private int explicitOpen;;
	
   public static final boolean SHARED = true;
   
   public static final boolean EXCLUSIVE = false;
   
	public PririTiaFileEntry(File file, String logicalPath) throws PririTiaFileNotFoundException {
		this.file = file;
		this.isDirectory = isDirectory(file);
		// The created time is read from the real file through the native helper at construction;
		// the access and modified times start at 0 until set.
		this.createdTime = NativeFileHelper.getNativeFileUtilityImplementation().getFileCreateTime(file.getAbsolutePath()).getTime();
		this.logicalPath = logicalPath;
		// The real path is derived from the logical path, not from the given File.
		this.realPath = PririTiaFileUtils.getSingleton().getRealPath(logicalPath);
	    explicitOpen = 0;
	}
	
	private static boolean isDirectory(File file) {
		return file != null && file.exists() && file.isDirectory();
	}
		
	public int getGrantedAccess() {
		return grantedAccess;
	}
	
	public void setGrantedAccess(int grantedAccess) {
		this.grantedAccess = grantedAccess;
	}
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File file) {
		this.file = file;
	}

	public String getRealPath() {
		return realPath;
	}
	
	public String getLogicalPath() {
		return logicalPath;
	}

	public RandomAccessFile getRandomAccessFile() {
		return randomAccessFile;
	}

	public void setRandomAccessFile(RandomAccessFile randomAccessFile) {
		this.randomAccessFile = randomAccessFile;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean isArchive) {
		this.archive = isArchive;
		this.attributeChanged = true;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean isHidden) {
		this.hidden = isHidden;
		this.attributeChanged = true;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean isSystem) {
		this.system = isSystem;
		this.attributeChanged = true;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		this.attributeChanged = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	// helper class so that regions with the same offset and size are treated as
	// one (no duplicates in the exclusive lock set; the shared list keeps one per holder).
	class LockRegion {
		
		private long fileOffset, size;
		
		private LockRegion(long fileOffset, long size) {
			this.fileOffset = fileOffset;
			this.size = size;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Each long is folded to an int by XOR of its high and low halves, so regions equal by
			// offset and size hash alike, as equals requires.
			result = prime * result + (int)(fileOffset ^ (fileOffset >>> 32));
			result = prime * result + (int)(size ^ (size >>> 32));
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final LockRegion other = (LockRegion)obj;
			if (fileOffset != other.fileOffset)
				return false;
			if (size != other.size)
				return false;
			return true;
		}
	}

	
	/**
	 * A shared region is recorded once for each holder. An exclusive one returns false when an
	 * equal region is already recorded; the set is left unchanged.
	 */
	private boolean addLockRegion(long fileOffset, long size, boolean shared) {
		LockRegion lockRegion = new LockRegion(fileOffset, size);
		if (shared) {
			return sharedLockRegions.add(lockRegion);
		} else {
			return exclusiveLockRegions.add(lockRegion);
		}
	}
	
	private boolean hasLockRegion(boolean shared) {
		if (shared) {
			return sharedLockRegions.size() > 0;
		} else {
			return exclusiveLockRegions.size() > 0;
		}
	}
	
	private boolean unLockRegion(long fileOffset, long size, boolean shared) {
		LockRegion lockRegion = new LockRegion(fileOffset, size);
		if (shared) {
			return sharedLockRegions.remove(lockRegion);
		} else {
			return exclusiveLockRegions.remove(lockRegion);
		}
	}
	
	public boolean addLockFile(boolean shared) {
		return addLockRegion(0, Long.MAX_VALUE, shared);
	}
	
	public void tryLockFile(boolean shared) throws Exception {
		// An exclusive record blocks every new lock, and a shared record blocks an exclusive
		// request; two shared requests pass. E.g. after one shared lock, tryLockFile(SHARED) adds
		// a second list entry while tryLockFile(EXCLUSIVE) throws.
		if (hasLockRegion(EXCLUSIVE) || (!shared && hasLockRegion(SHARED))) {
			throw new Exception("Overlapping lock exception");
		}
		boolean added = false;
		try {
			// The record goes in before the native lock call; if that call throws, the record is
			// removed again and the original exception is rethrown, leaving the collections as
			// before.
			added = addLockFile(shared);
			PririTiaFileUtils.getSingleton().tryLockFile(this, 0, Long.MAX_VALUE, shared);
		} catch (Exception e) {
			if (added) {
				unlockFile(shared);
			}
			throw e;
		}
	}
	
	private boolean unlockRegion(long fileOffset, long size, boolean shared) {
		LockRegion lockRegion = new LockRegion(fileOffset, size);
		if (shared) {
			return sharedLockRegions.remove(lockRegion);
		} else {
			return exclusiveLockRegions.remove(lockRegion);
		}
	}
	
	public void unLockFile(boolean shared) throws Exception {
		// Removes one matching whole-file record; when none exists it throws, where unlockFile
		// would return false.
		if (!unlockRegion(0, Long.MAX_VALUE, shared)) {
			throw new Exception("Overlapping lock exception");
		}
	}
	
	public boolean hasLockFile(boolean shared) {
		return hasLockRegion(shared);
	}
	
	public boolean hasLockFile() {
		return hasLockFile(SHARED) || hasLockFile(EXCLUSIVE);
	}
	
	public boolean unlockFile(boolean shared) {
		return unLockRegion(0, Long.MAX_VALUE, shared);
	}
	
	/**
	 * Releases the exclusive record when there is one, otherwise one shared record; returns false
	 * when neither was held.
	 */
	public boolean unlockFile() {
		if (hasLockFile(EXCLUSIVE)) {
			return unlockFile(EXCLUSIVE);
		}
		return unlockFile(SHARED);
	}

	/**
	 * Drops all records by replacing both collections; no call is made here to release the real
	 * locks.
	 */
	public void unlockAllFile() {
		sharedLockRegions = new ArrayList(10);
		exclusiveLockRegions = new HashSet(10);
	}
	
	// applies the stored modified and access times (when set) to the real file.
	public void setFileTime() {
		String realPath = getRealPath();
		// A time of 0, the initial value, counts as not set and leaves that file time unchanged.
		if (modifiedTime > 0) {
			file.setLastModified(modifiedTime);
		}
		if (accessTime > 0) {
			NativeFileHelper.getNativeFileUtilityImplementation().setFileAccessTime(realPath, new Date(accessTime));
		}
	}

	public void setFileAttributes() {
		// The mask is built from all four flags plus the directory bit, not just the changed one,
		// and is written only when a setter has run since the last write.
		int attributes = 0;
		if(readOnly) {
			attributes = NativeFileHelper.setReadOnly(attributes);
		}
		if(hidden) {
			attributes = NativeFileHelper.setHidden(attributes);
		}
		if(system) {
			attributes = NativeFileHelper.setSystem(attributes);
		}
		if(archive) {
			attributes = NativeFileHelper.setArchive(attributes);
		}
		if (isDirectory) {
			attributes = NativeFileHelper.setDirectory(attributes);
		}
		if(attributeChanged) {
			NativeFileHelper.getNativeFileUtilityImplementation().setFileAttributes(getRealPath(),
					attributes);
			attributeChanged = false;
		}
	}
	
	public boolean isExplicitOpen() {
		return explicitOpen != 0;
	}
	
	/**
	 * Only true counts; false leaves the counter unchanged, and setExplicitClose treats its
	 * argument the same way.
	 */
	public void setExplicitOpen(boolean explicitOpen) {
		if (explicitOpen) {
			this.explicitOpen ++;
		}
	}
	
	public void setExplicitClose(boolean explicitClose) {
		if(explicitClose) {
			this.explicitOpen --;
		}
	}
	
	public int getExplicitOpen() {
		return explicitOpen;
	}
}
