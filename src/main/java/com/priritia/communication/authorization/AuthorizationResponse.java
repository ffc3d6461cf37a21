/*
 * Serializable reply holding a protocol version, a response code and a list of mapped objects, set
 * and read through plain accessors.
 */
package com.priritia.communication.authorization;

import java.io.Serializable;
import java.util.List;

public class AuthorizationResponse implements Serializable {
	static final long serialVersionUID = 6141055215168123567L;

	private int protocolVersion;
	private int responseCode;
	private List mappedObjects;

	public AuthorizationResponse() {
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this response.
	 */
	public List getMappedObjects() {
		return mappedObjects;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setMappedObjects(List mappedObjects) {
		this.mappedObjects = mappedObjects;
	}

}
