/*
 * Answers a status request with a status value held as a bit set: plusStatus sets bits,
 * minusStatus clears them, and isOnline tests the FILE_STATUS_ONLINE bit.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

public class GetFileStatusResponse extends AbstractResponse {

	private static final long serialVersionUID = 2007548186606374431L;
	
	public final static long FILE_STATUS_NONE = 0x00;
	public final static long FILE_STATUS_ONLINE = 0x01;
	
	private long status;
	
	public final static int fileActionType = FileActionType.GETFILESTATUSRESPONSE_TYPE;
	
	public GetFileStatusResponse(FileIdentifier file, int actionID, int result, long status)
	{
		super(file, actionID, result);
		this.status = status;
	}
	
	public GetFileStatusResponse(FileIdentifier file, int actionID, int result)
	{
		this(file,actionID,result,FILE_STATUS_NONE);
	}

	/**
	 * Starts with no status bits set and attaches the exception through setException after
	 * construction.
	 */
	public GetFileStatusResponse(FileIdentifier file, int actionID, int result, Exception exception)
	{
		this(file,actionID,result,FILE_STATUS_NONE);
		setException(exception);
	}
	
	public long getStatus() {
		return status;
	}
	
	public void setStatus(long status)
	{
		this.status = status;
	}
	
	public long plusStatus(long plusStatus)
	{
		// Both this and minusStatus change the stored value and return the new one, e.g. status
		// 0x00 plusStatus(0x01) gives 0x01, then minusStatus(0x01) gives 0x00 and noStatus is
		// true.
		return (status |= plusStatus);
	}
	
	public long minusStatus(long minusStatus)
	{
		return (status &= ~minusStatus);
	}
	
	public boolean noStatus()
	{
		return (status==FILE_STATUS_NONE);
	}
	
	public boolean isOnline()
	{
		return (status & FILE_STATUS_ONLINE)==FILE_STATUS_ONLINE;
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	public int getFileActionType() {
		return fileActionType;
	}

}
