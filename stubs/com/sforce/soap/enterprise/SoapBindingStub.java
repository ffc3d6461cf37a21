/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise;

import java.rmi.RemoteException;

import com.sforce.soap.enterprise.fault.UnexpectedErrorFault;
import com.sforce.soap.enterprise.sobject.SObject;

public class SoapBindingStub implements Soap {
	static final String NO_SERVICE = "no CRM service in this installation";

	public LoginResult login(String username, String password) throws UnexpectedErrorFault, RemoteException {
		throw new UnexpectedErrorFault(NO_SERVICE);
	}

	public void setHeader(String namespace, String partName, Object headerValue) {
	}

	public GetUserInfoResult getUserInfo() throws UnexpectedErrorFault, RemoteException {
		throw new UnexpectedErrorFault(NO_SERVICE);
	}

	public SetPasswordResult setPassword(ID userId, String password) throws UnexpectedErrorFault, RemoteException {
		throw new UnexpectedErrorFault(NO_SERVICE);
	}

	/** Nothing is found. */
	public QueryResult query(String queryString) throws UnexpectedErrorFault, RemoteException {
		return new QueryResult(new SObject[0]);
	}

	public SaveResult[] create(SObject[] sObjects) throws UnexpectedErrorFault, RemoteException {
		return refuse(sObjects);
	}

	public SaveResult[] update(SObject[] sObjects) throws UnexpectedErrorFault, RemoteException {
		return refuse(sObjects);
	}

	private static SaveResult[] refuse(SObject[] sObjects) {
		SaveResult[] results = new SaveResult[sObjects.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = new SaveResult(null, new Error[] { new Error(NO_SERVICE) });
		}
		return results;
	}
}
