/*
 * Describes one monitored agent: its servlet base URL, agent address and port, and an order value.
 * The manager matches workers to agents with compare(), which ignores order, while compareTo()
 * sorts by order alone.
 */
package lorlelin.communication.systemalert.client.a;

import java.io.Serializable;

public class TriggerInfo implements Serializable, Comparable{
	public static final int TYPE_SECURITY_SERVER 	= 1;
	public static final int TYPE_CONNECTION_SERVER 	= 2;
	
	private String url = "";
	private String agentAddress = "";
	private int agentPort = -1;
	public int order = -1;

	public TriggerInfo(String url, String agentAddress, int agentPort, int order){
		this.url = url;
		this.agentAddress = agentAddress;
		this.agentPort = agentPort;
		this.order     = order;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getAgentAddress() {
		return agentAddress;
	}

	public int getAgentPort() {
		return agentPort;
	}

	public int getOrder(){
		return order;
	}

	/**
	 * Returns true when the URL and address match case-insensitively and the ports are equal, so
	 * two infos that differ only in order count as the same agent.
	 */
	public static boolean compare(TriggerInfo info1, TriggerInfo info2){
		if(	info1.getUrl().equalsIgnoreCase(info2.getUrl()) &&
			info1.getAgentAddress().equalsIgnoreCase(info2.getAgentAddress()) &&
			info1.getAgentPort() == info2.getAgentPort()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * A non-TriggerInfo argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		TriggerInfo info = (TriggerInfo)o;
		
		if(getOrder() > info.getOrder()){
			return 1;
		}else if(getOrder() < info.getOrder()){
			return -1;
		}
		return 0;
	}

}
