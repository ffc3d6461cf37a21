package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;

/**
 * This class is currently used to support {@link DiscoveryAgentImpl}.
 *
 */
public class DiscoveryRoutingAgentState {
	/**
	 * This field stores the RoutingAgentId this state belongs to.
	 */
	private RoutingAgentId routingAgentId;
	
	/**
	 * key = discovery protocol 
	 * value = DiscoveryProtocolState
	 */
	private Map disoveryProtocolStates;

	/**
	 * Derived from the routing agent name and recomputed on every setRoutingAgentId.
	 */
	private boolean isCentralServer = false;

	// /////
	// Constructor
	// /////
	public DiscoveryRoutingAgentState(RoutingAgentId routingAgentId) {
		// A concurrent map lets resetAll and toString iterate while getDisoveryProtocolState adds
		// entries, without ConcurrentModificationException.
		this.disoveryProtocolStates = new ConcurrentHashMap();
		setRoutingAgentId(routingAgentId);
		
	}

	/**
	 * @return the routingAgentId
	 */
	public RoutingAgentId getRoutingAgentId() {
		return routingAgentId;
	}

	/**
	 * @param routingAgentId the routingAgentId to set
	 */
	public void setRoutingAgentId(RoutingAgentId routingAgentId) {
		this.routingAgentId = routingAgentId;
		// routingAgentId must be non-null, since its name is read here.
		isCentralServer = !CommunicationUtility.isClientSide(routingAgentId.getName());
	}

	/**
	 * @return the disoveryProtocolStates
	 */
	public Map getDisoveryProtocolStates() {
		return this.disoveryProtocolStates;
	}
	
	/**
	 * Gets the discovery protocol state for the given protocol.
	 * <br>
	 * If the protocol state does not exists, creates and return one.
	 *  
	 * @param protocol
	 * @return
	 */
	public synchronized DiscoveryProtocolState getDisoveryProtocolState(int protocol)
	{
		// Keys are boxed Integers, so lookups must use the same boxed form.
		Integer Int = new Integer(protocol);
		
		DiscoveryProtocolState dps = (DiscoveryProtocolState)this.disoveryProtocolStates.get(Int);					
		
		// Get-then-put runs under this object's lock, so callers of this method asking for the
		// same protocol share one instance.
		if ( dps == null )
		{				
			dps = new DiscoveryProtocolState(protocol);
			this.disoveryProtocolStates.put(Int, dps);
		}
		
		return dps;
	}	
	
	/**
	 * Resets all the DiscoveryProtocolStates of an instance.	
	 */
	public void resetAll()
	{
		// Not synchronized; states added during the iteration may or may not be reset.
		Iterator it = this.disoveryProtocolStates.values().iterator();
		
		while(it.hasNext())
		{
			DiscoveryProtocolState dps = (DiscoveryProtocolState)it.next();
			
			dps.reset();
		}
	}	


	public boolean getIsCentralServer()
	{
		return isCentralServer;
	}


	/**
	 * Return the string presentation of this instance
	 *
	 * @return
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();

		Iterator it = disoveryProtocolStates.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry me = (Map.Entry)it.next();

			sbuf.append(me.getKey()).append("=").append(me.getValue()).append(
			    "\n");
		}

		sbuf.append(isCentralServer?"[server]":"[client]");

		return sbuf.toString();
	}
}
