/*
 * Struts bean describing a computer registered to an account: its MAC and IP addresses, when it
 * registered and last checked in, and an authority flag. Cloning gives a separate bean with the
 * same values.
 */
package lorlelin.beans;

import java.sql.Timestamp;

import org.resilientefforts.struts.StrutsObjectBean;

public class RegisteredComputerBean extends StrutsObjectBean implements Cloneable  {
  private String macAddress;
  private String ipAddress;
  private Timestamp registeredOn;
  private Timestamp lastCheckInOn;
  private boolean authority;

  public boolean isAuthority() { return authority; };
  public String getIpAddress() { return ipAddress; };
  public Timestamp getLastCheckInOn() { return lastCheckInOn; };
  public String getMacAddress() { return macAddress; };
  public Timestamp getRegisteredOn() { return registeredOn; };

  public void setAuthority(boolean authority) { this.authority = authority; };
  public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; };
  public void setLastCheckInOn(Timestamp lastCheckInOn) { this.lastCheckInOn = lastCheckInOn; };
  public void setMacAddress(String macAddress) { this.macAddress = macAddress; };
  public void setRegisteredOn(Timestamp registeredOn) { this.registeredOn = registeredOn; };

  /**
   * Builds a fresh bean through the setters, so the Timestamp objects are shared with the source.
   * State held by StrutsObjectBean starts as in a new bean.
   */
  public Object clone() {
    RegisteredComputerBean clone = new RegisteredComputerBean();
    clone.setMacAddress(macAddress);
    clone.setIpAddress(ipAddress);
    clone.setRegisteredOn(registeredOn);
    clone.setLastCheckInOn(lastCheckInOn);    
    clone.setAuthority(authority);

    return clone;
  }

}
