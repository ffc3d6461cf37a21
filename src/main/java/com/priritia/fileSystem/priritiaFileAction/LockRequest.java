/*
 * Asks for a lock over a byte range of a file: offset and size, plus a lock type from the
 * LOCKTYPE_ constants. Only a request for a write lock counts as one that may change the file
 * system. toString adds offset, size and type to the base text, each padded to a width of 5.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class LockRequest extends AbstractPririTiaFileAction {
	
	public final static int LOCKTYPE_NULL        = 0;
	public final static int LOCKTYPE_GET_READ    = 1;
	public final static int LOCKTYPE_GET_WRITE   = 2;
	public final static int LOCKTYPE_RELEASE     = 3;
	
	
	private static final long serialVersionUID = 5127239299876382183L;
	public final static int fileActionType = FileActionType.LOCKREQUEST_TYPE;
	private final long fileOffset;
	private final long size;
	/**
	 * Not checked against the LOCKTYPE_ constants; any int is stored as given.
	 */
	private int lockType;		
	
	
	public LockRequest(FileIdentifier file, long fileOffset, long size, int lockType)
	{
		super(file);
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
	
	
	public boolean updatesFileSystem() {
		// True only for LOCKTYPE_GET_WRITE; read requests, releases and any other value give
		// false.
		return (lockType==LOCKTYPE_GET_WRITE);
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
		return +fileActionType;
	}
	
}
