/*
 * Client-side note that records its insert, update and delete on the transaction element list of
 * its authorization agent. The agent must be set, and must be an AbstractAuthorizationAgent,
 * before those calls. Unlike the other items, create and delete first check the matching list, so
 * calling them again still queues the note only once.
 */
package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.util.List;

public class ClientNoteItem extends NoteItem implements ClientDataObject{

  private transient AuthorizationAgent authorizationAgent;

  /**
   * Get Id of the note.
   * @return Long
   */
  public Long getId(){
    return getNoteId();
  }

  public AuthorizationAgent getAuthorizationAgent(){
    return this.authorizationAgent;
  }

  public void setAuthorizationAgent(AuthorizationAgent auth){
    this.authorizationAgent = auth;
  }

  public ClientNoteItem() {
    setNoteId( CommunicationUtility.nextNagtiveLong() );
  }

  public String toString(){
    // The owner is printed from getUserItemId, not through getUserItem.
    String str = "\n----- Note id=" + getNoteId() + "; type=" + getType()+ "; owner=" + this.getUserItemId();
    return str+"\n";
  }

  public void create(){
    List creates = ( (AbstractAuthorizationAgent)this.authorizationAgent ).getTransactionElementList().
                 getInsertElements();
    // contains uses the list's equality test, so an equal note that is already queued also blocks
    // the add.
    if (!creates.contains(this)){
      ( (AbstractAuthorizationAgent)this.authorizationAgent ).getTransactionElementList().addInsertElements(this);
    }
  }

  public void delete(){
    List deletes = ( (AbstractAuthorizationAgent) this.authorizationAgent).getTransactionElementList().
                 getDeleteElements();
    if (!deletes.contains(this)) {
      ( (AbstractAuthorizationAgent)this.authorizationAgent ).getTransactionElementList().addDeleteElements(this);
    }
  }

  public void update(){
    // Only saved notes (positive id) are queued; unsaved ones go with their insert.
    if (this.getNoteId().longValue() > 0)
      ( (AbstractAuthorizationAgent)this.authorizationAgent ).getTransactionElementList().addUpdateElements(this);
  }

  public Object clone(){
    // Do the XML object data persistence transformation
    return XStreamUtil.fromXML(XStreamUtil.toXML( this ));
  }

  public void removeRelationShip(){
    // Hands off to the user, whose removeRelationShip nulls its nodes, notes and grants; a note
    // with no user is left as it is.
    if (this.getUserItem() != null)
      ((ClientUserItem)this.getUserItem()).removeRelationShip();
  }
}
