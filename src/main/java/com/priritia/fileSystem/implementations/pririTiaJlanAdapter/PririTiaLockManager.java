/*
 * Serves JLAN lock and unlock requests by checking their types, forwarding them to
 * PririTiaSynchDiskDriver and then recording or removing them in a per-file map. lockFile and
 * unlockFile share one path: enabled flag, type check, filter decision, driver call, and only then
 * the filter update. The filter maps each FileIdentifier to a FileLocks list of LockIdentifier
 * keys, so the same lock requested twice is stored once. The enabled flag and the map are shared
 * by all callers of one instance.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.drabedor.locking.FileLock;
import com.drabedor.locking.LockConflictException;
import com.drabedor.locking.NotLockedException;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.server.locking.LockManager;
import com.drabedor.smb.server.disk.NIOFileLock;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @message Description
 * This class
 * 1- implements com.drabedor.server.locking.LockManager,
 * 2- passes lock and unlock requests on to the disk driver,
 * 3- has filter, which records the locks held on each file
 */
public class PririTiaLockManager implements LockManager {
    /**
     * Receives every lock and unlock request that passes validation and the filter; set once in
     * the constructor.
     */
    private final PririTiaSynchDiskDriver diskDriver;
    /**
     * Per-file record of the locks the disk driver accepted; it is updated only after the driver
     * call returns without throwing.
     */
    private final LockFilter filter = new LockFilter();
    /**
     * Checked first in lockFile and unlockFile; when it is false both return at once, without
     * validating, calling the driver or touching the filter. Starts true.
     */
    private boolean JlanLockingEnabled = true;
    private static final boolean NEED_FILTER = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(PririTiaLockManager.class);


    PririTiaLockManager(final PririTiaSynchDiskDriver diskDriver) {
        LOGGER.debug("[PririTiaLockManager] info: constructor");
        this.diskDriver = diskDriver;
    }


    /**
     * Locks file through the disk driver when the filter says a lock is needed, then records the lock.
     * Does nothing when JLAN locking is disabled.
     */
    public void lockFile( final SrvSession sess, final TreeConnection tree, final NetworkFile file, final FileLock lock)
            throws LockConflictException, IOException {
        LOGGER.debug("[lockFile] info: enabled=" + JlanLockingEnabled);


        if (!JlanLockingEnabled) return;
        // The type checks in validParameters guard the casts below; a null file or lock also fails
        // instanceof and ends in IOException rather than ClassCastException.
        if (!validParameters(file, lock)) throw new IOException("Invalid params.");

        // needLock always returns true, so every valid lock reaches the disk driver.
        if (filter.needLock((PririTiaNetworkFile)file, (NIOFileLock)lock)) {
            // The driver call comes first: if it throws LockConflictException or IOException,
            // addLock is skipped and the filter keeps no record of a lock that was not taken.
            diskDriver.lockFile(tree, (PririTiaNetworkFile)file, (NIOFileLock)lock);
            filter.addLock((PririTiaNetworkFile)file, (NIOFileLock)lock);
        }

    }


    /**
     * Unlocks file through the disk driver if the filter decides that file should be unlocked,
     * then removes the recorded lock.
     */
    public void unlockFile(final SrvSession sess, final TreeConnection tree, final NetworkFile file, final FileLock lock) throws NotLockedException, IOException {
        LOGGER.debug("[unlockFile] info: enabled=" + JlanLockingEnabled);

        if (!JlanLockingEnabled) return;
        if (!validParameters(file, lock)) throw new IOException("Invalid params.");
        // Filter determines if that file should really be unlocked.
        final NIOFileLock fileLock = filter.needsToBeUnlocked((PririTiaNetworkFile)file, (NIOFileLock)lock);
        if (fileLock != null) {
            // needsToBeUnlocked returns the given lock, which is non-null after validation, so
            // this branch always runs; if the driver throws, deleteLock is skipped and the record
            // stays.
            diskDriver.unlockFile(tree, (PririTiaNetworkFile)file, (NIOFileLock)lock);
            filter.deleteLock((PririTiaNetworkFile)file, (NIOFileLock)lock);
        }
    }

    /**
     * This method is called by JLAN when an object implementing the FileLock interface must be created.
     * Creates new instance of NIOFileLock and returns it.
     */
    public FileLock createLockObject(SrvSession sess, final TreeConnection tree, final NetworkFile file, final int lockType, final long offset, final long len, final int pid) {
        LOGGER.debug("[createLockObject] info: enabled=" + JlanLockingEnabled);

        // Ignores the session, tree and file and does not check the enabled flag, so a lock object
        // is made even while locking is disabled.
        return new NIOFileLock( offset, len, pid, lockType);
    }

