/*
 * Serializable carrier for an authorization request. It holds a protocol version, participant,
 * user name and password, node, authorization type, auth code and user id, each with a plain
 * getter and setter.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.ParticipantId;

import java.io.Serializable;

public class AuthorizationRequest implements Serializable {
	/**
	 * Streams written with a different value fail to deserialize, so this must change only
	 * together with an incompatible field change.
	 */
	static final long serialVersionUID = 6141055215168123467L;

	private int protocolVersion;
	private ParticipantId participant;
	private String userName;
	private String password;
	private long nodeId;
	private int authorizationType;

	private long authCode;
	private long userId;

	/**
	 * Numeric fields stay zero and references stay null until the setters run.
	 */
	public AuthorizationRequest() {
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public ParticipantId getParticipant() {
		return participant;
	}

	public String getUserName() {
		return userName;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getAuthCode() {
		return authCode;
	}

	public void setAuthCode(long authCode) {
		this.authCode = authCode;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setParticipant(ParticipantId participant) {
		this.participant = participant;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the authorizationType.
	 * 
	 * @return int
	 */
	public int getAuthorizationType() {
		return authorizationType;
	}

	/**
	 * Sets the authorizationType.
	 * 
	 * @param authorizationType
	 *            The authorizationType to set
	 */
	public void setAuthorizationType(int authorizationType) {
		this.authorizationType = authorizationType;
	}

	public String toString() {
		// The password is shown as "***" when set and "NULL" otherwise, so logging the request
		// never prints it; authorizationType is left out.
		return "version=" + protocolVersion + ",authCode=" + authCode
				+ ",nodeId=" + nodeId + ",participant=" + participant + ","
				+ "user[" + userId + "," + userName + ","
				+ (password == null ? "NULL" : "***") + "]";
	}
}
