package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class ActionLoggingManager {

	private static Logger log = LoggerFactory.getLogger(ActionLoggingManager.class);

	/**
	 *  create message 
	 */
	public Message createMessage() {
		return CommunicationFactory.getSingleton().createMessage();
	}

	/**
	 * send message to logging server
	 * @param message with action logging info.
	 * @return true if the server answered "true"
	 */
	public boolean sendMessage(Message message) {

		// URL and port are read from the "priritia4" resources on every call.
		final String url = ResourceUtilities.getResourceString("priritia4", "ActionLoggingUrlPath");
		final int port = ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort");
		Map parameters = new HashMap();

		// The whole message is serialized to XML and posted as the single form parameter
		// "ActionLogging".
		String xmlActionlogging = XStreamUtil.toXML(message);
		parameters.put("ActionLogging", xmlActionlogging);
		String retuenFlag;
		try {
			byte[] data = HttpClientUtility.executeHttpsPost(url, port, parameters);
			// Decoded with the platform default charset.
			retuenFlag = new String(data);
		} catch (Exception e) {
			// Any failure, including transport errors, is reported as false instead of being
			// thrown.
			retuenFlag = "false";
			log.error(e);
			e.printStackTrace();
		}

		// Only a body that is exactly "true" counts. A trailing newline or whitespace yields
		// false.
		return "true".equals(retuenFlag);
	}
}
