/*
 * Answers authentication requests, which are security messages of request type 3, and passes every
 * other request type on to the routing agent unchanged. An authentication reply is built as a
 * response to the request and addressed to the request's source. It is then stored as the system
 * response message and sent as a security system message to the request's source routing agent.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import lorlelin.util.encryption.PasswordHashing;

public class SecuritySystemMessageManager implements MessageListener {

	private static Logger log = LoggerFactory.getLogger(SecuritySystemMessageManager.class);
	
	public SecuritySystemMessageManager(){
		
	}
	
	public void receiveMessage(Message message, Channel assocChannel) {
		log.debug("SecuritySystemMessageManager receive message.");

		int msgType = message.getIntegerAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE");
		switch (msgType) {
		case 3:
			handleAuthentication(message);
			break;

		default:
			InternalCommunicationFactory
				.getSingleton()
				.getRoutingAgentSingleton()
				.routeMessage(message);
			break;
		}
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

	/**
	 * Authentication fails when no login record exists for the name or no password was sent. If
	 * the record's password column is non-empty, the given password is compared to it directly.
	 * Otherwise the given password is hashed with the user item id and compared to the stored
	 * hash.
	 */
	private void handleAuthentication(Message message) {
		String name = (String) message.getAttribute("DATA_USER_NAME");
		String pwd = (String) message.getAttribute("DATA_PASSWORD");
		LoginItem uitem = DatabaseAgentImpl.getDatabaseAgentSingleton().findLoginUser(name);
		Message result = SystemSynchronizingAgent.getSingleton().createResponseMessage(message);
        result.setDestination(message.getSource());
		// a record that keeps only the password hash has an empty password column (as DatabaseAgentImpl reads it)
		if(uitem == null || pwd == null || !(uitem.getPassword() != null && uitem.getPassword().length() > 0
				? passwordMatches(pwd, uitem.getPassword())
				: passwordMatches(PasswordHashing.hash256(pwd, uitem.getUserItemId().intValue()), uitem.getPswdhash()))){
			// A failed reply carries errorMessage and responseStatus ERROR, while a successful one
			// carries only DATA_USER_AUTHENTICATION OK and no responseStatus.
			result.addAttribute("errorMessage","Auth failed");
			result.addAttribute("responseStatus","ERROR");
		}else{
			result.addAttribute("DATA_USER_AUTHENTICATION","OK");
		}
		
		SystemMessageManager.setSystemResponseMessage(result);
		RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY, sourceRoutingAgentId, result, true);
	}

	/**
	 * Strings of different length fail at once. Otherwise every character pair is XORed into diff,
	 * so the loop always runs the full length whatever the first mismatch. For example, "ab"
	 * against "ac" gives 'b'^'c' = 1, so the result is false.
	 */
	private static boolean passwordMatches(String given, String stored) {
		if (given == null || stored == null || given.length() != stored.length()) {
			return false;
		}
		int diff = 0;
		for (int i = 0; i < given.length(); i++) {
			diff |= given.charAt(i) ^ stored.charAt(i);
		}
		return diff == 0;
	}
}
