/*
 * Holds devices in one shared list and runs a service on several of them in-process. call looks up
 * each receiver ID and invokes that device's processService directly, collecting the replies in
 * the same order as the IDs.
 */
package lorlelin.service.examples;

import java.util.Vector;

import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.device.Device;

/**
 * DeviceManager is a container for all devices
 * 
 */

public class DeviceManager {
	private Vector devices = new Vector(5, 5);
	private static DeviceManager deviceManager = null;

	/**
	 * Creates the single instance lazily on first use.
	 */
	public static DeviceManager getDeviceManager() {
		if (deviceManager == null)
			deviceManager = new DeviceManager();
		return deviceManager;
	}

	public void addDevice(Device device) {
		devices.addElement(device);
	}

	public void removeDevice(Device device) {
		devices.removeElement(device);
	}

	private Device getDevice(long deviceID) {
		for (int i = 0; i < devices.size(); i++) {
			Device device = (Device) devices.elementAt(i);
			// Linear scan; with duplicate IDs the first device added wins, and null means no
			// match.
			if (device.getDeviceID() == deviceID)
				return device;
		}
		return null;
	}
	
	public Message[] call(Service service, long[] receiverIDs, int commandType) throws Exception {
		
		
		int count = receiverIDs.length;
		
		
		Message[] messages = new Message[count]; 
		
		for (int i = 0; i < count; i++) {
		
		Device remoteDevice = getDevice(receiverIDs[i]);
		
		
			long callerID = service.getCallerID();
			long serviceID = service.getServiceID();
			Message inputMessage = service.getInputMessage();
		
			// A missing receiver aborts the whole call, and the replies already gathered are
			// discarded.
			if (remoteDevice == null)
				throw new Exception("Cannot find receiver with deviceID=" + receiverIDs[i]);

			// Passing a null listener means the device sends no update messages.
			messages[i] = remoteDevice.processService(callerID,
					serviceID, inputMessage, null);
		}
		
		return messages;
			
		}		

}
