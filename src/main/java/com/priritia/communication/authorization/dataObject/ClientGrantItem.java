package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.util.List;

/**
 * <p>Title: The client grant item </p>
 * <p>Description: This class is for client side. User can create it, update it, delete it. </p>
 */

public class ClientGrantItem extends GrantItem implements ClientDataObject{

  /**
   * Transient, so a clone comes back without an agent and needs it set again.
   */
  private transient AuthorizationAgent authorizationAgent;

  public ClientGrantItem(){
    setGrantItemId(CommunicationUtility.nextNagtiveLong());
  }

  public Long getId(){
    return getGrantItemId();
  }

  public AuthorizationAgent getAuthorizationAgent(){
    return authorizationAgent;
  }

  /**
   * Reads the transmit permission codes, which may be null; toString allows for that.
   */
  public List getPermissionCodes(){
    return this.getTransmitPermissionCodes();
  }

  public void setAuthorizationAgent(AuthorizationAgent auth){
    this.authorizationAgent = auth;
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
    String str = "\n----- Grant id=" + getGrantItemId() ;
    List codes = this.getPermissionCodes();
    if (codes!=null){
      for (int i=0; i < codes.size(); i++){
        str += ", code=" + codes.get(i);
      }
    }
    return str;
  }

  public void update(){
    // Only saved grants (positive id) are queued, as for the device, node and user items; unsaved
    // ones go with their insert.
    if (getGrantItemId().longValue() > 0)
      ((AbstractAuthorizationAgent)authorizationAgent).getTransactionElementList().addUpdateElements(this);
  }

  public Object clone(){
    // Do the XML object data persistence transformation
    return XStreamUtil.fromXML(XStreamUtil.toXML( this ));
  }

  /**
   * Walks through the device and its node to the owning user, then clears the grant's user. The
   * grant's own links stay set.
   */
  public void removeRelationShip(){
    if (this.getDeviceItem() != null)
      ((ClientDeviceItem)this.getDeviceItem()).removeRelationShip();
    if (this.getUserItem() != null)
      ((ClientUserItem)this.getUserItem()).removeRelationShip();
  }
}
