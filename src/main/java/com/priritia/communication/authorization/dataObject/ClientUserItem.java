/*
 * Client-side user that queues its insert, update and delete on its authorization agent's
 * transaction element list, and gathers the devices and grants reachable through its nodes.
 * getClientDeviceItems flattens the devices of every node, and getClientGrantItems flattens the
 * grants of those devices, so each element must be the client subclass or the cast fails. This
 * class's removeRelationShip is where the removeRelationShip chains of the note, node, device and
 * grant items end.
 */
package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientUserItem extends UserItem implements ClientDataObject{

  private transient AuthorizationAgent authorizationAgent;

  public ClientUserItem(){
    setUserItemId(CommunicationUtility.nextNagtiveLong());
  }

  /**
   * Get Id of the user.
   * @return Long
   */
  public Long getId(){
    return getUserItemId();
  }

  public void create(){
    ((AbstractAuthorizationAgent) this.authorizationAgent).getTransactionElementList().addInsertElements(this);
  }

  public void delete(){
    ((AbstractAuthorizationAgent)this.authorizationAgent).getTransactionElementList().addDeleteElements(this);
  }

  public AuthorizationAgent getAuthorizationAgent(){
    return authorizationAgent;
  }

  public void setAuthorizationAgent(AuthorizationAgent authorizationAgent){
    this.authorizationAgent = authorizationAgent;
  }

  public List getClientGrantItems(){
    List list = this.getClientDeviceItems();
    List grantItems = null;
    ClientDeviceItem deviceItem;
    if (list !=null){
      // A plain ArrayList, unlike the node's keyed list, so grants here can't be looked up by id;
      // a device with a null grant list makes addAll throw.
      grantItems = new ArrayList();
      for (Iterator it=list.iterator(); it.hasNext();){
        deviceItem = (ClientDeviceItem) it.next();
        grantItems.addAll(deviceItem.getGrantItems());
      }
    }
    return grantItems;
  }

  public List getClientDeviceItems(){
    List deviceItems =null;
    ClientNodeItem node;
    // Null nodes give a null result, which getClientGrantItems passes on as null; a node with a
    // null device list makes addAll throw.
    if (this.getNodes()!=null){
      deviceItems = new ArrayList();
      for (Iterator it = this.getNodes().iterator(); it.hasNext();){
        node = (ClientNodeItem) it.next();
        deviceItems.addAll(node.getDeviceItems());
      }
    }
    return deviceItems;
  }

  public String toString(){
    List nodeItems = this.getNodes();
    String str = "\n- User id=" + getUserItemId() + "; name=" + getUserName() + "; email=" + getEmail();
    NodeItem node;
    // A null node list adds nothing; every node needs an owner.
    for (int i=0; nodeItems != null && i<nodeItems.size(); i++){
      node = (NodeItem)nodeItems.get(i);
      // The node counts as owned when its owner equals this user; otherwise the owner's name is
      // printed as the one sharing it.
      if (node.getOwner().equals(this))
        str += " owned: ";
      else
        str += " shared from: " + node.getOwner().getUserName();
      str += nodeItems.get(i);
    }
    return str;
  }

  public void update(){
    if (this.getUserItemId() >0 )
      ((AbstractAuthorizationAgent)this.authorizationAgent).getTransactionElementList().addUpdateElements(this);
  }

  public Object clone(){
    // Do the XML object data persistence transformation
    return XStreamUtil.fromXML(XStreamUtil.toXML( this ));
  }


  public void removeRelationShip(){
    // Only nulls this user's own collections and calls no further removeRelationShip.
    this.setNodes(null);
    this.setNotes(null);
    this.setGrants(null);
  }
}
