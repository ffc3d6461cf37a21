/*
 * Declares the contract of an authorization agent with its type codes: 1 for a user agent and 2
 * for a node agent, as AbstractAuthorizationAgent.createAuthorizationAgent checks, plus device
 * type codes 10 to 14. A caller initializes or reloads an agent, registers change listeners,
 * stages client data objects and email elements, then calls commitTransaction to send them.
 */
package com.priritia.communication.authorization;

import com.priritia.util.exception.PririTiaAuthorizationException;

import java.util.List;
import java.util.Map;

public interface AuthorizationAgent {

	public static final int TYPE_USER_AUTH_AGENT = 1;

	public static final int TYPE_NODE_AUTH_AGENT = 2;

	public static final int DEVICE_TYPE_DESKTOP = 10;

	public static final int DEVICE_TYPE_FOLDER = 11;

	public static final int DEVICE_TYPE_VIDEO = 12;

	public static final int DEVICE_TYPE_COMPUTER = 13;

	public static final int DEVICE_TYPE_DRIVE = 14;

	void init(AuthorizationRequest request) throws PririTiaAuthorizationException;;
	
	void reload() throws PririTiaAuthorizationException;

	void addDataSetListener(AuthorizationChangeNotifyListener changeNotifyListener);
	
	void removeDataSetListener(AuthorizationChangeNotifyListener changeNotifyListener);

	Object getRootDataObject();

	void addEmailElement(EmailElement email);

	int getEmailListSize();

	void addClientDataObject(Object dataObject)
			throws PririTiaAuthorizationException;

	void addClientDataObject(List dataObjectList)
			throws PririTiaAuthorizationException;

	void removeClientDataObject(List dataObjectList)
			throws PririTiaAuthorizationException;

	Object getLocalReference(Object dataObject);

	/**
	 * In AbstractAuthorizationAgent the copy is made by serialization and starts with no change
	 * listeners.
	 */
	AuthorizationAgent getClone() throws PririTiaAuthorizationException;

	void clearCache();
	
	/**
	 * call this method when you need to syn the data into database
	 */
	Map commitTransaction() throws PririTiaAuthorizationException;

	/**
	 * call this method when you need to syn the data into database
	 */
	Map commitTransaction(boolean waitForTxnCompleted)
			throws PririTiaAuthorizationException;

	
	
}
