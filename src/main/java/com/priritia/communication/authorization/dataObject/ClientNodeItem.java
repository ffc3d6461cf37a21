/*
 * Client-side node that queues its own insert, update and delete on the transaction element list
 * of its authorization agent. The agent must be set, and must be an AbstractAuthorizationAgent,
 * before those calls, or the cast fails. A new node starts with the id from nextNagtiveLong, and
 * update only queues a node whose id is above zero. getClientGrantItems and toString walk the
 * node's devices, and removeRelationShip drops the device list and hands off to the owner.
 */
package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.util.Iterator;
import java.util.List;

public class ClientNodeItem extends NodeItem implements ClientDataObject{

  /**
   * Transient, so Java serialization leaves the agent out of a serialized node.
   */
  private transient AuthorizationAgent authorizationAgent;

  /**
   * Get Id of the node.
   * @return Long
   */
  public Long getId(){
    return getNodeId();
  }

  public AuthorizationAgent getAuthorizationAgent(){
    return authorizationAgent;
  }

  public ClientNodeItem() {
    setNodeId( CommunicationUtility.nextNagtiveLong() );
  }

  public void create(){
    ((AbstractAuthorizationAgent) this.authorizationAgent).getTransactionElementList().addInsertElements( this );
  }

  public void delete(){
    ((AbstractAuthorizationAgent) this.authorizationAgent).getTransactionElementList().addDeleteElements( this );
  }

  public void setAuthorizationAgent( AuthorizationAgent auth ){
    this.authorizationAgent = auth;
  }

  /**
   * Get the list of client grant items
   */
  public List getClientGrantItems(){
    // A null device list gives a null result; an empty device list gives an empty list.
    List grantItems = null;
    ClientDeviceItem clientDeviceItem;
    if ( getDeviceItems() != null ){
      // A keyed list, so the result also answers get(Long) by grant id; a repeated id keeps both
      // entries in the list, but the index holds the last one added.
      grantItems = new ClientDataKeyedListImpl();
      // Every device must be a ClientDeviceItem with a non-null grant list, or the cast or the grant
      // loop throws.
      for (Iterator it = getDeviceItems().iterator(); it.hasNext();) {
        clientDeviceItem = (ClientDeviceItem)it.next();
        for (Iterator git = clientDeviceItem.getGrantItems().iterator(); git.hasNext();) {
          grantItems.add(git.next());
        }
      }
    }

    return grantItems;
  }

  public String toString(){
    List deviceItems = getDeviceItems();

    // A null device list, e.g. after removeRelationShip, counts as none.
    String str = "\n-- Node id=" + getNodeId() + "; name=" + getNodeName() + "; owner=" + getOwnerId() + "; # of devices: " + (deviceItems == null ? 0 : deviceItems.size());
    for (int i=0; deviceItems != null && i<deviceItems.size(); i++){
      str += deviceItems.get(i);
    }
    return str + "\n";
  }

  public void update(){
    if (this.getNodeId() > 0)
      ((AbstractAuthorizationAgent) this.authorizationAgent).getTransactionElementList().addUpdateElements( this );
  }

  public Object clone(){
    // Do the XML object data persistence transformation
    return XStreamUtil.fromXML(XStreamUtil.toXML( this ));
  }

  public void removeRelationShip(){
    // The owner's removeRelationShip then nulls its nodes, notes and grants without going any
    // further.
    this.setDeviceItems(null);
    if (this.getOwner() !=null)
      ((ClientUserItem)this.getOwner()).removeRelationShip();
  }
}
