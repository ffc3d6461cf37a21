/*
 * Bundles a DiskData array with its device and file IDs, a transmission priority and a
 * versionNumberUponCompletion value. All five are set only in the constructor, and the class has
 * no setters. It does not override hashCode, so the registry's ticket is the default identity hash
 * of the instance.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import lorlelin.webTop.device.disksharing.cache.DiskData;

public class DiskDataTransmissionRegistryUnit{
	/**
	 * The array is stored as passed, not copied, so later changes to it by the caller or by users
	 * of getDiskDatas show through here.
	 */
	private DiskData[] diskDatas;

	private long deviceID;

	private long fileID;

	private int transmissionPriority;

	private int versionNumberUponCompletion;

	/**********************************************************************************************
	 * FUNCTIONS
	 **********************************************************************************************/
	public DiskDataTransmissionRegistryUnit(	DiskData[] diskDatasL, 
																						long deviceIDL, 
																						long fileIDL, 
																						int transmissionPriorityL, 
																						int versionNumberUponCompletionL){
		this.diskDatas = diskDatasL;
		this.deviceID = deviceIDL;
		this.fileID = fileIDL;
		this.transmissionPriority = transmissionPriorityL;
		this.versionNumberUponCompletion = versionNumberUponCompletionL;
	}

	public DiskData[] getDiskDatas(){
		return this.diskDatas;
	}

	public long getDeviceID(){
		return this.deviceID;
	}

	public long getFileID(){
		return this.fileID;
	}

	public int getTransmissionPriority(){
		return this.transmissionPriority;
	}

	public int getVersionNumberUponCompletion(){
		return this.versionNumberUponCompletion;
	}
}
