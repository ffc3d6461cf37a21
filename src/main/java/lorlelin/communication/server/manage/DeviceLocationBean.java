/*
 * Records, for one device identified by canId and connectionId, which of three server data
 * structures hold it. No method here reads those structures, so callers fill the flags through the
 * setters.
 */
package lorlelin.communication.server.manage;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * Indicates if a device is registered in a the data structures of the lorlelin
 * communication layer.
 * 
 */
public class DeviceLocationBean extends StrutsObjectBean {
	/**
	 * The codes 0 to 2 name the three structures that the in* flags below track.
	 */
	public final static int DEVICE_MANAGER = 0;
	public final static int DEVICE_REGISTRY = 1;
	public final static int CONN_CAN_MANAGER = 2;

	private Integer canId;
	private Integer connectionId;
	/**
	 * The flags start as false rather than null, so a bean whose setters were never called reports
	 * the device as absent from all three structures.
	 */
	private Boolean inConnCanManager = new Boolean(false);
	private Boolean inDeviceRegistry = new Boolean(false);
	private Boolean inDeviceManager = new Boolean(false);

	public Integer getCanId() {
		return canId;
	}

	public Integer getConnectionId() {
		return connectionId;
	}

	public Boolean getInConnCanManager() {
		return inConnCanManager;
	}

	public Boolean getInDeviceRegistry() {
		return inDeviceRegistry;
	}

	public Boolean getInDeviceManager() {
		return inDeviceManager;
	}

	public void setCanId(Integer canId) {
		this.canId = canId;
	}

	public void setConnectionId(Integer connectionId) {

		this.connectionId = connectionId;
	}

	public void setInConnCanManager(Boolean inConnCanManager) {
		this.inConnCanManager = inConnCanManager;
	}

	public void setInDeviceRegistry(Boolean inDeviceRegistry) {
		this.inDeviceRegistry = inDeviceRegistry;
	}

	public void setInDeviceManager(Boolean inDeviceManager) {
		this.inDeviceManager = inDeviceManager;
	}

}
