package com.priritia.communication.server.authorization;

import java.io.Serializable;

/**
 * The notice of a change of authorization data (grants, devices, nodes) that the server sends, as
 * XML, to the participants it concerns.
 */
public class AuthorizationChange implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;

	private String description;

	public AuthorizationChange() {
	}

	public AuthorizationChange(int type, String description) {
		this.type = type;
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return "AuthorizationChange[type=" + type + ", " + description + "]";
	}
}
