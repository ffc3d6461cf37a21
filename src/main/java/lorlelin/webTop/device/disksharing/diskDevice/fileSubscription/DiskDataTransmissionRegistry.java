/*
 * Holds DiskData batches waiting to be sent, at most one per device/file pair. add hands back an
 * int ticket, and a later call to obtain redeems that ticket exactly once. add replaces any
 * earlier unit for the same pair, so only the newest batch for a pair waits, and obtain removes
 * the unit it returns.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.util.Vector;

import lorlelin.webTop.device.disksharing.cache.DiskData;

public class DiskDataTransmissionRegistry{
	private Vector units = null;

	/**
	 * Returned by add for a null array, and never issued as a real ticket.
	 */
	public static final int NULL_UNIT = Integer.MIN_VALUE;

	/**********************************************************************************************
	 * FUNCTIONS
	 **********************************************************************************************/
	public DiskDataTransmissionRegistry(){
		this.units = new Vector(8, 8);
	}

	public void terminate(){
		if(this.units != null){
			this.units.removeAllElements();
		}
	}

	public synchronized int add(DiskData[] diskDatas, long deviceID, long fileID, int transmissionPriority, int versionNumberUponCompletion){
		if(diskDatas == null){
			return NULL_UNIT;
		}

		DiskDataTransmissionRegistryUnit unit = null;
		// Removes the first unit for the same device and file. add is the only method that
		// inserts, and it always does this first, so at most one such unit exists.
		for(int i = 0; i < this.units.size(); i++){
			unit = (DiskDataTransmissionRegistryUnit)this.units.elementAt(i);
			if(unit.getDeviceID() == deviceID && unit.getFileID() == fileID){
				this.units.removeElementAt(i);
				break;
			}
		}

		// The unit's hash code is its ID, so it must never equal NULL_UNIT
		do{
			unit = new DiskDataTransmissionRegistryUnit(diskDatas, deviceID, fileID, transmissionPriority, versionNumberUponCompletion);
		} while (unit.hashCode() == NULL_UNIT);
		this.units.addElement(unit);

		return unit.hashCode();
	}

	/**
	 * Compares each unit's hashCode with the ticket that add returned. Returns null for an unknown
	 * ticket or one already redeemed.
	 */
	public synchronized DiskDataTransmissionRegistryUnit obtain(int unitID){
		Object unit = null;
		for(int i = 0; i < this.units.size(); i++){
			unit = this.units.elementAt(i);
			if(unit.hashCode() == unitID){
				this.units.removeElementAt(i);
				return (DiskDataTransmissionRegistryUnit)unit;
			}
		}

		return null;
	}
}
