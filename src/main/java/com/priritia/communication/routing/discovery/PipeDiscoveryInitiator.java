package com.priritia.communication.routing.discovery;

import com.priritia.communication.Message;

/**
 * This interface specifies an object that initiates discovery with a single (one-shot)
 * Message.
 * 
 *
 */
public interface PipeDiscoveryInitiator
{
  /**
   * Events from an initiator carry TYPE_PIPE_DISCOVERY_INITIATOR and a null handler.
   */
  public void addDiscoveryListener(DiscoveryListener discoveryEventListener);

  public void removeDiscoveryListener(DiscoveryListener discoveryEventListener);
  
  /**
   * Initiates discovery using the given {@link Message}.
   * 
   * @param discoveryReqMessage
   */
  public void startDiscovery(Message discoveryReqMessage);
}
