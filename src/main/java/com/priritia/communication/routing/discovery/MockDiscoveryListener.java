package com.priritia.communication.routing.discovery;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is for handling discovery event. For the
 * purpose of testing, this class records the discovery events
 * and closes their pipes when done() is called.
 *
 */
public class MockDiscoveryListener
  implements DiscoveryListener
{
  private static Logger log = LoggerFactory.getLogger( MockDiscoveryListener.class );

	private  List events = new ArrayList();

	
	public void handleDiscovery(DiscoveryEvent discoveryEvent)
	{
		events.add(discoveryEvent);
		// Expects a non-null pipe; log numbering starts at 1.
		log.info(events.size() + ") DiscoveryEvent Type: "+ discoveryEvent.getType()+"; Pipe: "+ discoveryEvent.getPipe().getDescription());
	}
	
	/**
	 * Closes every recorded pipe without clearing the list, so a second call closes them again.
	 */
	public void done()
	{
		for (int i=0; i < events.size(); i++)
		{
			DiscoveryEvent discoveryEvent = (DiscoveryEvent) events.get(i);
			
			discoveryEvent.getPipe().close();
	
		}
	}
	
	public List getDiscoveryEvents() {
	  // Returns the live list, not a copy.
	  return(events);
	}
	
}
