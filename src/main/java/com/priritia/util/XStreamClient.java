package com.priritia.util;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class XStreamClient {
	
	private static Logger log = LoggerFactory.getLogger(com.priritia.util.XStreamUtil.class);
	private static final XStream xstream = new XStream(new DomDriver());
	
	static {
		// Default security must be set up before the wildcard allowance. Deserialization is then
		// limited to types in com.priritia.communication and its subpackages.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.priritia.communication.**" });
		xstream.registerConverter(new SRStringConverter());	
		xstream.alias("authentication", com.priritia.communication.security.Authentication.class);
		xstream.alias("AuthorizationRequest", com.priritia.communication.authorization.AuthorizationRequest.class);
		xstream.alias("AuthorizationResponse", com.priritia.communication.authorization.AuthorizationResponse.class);
		xstream.alias("TransactionRequest", com.priritia.communication.authorization.TransactionRequest.class);
		xstream.alias("TransactionResponse", com.priritia.communication.authorization.TransactionResponse.class);
		xstream.alias("TransactionElements", com.priritia.communication.authorization.TransactionElements.class);
		xstream.alias("EmailElement", com.priritia.communication.authorization.EmailElement.class);
		// These element names match the constants in XStreamUtil but map to the Client*Item
		// classes. XML written on one side is therefore read as the other side's types.
		xstream.alias("NodeItem", com.priritia.communication.authorization.dataObject.ClientNodeItem.class);
		xstream.alias("UserItem", com.priritia.communication.authorization.dataObject.ClientUserItem.class);	
		xstream.alias("DeviceItem", com.priritia.communication.authorization.dataObject.ClientDeviceItem.class);
		xstream.alias("GrantItem", com.priritia.communication.authorization.dataObject.ClientGrantItem.class);	
		xstream.alias("NoteItem", com.priritia.communication.authorization.dataObject.ClientNoteItem.class);		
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
			// Any read or conversion error is logged with the full input and yields null. That is
			// the same result as a null argument.
			obj = xstream.fromXML(xml);
		} catch (Exception ex) {
			log.error("XML:\n" + xml,ex);
		}
		return obj;	
	}
}
