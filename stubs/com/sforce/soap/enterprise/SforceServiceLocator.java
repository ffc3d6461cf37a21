/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

public class SforceServiceLocator {
	public Soap getSoap() throws ServiceException {
		return new SoapBindingStub();
	}

	public Soap getSoap(URL endpoint) throws ServiceException {
		return new SoapBindingStub();
	}

	public QName getServiceName() {
		return new QName("urn:enterprise.soap.sforce.com", "SforceService");
	}
}
