/*
 * Reports the outcome of a lock request over a byte range, carrying offset, size, a lock type and
 * the result, with an optional exception in the second constructor. updatesFileSystem returns
 * false for every lock type, including a write lock, and toString adds the three values padded
 * like LockRequest's. Its lock type constants use the same numbers, 0 to 3, as those in
 * LockRequest.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class LockResponse extends AbstractResponse {
	
	public final static int LOCKTYPE_NONE        = 0;
	public final static int LOCKTYPE_READ        = 1;
	public final static int LOCKTYPE_WRITE       = 2;
	public final static int LOCKTYPE_RELEASE     = 3;
	
	private static final long serialVersionUID = 9147239314876382183L;
	public final static int fileActionType = FileActionType.LOCKRESPONSE_TYPE;
	private final long fileOffset;
	private final long size;
	/**
	 * Stored as given with no range check; the LOCKTYPE_ constants here give the expected values.
	 */
	private int lockType;		
	
	public LockResponse(FileIdentifier file, int actionID, long fileOffset, long size, int lockType, int result)
	{
		super(file, actionID, result);
		this.fileOffset = fileOffset;
		this.size      = size;
		this.lockType = lockType; 
	}
	
	public LockResponse(FileIdentifier file, int actionID, long fileOffset, long size, int lockType, int result, Exception exception)
	{
		super(file, actionID, result, exception);
		this.fileOffset = fileOffset;
		this.size      = size;
		this.lockType = lockType; 
	}
	
	
	public long getFileOffset() {
		return fileOffset;
	}
	
	public long getSize() {
		return size;
	}
	
	public int getLockType() {
		return lockType;
	}
	
	public boolean allowUnsecuredTransmission() {
		return false;
	}
	
	
	/**
	 * Returns false even when lockType is LOCKTYPE_WRITE; only LockRequest reports that a write
	 * lock changes the file system.
	 */
	public boolean updatesFileSystem() {
		return false;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer(100);
		result.append(super.toString());

		final int      paddedFileOffsetLength  = 5;
		final int      paddedReadSizeLength    = 5;
		final int      paddedLockTypeLength    = 5;
		
		result.append(", offs: ");
		appendRightPaddedString(result,Long.toString(fileOffset),paddedFileOffsetLength);
		
		result.append(", size: ");
		appendRightPaddedString(result,Long.toString(size),paddedReadSizeLength);
		
		result.append(", type: ");
		appendRightPaddedString(result,Integer.toString(lockType),paddedLockTypeLength);
		
		return result.toString();
	}
	
	public int getFileActionType() {
		return fileActionType;
	}
	
}
