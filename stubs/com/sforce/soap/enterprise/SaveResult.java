/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise;

public class SaveResult {
	private final ID id;
	private final Error[] errors;

	public SaveResult(ID id, Error[] errors) {
		this.id = id;
		this.errors = errors;
	}

	public boolean isSuccess() {
		return errors == null || errors.length == 0;
	}

	public ID getId() {
		return id;
	}

	public Error getErrors(int i) {
		return errors[i];
	}
}