    /**
     * This method is called for both shared device and complete file locks on a file when it is closed.
     * Does nothing
     */
    public void releaseLocksForFile( SrvSession sess, final TreeConnection tree, final NetworkFile file) {
        LOGGER.debug("[releaseLocksForFile] info: enabled=" + JlanLockingEnabled);
    }

    private boolean validParameters( final NetworkFile file, final FileLock lock) {
        LOGGER.debug("[validParameters] info: enabled=" + JlanLockingEnabled);

        return file instanceof PririTiaNetworkFile && lock instanceof NIOFileLock;
    }

    public boolean isJlanLockingEnabled() {
        LOGGER.debug("[isJlanLockingEnabled] info: enabled=" + JlanLockingEnabled);

        return JlanLockingEnabled;
    }

    public void setJlanLockingEnabled(final boolean jlanLockingEnabled) {
        LOGGER.debug("[setJlanLockingEnabled] info: enabled=" + JlanLockingEnabled);

        // Takes effect on the next lockFile or unlockFile call; locks already recorded in the
        // filter are kept. The debug line above logs the value from before the change.
        JlanLockingEnabled = jlanLockingEnabled;
    }

    /**
     * LockFilter object keeps the recorded locks for each locked file.
     */
    private class LockFilter {
        private final Logger LOGGER = LoggerFactory.getLogger(LockFilter.class);

        /**
         * Maps each FileIdentifier to its FileLocks, so lookups depend on FileIdentifier's equals
         * and hashCode; the raw map is why addLock and deleteLock cast what they get back.
         */
        private final Map lockMap = new ConcurrentHashMap();

        private boolean needLock(final PririTiaNetworkFile networkFile, final NIOFileLock lock) {
            LOGGER.debug("[needLock] info: enabled=" + JlanLockingEnabled);

            return true;
        }

        private NIOFileLock needsToBeUnlocked(final PririTiaNetworkFile networkFile, final NIOFileLock lock) {
            LOGGER.debug("[needsToBeUnlocked] info: enabled=" + JlanLockingEnabled);


            return lock;
        }

        private void addLock(final PririTiaNetworkFile networkFile, final NIOFileLock lock) {
            LOGGER.debug("[addLock] info: enabled=" + JlanLockingEnabled);


            final FileIdentifier fileID = networkFile.getFileIdentifier();
            // The first lock on a file creates its FileLocks with that lock already listed; later
            // locks on the same file are appended, skipping duplicates.
            FileLocks fileLocks = (FileLocks)lockMap.get(fileID);
            if (fileLocks != null) {
                fileLocks.addLock(lock);
            } else {
                fileLocks = new FileLocks(fileID, lock);
                lockMap.put(fileID, fileLocks);
            }
        }

        private void deleteLock(final PririTiaNetworkFile networkFile, final NIOFileLock lock) {
            LOGGER.debug("[deleteLock] info: enabled=" + JlanLockingEnabled);


            final FileIdentifier fileID = networkFile.getFileIdentifier();
            final FileLocks fileLocks = (FileLocks)lockMap.get(fileID);
            // A missing entry means nothing was recorded for this file, so the call does nothing.
            if (fileLocks != null) {
                fileLocks.deleteLock(lock);
                // areAnyLocksHeld() is true when the list is empty
                if (fileLocks.areAnyLocksHeld()) {
                    // Once the entry is removed, the next addLock for this file builds a fresh
                    // FileLocks.
                    lockMap.remove(fileID);
                }
            }
        }
    }

    /**
     * FileLocks object keeps the list of distinct locks held on one file.
     */
    private class FileLocks {
        private final Logger LOGGER = LoggerFactory.getLogger(FileLocks.class);


        private final FileIdentifier fileID;
        private final NIOFileLock lock;
        /**
         * Holds LockIdentifier keys, not the lock objects, so two locks with the same type, range,
         * process id and file count as one entry. Every access is synchronized on the list because
         * ArrayList is not thread-safe.
         */
        private final List lockList = new ArrayList();


