package lorlelin.beans;

import java.sql.Timestamp;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * Implements Cloneable, but clone() builds a fresh bean with new MachineBean() and copies each
 * field through its setter. State held by StrutsObjectBean is not carried over, so a new field
 * must be added to clone() by hand or the copy loses it.
 */
public class MachineBean extends StrutsObjectBean implements Cloneable {

	private String macAddress;
	private String ipAddress;
	private Timestamp registeredOn;
	private Timestamp lastCheckInOn;
	/**
	 * failed, failedOn and failedIpAddress are set separately. Nothing here keeps them consistent,
	 * so failed can be false while failedOn is still set.
	 */
	private boolean failed;
	private Timestamp failedOn;
	private String failedIpAddress;
	private boolean updating;
	private String hostName;
	private String csName;
	/**
	 * A Long rather than long, so it may be null. Unboxing it to a primitive then throws
	 * NullPointerException.
	 */
	private Long maxPowerUnits;

	
	/**
	 * @return the lastCheckIn
	 */
	public Timestamp getLastCheckInOn() {
		return lastCheckInOn;
	}
	/**
	 * @return the address
	 */
	public String getMacAddress() {
		return macAddress;
	}
	/**
	 * @return the registered
	 */
	public Timestamp getRegisteredOn() {
		return registeredOn;
	}
	/**
	 * @return the failed
	 */
	public boolean isFailed() {
		return failed;
	}
	/**
	 * @return the failedIpAddress
	 */
	public String getFailedIpAddress() {
		return failedIpAddress;
	}
	/**
	 * @return the failedOn
	 */
	public Timestamp getFailedOn() {
		return failedOn;
	}
	/**
	 * @return the ip
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * @return the updating
	 */
	public boolean isUpdating() {
		return updating;
	}
	/**
	 * @return the csName
	 */
	public String getCsName() {
		return csName;
	}
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}
	/**
	 * @return the maxPowerUnits
	 */
	public Long getMaxPowerUnits() {
		return maxPowerUnits;
	}
	/**
	 * @param lastCheckIn the lastCheckIn to set
	 */
	public void setLastCheckInOn(Timestamp lastCheckIn) {
		this.lastCheckInOn = lastCheckIn;
	}
	/**
	 * @param address the address to set
	 */
	public void setMacAddress(String address) {
		this.macAddress = address;
	}
	/**
	 * @param registered the registered to set
	 */
	public void setRegisteredOn(Timestamp registered) {
		this.registeredOn = registered;
	}
	/**
	 * @param failed the failed to set
	 */
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	/**
	 * @param failedIpAddress the failedIpAddress to set
	 */
	public void setFailedIpAddress(String failedIpAddress) {
		this.failedIpAddress = failedIpAddress;
	}
	/**
	 * @param failedOn the failedOn to set
	 */
	public void setFailedOn(Timestamp failedOn) {
		this.failedOn = failedOn;
	}
	/**
	 * @param ipAddress the ip to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	/**
	 * @param updating the updating to set
	 */
	public void setUpdating(boolean updating) {
		this.updating = updating;
	}
	/**
	 * @param csName the csName to set
	 */
	public void setCsName(String csName) {
		this.csName = csName;
	}
	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	/**
	 * @param maxPowerUnits the maxPowerUnits to set
	 */
	public void setMaxPowerUnits(Long maxPowerUnits) {
		this.maxPowerUnits = maxPowerUnits;
	}
	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		MachineBean newBean = new MachineBean();
		newBean.setMacAddress(this.macAddress);
		newBean.setIpAddress(this.ipAddress);
		newBean.setRegisteredOn(this.registeredOn);
		newBean.setLastCheckInOn(this.lastCheckInOn);
		newBean.setFailed(this.failed);
		newBean.setFailedOn(this.failedOn);
		newBean.setFailedIpAddress(this.failedIpAddress);
		newBean.setUpdating(this.updating);
		newBean.setHostName(this.hostName);
		newBean.setCsName(this.csName);
		newBean.setMaxPowerUnits(this.maxPowerUnits);
		return newBean;
	}
}
