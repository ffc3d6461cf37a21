package com.priritia.communication.server.database.hibernate;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.ResourceUtilities;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Centralserver
 */
public class Centralserver implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starting value of maxLoad, so an instance that never calls setMaxLoad reports 10000.
	 */
	public static final int DEFAULT_MAX_LOAD = 10000;

	/** identifier field */
	private String routingagentId;

	/** nullable persistent field */
	private String hostName;

	/** nullable persistent field */
	private String initString;

	/** nullable persistent field */
	private int maxLoad = DEFAULT_MAX_LOAD;

	/** nullable persistent field */
	private int currentLoad;

	/** nullable persistent field */
	private Date lastUpdate;

	/** nullable persistent field */
	private int active;

	/** nullable persistent field */
	private int pipeType;

	/** persistent field */
	private Set routingagentIds = new HashSet(0);
	
	/**
	 * Built lazily from routingagentId by toRoutingAgentId.
	 */
	private RoutingAgentId agentId;
	
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the initString
	 */
	public String getInitString() {
		return initString;
	}

	/**
	 * @param initString the initString to set
	 */
	public void setInitString(String initString) {
		this.initString = initString;
	}

	/**
	 * @return the maxLoad
	 */
	public int getMaxLoad() {
		return maxLoad;
	}

	/**
	 * @param maxLoad the maxLoad to set
	 */
	public void setMaxLoad(int maxLoad) {
		this.maxLoad = maxLoad;
	}

	/**
	 * @return the currentLoad
	 */
	public int getCurrentLoad() {
		return currentLoad;
	}

	/**
	 * @param currentLoad the currentLoad to set
	 */
	public void setCurrentLoad(int currentLoad) {
		this.currentLoad = currentLoad;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate the lastUpdate to set
	 */
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * @return the active
	 */
	public int getActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(int active) {
		this.active = active;
	}

	/**
	 * @return the pipeType
	 */
	public int getPipeType() {
		return pipeType;
	}

	/**
	 * @param pipeType the pipeType to set
	 */
	public void setPipeType(int pipeType) {
		this.pipeType = pipeType;
	}

	public String getRoutingagentId() {
		return this.routingagentId;
	}

	public void setRoutingagentId(String routingagentId) {
		this.routingagentId = routingagentId;
	}

	public Set getRoutingagentIds() {
		return this.routingagentIds;
	}

	public void setRoutingagentIds(Set routingagentIds) {
		this.routingagentIds = routingagentIds;
	}

	/**
	 * most information of this object: mainly used to send the queries over the
	 * network
	 * 
	 * @return String
	 */
	public String toQueryString() {
		StringBuffer buffer = new StringBuffer();
		// Produces name=value pairs joined by '&', e.g.
		// "RoutingAgentId=RA-1&ParticipantId=PA-host1&PipeType=0&...&MaxLoad=10000". Values are
		// appended as they are. Null fields appear as the text "null", and LastActivity is written
		// with Date.toString().
		buffer.append("RoutingAgentId").append('=').append(getRoutingagentId()).append('&').append("ParticipantId")
				.append('=').append("PA-" + getHostName()).append('&').append("PipeType").append('=')
				.append(getPipeType()).append('&').append("InitString").append('=').append(getInitString()).append('&')
				.append("LastActivity").append('=').append(getLastUpdate()).append('&').append("CurrentLoad").append('=')
				.append(getCurrentLoad()).append('&').append("MaxLoad").append('=').append(getMaxLoad());
		return buffer.toString();
	}

	/**
	 * most information of this object is returned, with the server discovery
	 * port as init string
	 * 
	 * @return String
	 */
	public String toServerQueryString() {
		// Has the same fields as toQueryString, except that InitString becomes "hostName:port".
		// The port is read from the "priritia4" resource under ServerDiscoveryPort.
		String portStr = ResourceUtilities.getResourceString("priritia4", "ServerDiscoveryPort");
		StringBuffer buffer = new StringBuffer();
		buffer.append("RoutingAgentId").append('=').append(getRoutingagentId()).append('&').append("ParticipantId")
				.append('=').append("PA-" + getHostName()).append('&').append("PipeType").append('=')
				.append(getPipeType()).append('&').append("InitString").append('=').append(getHostName() + ":" + portStr)
						.append('&').append("LastActivity").append('=').append(getLastUpdate()).append('&')
				.append("CurrentLoad").append('=').append(getCurrentLoad()).append('&').append("MaxLoad").append('=')
				.append(getMaxLoad());
		return buffer.toString();
	}
	
	/**
	 * Delegates to toQueryString, so printing or logging an instance shows its query form.
	 */
	public String toString() {
		return toQueryString();
	}
	
	/**
	 * Built once on the first call and reused after that. The method is synchronized so that
	 * concurrent first calls share one instance. A later setRoutingagentId does not change the
	 * returned value.
	 */
	public synchronized RoutingAgentId toRoutingAgentId() {
		if (agentId==null)
			agentId = new RoutingAgentId(this.routingagentId);
		return agentId;
	}

}
