package com.priritia.communication.routing.discovery;

/**
 * May be called on a worker thread, as PipeDiscoveryHandlerImpl.fireDiscovery does.
 */
public interface DiscoveryListener
{
  /**
   * Called when a pipe has been discovered.
   * 
   * @param discoveryEvent
   */
  public void handleDiscovery(DiscoveryEvent discoveryEvent);
}
