/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise.sobject;

import com.sforce.soap.enterprise.ID;

public class Contact extends SObject {
	private String firstName, lastName, email;
	private ID accountId;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAccountId(ID accountId) {
		this.accountId = accountId;
	}
}
