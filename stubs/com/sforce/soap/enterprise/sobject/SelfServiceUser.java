/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise.sobject;

import com.sforce.soap.enterprise.ID;

public class SelfServiceUser extends SObject {
	private ID contactId;
	private String email, username, firstName, lastName, languageLocaleKey, localeSidKey, timeZoneSidKey;
	private Boolean isActive;

	public void setContactId(ID contactId) {
		this.contactId = contactId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLanguageLocaleKey(String languageLocaleKey) {
		this.languageLocaleKey = languageLocaleKey;
	}

	public void setLocaleSidKey(String localeSidKey) {
		this.localeSidKey = localeSidKey;
	}

	public void setTimeZoneSidKey(String timeZoneSidKey) {
		this.timeZoneSidKey = timeZoneSidKey;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}
}
