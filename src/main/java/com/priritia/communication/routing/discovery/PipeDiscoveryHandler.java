package com.priritia.communication.routing.discovery;

/**
 * This interface is similar to the {@link PipeDiscoveryInitiator}; however, this
 * interface allows for multiple pipe discovery requests to come from a single
 * discovery object and be serviced over the lifespan of this object.
 * 
 *
 */
public interface PipeDiscoveryHandler
{
  public int getPipeType();
  
  /**
   * In PipeDiscoveryHandlerImpl, adding the same listener twice makes it receive each event twice.
   */
  public void addDiscoveryListener(DiscoveryListener discoveryEventListener);

  public void removeDiscoveryListener(DiscoveryListener discoveryEventListener);
  
  /**
   * Begin trying to let other routing agent know itself
   */
  public void startDiscoveryHandling();
}
