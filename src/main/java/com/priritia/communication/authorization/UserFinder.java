/*
 * Looks users up on a remote finder service by email, by last and first name, or by user name. A
 * factory method sets one criterion on a new instance, and the private constructor leaves every
 * other criterion null. getFoundClientDataObjects packs the criteria into a ClientUserItem query
 * and sends it as XStream XML in an HTTPS post. It then turns the returned server UserItem objects
 * into ClientUserItem objects bound to the given agent.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserFinder {
	private static final Log log = LogFactory.getLog(UserFinder.class);
	/**
	 * Read once at class load, so later changes to the log level do not turn the XML dump on or
	 * off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	public static UserFinder createEmailUserFinder(String email) {
		UserFinder userFinder = new UserFinder();
		userFinder.email = email;
		return userFinder;
	}
	
	public static UserFinder createNameUserFinder(String lastName, String firstName) {
		UserFinder userFinder = new UserFinder();
		userFinder.first = firstName;
		userFinder.last = lastName;
		return userFinder;
	}
	
	public static UserFinder createUserNameUserFinder(String userName) {
		UserFinder userFinder = new UserFinder();
		userFinder.userName = userName;
		return userFinder;
	}
	
	private UserFinder() {
	}
	
	/**
	 * Unset criteria reach the query as null fields; the method throws when the post returns no
	 * data.
	 */
	public List getFoundClientDataObjects(AuthorizationAgent authorizationAgent) throws Exception {
		List foundClientDataObjects = null;
		ClientUserItem dataObject = new ClientUserItem();
		dataObject.setFirstName(this.first);
		dataObject.setLastName(this.last);
		dataObject.setEmail(this.email);
		dataObject.setUserName(this.userName);
		
		FinderRequest finderRequest = new FinderRequest();
		finderRequest.setQueryObject(dataObject);
        String inputXML = XStreamUtil.toXML(finderRequest);

		// Then execute the posting.
		String urls = ResourceUtilities.getResourceString("priritia4", "DataObjectFinderUrlPath");
		int https = ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort");
		Map tagMap = new HashMap();
		tagMap.put("DataObjectFinder", inputXML);
		// The query XML is sent as the value of the DataObjectFinder tag; the URL and port come
		// from the priritia4 resource bundle.
		byte[] data = HttpClientUtility.executeHttpsPost(urls, https, tagMap);

		if (data == null) {
			throw new Exception("User not found: " + userName);
		}
		// Decoded with the platform default charset.
		String xmlData = new String(data);
		if (DEBUG) {		
			log.debug(xmlData);
		}

		FinderResponse oResponse = (FinderResponse)XStreamUtil.fromXML(xmlData);
		
		// Response code 1 returns null rather than an empty list, so callers must check for null
		// before iterating.
		if (oResponse.getResponseCode() == 1) {
			return foundClientDataObjects;
		}
		
		foundClientDataObjects = new ArrayList();

		Iterator iter = oResponse.getReturnDataObjects().iterator();
		while(iter.hasNext()) {
			UserItem userItem = (UserItem)iter.next();
			Long userItemId = userItem.getUserItemId();
			// The id is cleared on the server item before the copy and set directly on the client
			// item afterwards, so the server item is left with a null id.
			userItem.setUserItemId(null);
			ClientUserItem clientUserItem = new ClientUserItem();
			AuthorizationUtil.copyUserItemToClientUserItem(clientUserItem, userItem);
			clientUserItem.setUserItemId(userItemId);
			clientUserItem.setAuthorizationAgent(authorizationAgent);
			foundClientDataObjects.add(clientUserItem);
		}
		
		return foundClientDataObjects;
	}

	String email;
	String last;
	String first;
	String userName;

}
