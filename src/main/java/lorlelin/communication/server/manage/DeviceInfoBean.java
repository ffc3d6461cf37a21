/*
 * Carries one registered device's identifiers, name and connection status for display. The fields
 * are filled either through the setters or all at once by load from a RemoteDeviceConnectionInfo.
 */
package lorlelin.communication.server.manage;

import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.service.device.RemoteDeviceConnectionInfo;

/**
 * Represents a registered device in the lorlelin communication layer.
 * 
 */
public class DeviceInfoBean extends StrutsObjectBean {
	private Integer canId;
	private Integer connectionId;
	private Long deviceId;
	private Long deviceTypeId;
	private String deviceName;
	private Boolean connectionStatus;

	public Integer getCanId() {
		return canId;
	}

	public Integer getConnectionId() {
		return connectionId;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public Long getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Boolean getConnectionStatus() {
		return connectionStatus;
	}
	
	public void setCanId(Integer canId) {
		this.canId = canId;
	}

	public void setConnectionId(Integer connectionId) {
		this.connectionId = connectionId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceTypeId(Long deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setConnectionStatus(Boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	/**
	 * Copies all six fields from rdcInfo and boxes the numeric and boolean values. deviceName is
	 * assigned as the same reference, so a null name stays null. Calling load again replaces every
	 * field.
	 */
	public void load(RemoteDeviceConnectionInfo rdcInfo) {
		canId = new Integer(rdcInfo.canID);
		connectionId = new Integer(rdcInfo.connectionID);
		deviceId = new Long(rdcInfo.deviceID);
		deviceTypeId = new Long(rdcInfo.deviceTypeID);
		deviceName = rdcInfo.deviceName;
		connectionStatus = new Boolean(rdcInfo.connectionStatus);
	}
}
