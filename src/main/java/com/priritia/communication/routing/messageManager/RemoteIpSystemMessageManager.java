/*
 * Answers a peer's request for this host's IP addresses. Any system response that arrives here
 * goes to the shared synchronizing agent. Any other message is treated as a request. The reply
 * holds every local address joined into one string and is sent back to the routing agent the
 * request came from. If collecting the addresses fails, a reply is still sent, with an ERROR
 * status and the exception text.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class RemoteIpSystemMessageManager implements MessageListener{
	private static transient Logger log = LoggerFactory.getLogger(RemoteIpSystemMessageManager.class);

	public void handleException(Exception e) {
		log.error(e);
	}

	public void receiveMessage(Message receivedMsg, Channel assocChannel) {

		// Replies to requests made from this side are matched by the synchronizing agent, so this
		// handler does nothing more with them.
		if(SystemMessageManager.isSystemResponseMessage(receivedMsg)){
			SystemSynchronizingAgent.getSingleton().receiveMessage(receivedMsg, assocChannel);
			return;
		}
		Message response =  SystemSynchronizingAgent.getSingleton().createResponseMessage(receivedMsg);
		// The reply is addressed to the requester. Routing it back also depends on the source
		// routing agent looked up further down.
		response.setDestination(receivedMsg.getSource());
		try{
			StringBuffer remoteIps = new StringBuffer();
			List addresses = CommunicationUtility.getLocalInetAddresses();
			boolean first = true;
			for(Iterator iter = addresses.iterator();iter.hasNext();){
				InetAddress address = (InetAddress)iter.next();
				if(first){
					first = false;
				}else{
					remoteIps.append(",");
				}
				remoteIps.append(address.getHostAddress());
			}
			response.addAttribute("remote-ips", remoteIps.toString());
			response.addAttribute("responseStatus","OK");
		}catch(Exception ex){
			log.error(receivedMsg + " ERROR", ex);
			response.addAttribute("errorMessage", ex.toString());
			response.addAttribute("responseStatus","ERROR");
		}
		// Marks the reply as a response, so the receiving side passes it to its synchronizing
		// agent, as this method's first check does.
		SystemMessageManager.setSystemResponseMessage(response);
		RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(receivedMsg);
		SystemMessageManager srmm = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
		srmm.sendSystemMessage(1, agentId, response, true);
	}
}