        private FileLocks(final FileIdentifier fileID, final NIOFileLock lock) {
            LOGGER.debug("[FileLocks] info: enabled=" + JlanLockingEnabled);


            this.fileID = fileID;
            this.lock = lock;

            final LockIdentifier lockID = new LockIdentifier(fileID, lock);
            synchronized (lockList) {
                lockList.add(lockID);
            }
        }

        /**
         * This method is called only in case there were other locks already on file.
         */
        private void addLock(final NIOFileLock lock) {
            LOGGER.debug("[addLock] info: enabled=" + JlanLockingEnabled);


            final LockIdentifier lockID = new LockIdentifier(fileID, lock);
            synchronized (lockList) {
                // contains relies on LockIdentifier.equals, so a repeated lock with the same
                // fields is stored once and a single deleteLock removes it.
                if (!lockList.contains(lockID)) {
                    lockList.add(lockID);
                }
            }
        }

        private boolean deleteLock(final NIOFileLock lock) {
            LOGGER.debug("[deleteLock] info: enabled=" + JlanLockingEnabled);


            final LockIdentifier lockID = new LockIdentifier(fileID, lock);
            synchronized (lockList) {
                // Removes the first equal entry and returns whether one was found;
                // LockFilter.deleteLock does not use the result.
                return lockList.remove(lockID);
            }
        }

        private boolean areAnyLocksHeld() {
            LOGGER.debug("[areAnyLocksHeld] info: enabled=" + JlanLockingEnabled);


            synchronized (lockList) {
                return lockList.isEmpty();
            }
        }
    }

    /**
     * Value key for one lock on one file, built from its type, offset, length, process id and file
     * identifier. equals and hashCode use the same five fields, so equal keys hash alike in list
     * and map lookups.
     */
    private class LockIdentifier {
        private final Logger LOGGER = LoggerFactory.getLogger(LockIdentifier.class);


        private final FileIdentifier fileID;
        private final int lockType;
        private final long offset;
        private final long len;
        private final int pid;
        /**
         * Computed once in the constructor, which works because every field it is built from is
         * final.
         */
        private final int hashcode;

        private LockIdentifier(final FileIdentifier fileID,
                               final NIOFileLock lock) {
            // Copies the four primitive values out of the lock at once, so later changes to the
            // lock object do not alter this key.
            this(fileID,
                    lock.getLockType(),
                    lock.getOffset(),
                    lock.getLength(),
                    lock.getProcessId());
            LOGGER.debug("[LockIdentifier] info: enabled=" + JlanLockingEnabled);
        }

        private LockIdentifier(final FileIdentifier fileID,
                               final int lockType,
                               final long offset,
                               final long len,
                               final int pid) {
            LOGGER.debug("[LockIdentifier] info: enabled=" + JlanLockingEnabled);

            this.fileID = fileID;
            this.lockType = lockType;
            this.offset = offset;
            this.len = len;
            this.pid = pid;
            this.hashcode = calculateHashCode();
        }

        private int calculateHashCode() {
            LOGGER.debug("[calculateHashCode] info: enabled=" + JlanLockingEnabled);

            // Example with lockType 1, offset 0, len 10, pid 5 and a null fileID: (17+1)*37=666,
            // (666+0)*37=24642, (24642+10)*37=912124, (912124+5)*37=33748773. Long.hashCode equals
            // the value for small non-negative numbers, and overflow simply wraps in int
            // arithmetic.
            int result = 17;
            result = (result + lockType) * 37;
            result = (result + (new Long(offset)).hashCode()) * 37;
            result = (result + (new Long(len)).hashCode()) * 37;
            result = (result + pid) * 37;
            // A null fileID skips this step, and equals treats it as matching only another null
            // fileID.
            if (fileID != null) {
                result = (result + fileID.hashCode() ) * 37;
            }
            return result;
        }

        public int hashCode() {
            LOGGER.debug("[hashCode] info: enabled=" + JlanLockingEnabled);

            return hashcode;
        }

        public boolean equals(final Object obj) {
            LOGGER.debug("[equals] info: enabled=" + JlanLockingEnabled);

            if (this == obj) return true;
            if (obj instanceof LockIdentifier) {
                final LockIdentifier lockID = (LockIdentifier)obj;
                if (lockType == lockID.lockType &&
                        offset == lockID.offset &&
                        len == lockID.len &&
                        pid == lockID.pid) {
                    if (fileID == null) {
                        return lockID.fileID == null;
                    }
                    return fileID.equals(lockID.fileID);
                }
                return false;
            }
            return false;
        }
    }
}
