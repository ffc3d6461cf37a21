/*
 * Contract shared by the client items: an id for keyed lookup, an authorization agent that create,
 * update and delete work through, and a clone.
 */
package com.priritia.communication.authorization.dataObject;

import com.priritia.communication.authorization.AuthorizationAgent;

public interface ClientDataObject{

  public Long getId();
  public AuthorizationAgent getAuthorizationAgent();

  public void setAuthorizationAgent(AuthorizationAgent auth);

  public void create();

  public void update();

  public void delete();

  public void removeRelationShip();

  public Object clone();
}
