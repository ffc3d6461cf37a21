/*
 * Struts form bean for one connection server record: its identity, addresses, port, power-unit
 * limit, timing and status flags. validate adds a port.required message when port is null. clone
 * builds a new bean by copying each field declared here through its setter, so fields of a clone
 * can be reassigned without touching the source.
 */
package lorlelin.beans;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

public class ConnectionServerBean extends StrutsObjectBean implements Cloneable {

  /**
   * Wrapper types, so an unset id, power limit or port stays null rather than 0.
   */
  private Long connectionServerId;
  private String name;
  private Timestamp heartBeatOn;
  private String ipAddress;
  private String macAddress;
  private Timestamp startedOn;
  private boolean operational;
  private String localIpAddress;
  private Long maxPowerUnits;
  private Long port;
  private boolean updating;

  public Long getConnectionServerId() { return connectionServerId; }
  public String getName() { return name; }
  public Timestamp getHeartBeatOn() { return heartBeatOn; }
  public String getIpAddress() { return ipAddress; }
  public String getMacAddress() { return macAddress; }
  public Timestamp getStartedOn() { return startedOn; }
  public boolean isOperational() { return operational; }
  public String getLocalIpAddress() { return localIpAddress; }
  public Long getMaxPowerUnits() { return maxPowerUnits; }
  public Long getPort() { return port; }
  public boolean isUpdating() { return updating; }

  public void setConnectionServerId(Long connectionServerId) { this.connectionServerId = connectionServerId; }
  public void setName(String externalReference) { this.name = externalReference; }
  public void setHeartBeatOn(Timestamp heartBeat) { this.heartBeatOn = heartBeat; }
  public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
  public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
  public void setStartedOn(Timestamp startedOn) { this.startedOn = startedOn; }
  public void setOperational(boolean operational) { this.operational = operational; }
  public void setLocalIpAddress(String localIpAddress) { this.localIpAddress = localIpAddress;}
  public void setMaxPowerUnits(Long maxPowerUnits) { this.maxPowerUnits = maxPowerUnits; }
  public void setPort(Long port) { this.port = port; }
  public void setUpdating(boolean updating) {this.updating = updating; }

  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request){
    ActionErrors errors = super.validate(mapping, request);

    // A missing port is reported under the port property; any non-null port passes.
    if (port==null || port.equals("")) {
      errors.add("port", new ActionMessage("port.required"));
    }
    return errors;
  }

  /**
   * Copies references, not objects: the two Timestamp fields end up shared, so calling setTime on
   * one bean's timestamp changes the other's. Only the fields declared here are copied; anything
   * kept by StrutsObjectBean starts as in a newly constructed bean.
   */
  public Object clone() {
    ConnectionServerBean clone = new ConnectionServerBean();
    clone.setConnectionServerId(connectionServerId);
    clone.setName(name);
    clone.setHeartBeatOn(heartBeatOn);
    clone.setIpAddress(ipAddress);
    clone.setMacAddress(macAddress);
    clone.setStartedOn(startedOn);
    clone.setOperational(operational);
    clone.setLocalIpAddress(localIpAddress);
    clone.setMaxPowerUnits(maxPowerUnits);
    clone.setPort(port);
    clone.setUpdating(updating);

    return clone;
  }
}
