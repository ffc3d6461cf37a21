/*
 * Converts objects to and from XML through one shared XStream instance that the static block
 * configures once, when the class loads. That setup turns on default security, allows only types
 * under com.priritia.communication plus the single
 * lorlelin.webTop.client.registration.NodeResponse type, registers the string converter and maps
 * tag names to classes. The public name constants supply the tags for the five item classes. toXML
 * and fromXML both use that instance, and fromXML returns null for null input or on any read
 * failure.
 */
package com.priritia.util;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class XStreamUtil {
	
	private static Logger log = LoggerFactory.getLogger(com.priritia.util.XStreamUtil.class);
	private static final XStream xstream = new XStream(new DomDriver());
	
	//
	// xstream needs name descriptors for tags
	//
	public static final String nodeObjectName = "NodeItem";
	public static final String userObjectName = "UserItem";
	public static final String deviceObjectName = "DeviceItem";
	public static final String grantObjectName = "GrantItem";
	public static final String noteObjectName = "NoteItem";
	
	public static final String notificationParticipant = "NotificationParticipant";	
	
	
	static {
		// Default security has to be set up before the wildcard allowance so that the allow list
		// extends it; types outside the list are refused when reading.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.priritia.communication.**",
				"lorlelin.webTop.client.registration.NodeResponse" });
		xstream.registerConverter(new SRStringConverter());	
		xstream.alias("authentication", com.priritia.communication.security.Authentication.class);
		xstream.alias("AuthorizationRequest", com.priritia.communication.authorization.AuthorizationRequest.class);
		xstream.alias("AuthorizationResponse", com.priritia.communication.authorization.AuthorizationResponse.class);
		xstream.alias("TransactionRequest", com.priritia.communication.authorization.TransactionRequest.class);
		xstream.alias("TransactionResponse", com.priritia.communication.authorization.TransactionResponse.class);
		xstream.alias("TransactionElements", com.priritia.communication.authorization.TransactionElements.class);
		xstream.alias("EmailElement", com.priritia.communication.authorization.EmailElement.class);
		// These five tags map to the hibernate item classes, so reading XML that uses these tags
		// yields objects of those classes.
		xstream.alias(nodeObjectName, com.priritia.communication.server.database.hibernate.NodeItem.class);
		xstream.alias(userObjectName, com.priritia.communication.server.database.hibernate.UserItem.class);	
		xstream.alias(deviceObjectName, com.priritia.communication.server.database.hibernate.DeviceItem.class);
		xstream.alias(grantObjectName, com.priritia.communication.server.database.hibernate.GrantItem.class);	
		xstream.alias(noteObjectName, com.priritia.communication.server.database.hibernate.NoteItem.class);		
	}
	
	/**
	 * Serializes the given object and returns the XML string.
	 * 
	 * @param obj the object to serialize
	 * 
	 * @return String 
	 */
	public static String toXML(Object obj) {
		return xstream.toXML(obj);	
	}
	
	/**
	 * Deserializes an object from an XML string.
	 * 
	 * @param xml the XML string
	 * 
	 * @return the object, or null if xml is null or cannot be read
	 */
	public static Object fromXML(String xml) {
		Object obj = null;
		if(xml == null) return obj;
		try {
			// Any exception here, including a refused type, is caught below, and the method then
			// returns the null it started with.
			obj = xstream.fromXML(xml);
		} catch (Exception ex) {
			// The whole XML text goes into the log along with the exception.
			log.error("XML:\n" + xml,ex);
		}
		return obj;	
	}
}
