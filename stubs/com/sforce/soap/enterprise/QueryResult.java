/*
 * Stand-in for the CRM service's SOAP client (com.sforce.soap.enterprise), which no registry
 * serves. Sign-in services are not rebuilt: this one reaches no server, refuses every log-in,
 * finds no records and saves nothing, so the support pages fall back to their warning page.
 */
package com.sforce.soap.enterprise;

import com.sforce.soap.enterprise.sobject.SObject;

public class QueryResult {
	private final SObject[] records;

	public QueryResult(SObject[] records) {
		this.records = records;
	}

	public int getSize() {
		return records.length;
	}

	public SObject[] getRecords() {
		return records;
	}
}
