package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.util.List;

/**
 * <p>Title: The device item for the client side program. </p>
 * <p>Description: This device item is the database item device_item for the client side program.
 * It is a separate class inherited from the server side class DeviceItem.  </p>
 */

public class ClientDeviceItem extends DeviceItem implements ClientDataObject {
  /**
   * Transient, so the XStream copy made by clone comes back without an agent; set it again before
   * create, delete or update.
   */
  private transient AuthorizationAgent authorizationAgent;

  /**
   * Get Id of the device.
   * @return Long
   */
  public Long getId(){
    return getDeviceItemId();
  }

  public AuthorizationAgent getAuthorizationAgent(){
    return this.authorizationAgent;
  }

  public void setAuthorizationAgent(AuthorizationAgent auth){
    this.authorizationAgent = auth;
  }

  public ClientDeviceItem() {
    setDeviceItemId( CommunicationUtility.nextNagtiveLong() );
  }

  /**
   * The agent must be set and be an AbstractAuthorizationAgent, or the cast or call throws.
   */
  public void create(){
    ((AbstractAuthorizationAgent)authorizationAgent).getTransactionElementList().addInsertElements(this);
  }

  public void delete(){
    ((AbstractAuthorizationAgent)authorizationAgent).getTransactionElementList().addDeleteElements(this);
  }

  public String toString(){
    String str = "\n--- Device id=" + getDeviceItemId() + "; name=" + getName();
    List grantItems = this.getGrantItems();
    // A null grant list adds nothing.
    for (int i=0; grantItems != null && i<grantItems.size(); i++){
      str += grantItems.get(i);
    }
    return str;
  }

  public void update(){
    // Only ids above zero are queued; any other id leaves the update unqueued.
    if (this.getDeviceItemId() > 0)
      ((AbstractAuthorizationAgent)authorizationAgent).getTransactionElementList().addUpdateElements(this);
  }

  public Object clone(){
    // Do the XML object data persistence transformation
    return XStreamUtil.fromXML(XStreamUtil.toXML( this ));
  }

  /**
   * Clears this device's grants, then the node's device list, then the owner's nodes, notes and
   * grants.
   */
  public void removeRelationShip(){
    this.setGrantItems(null);
    if (this.getNode() != null)
      ((ClientNodeItem)this.getNode()).removeRelationShip();
  }
}
