package com.priritia.communication.security;

import java.io.Serializable;

/**
 * This is the abstract authentication object. Implementation classes in the
 * specific communication protocols may need to implement their own sub-classes
 * for their own authentication purpose.
 */

public class Authentication implements Serializable {
	/**
	 * Fixed so that serialized instances keep deserializing after changes that leave the class
	 * compatible.
	 */
	static final long serialVersionUID = 6141055215168385395L;
	
	private String userName;
	private String password;
	/**
	 * -1 marks an unset nodeId, as it does for authCode. userItemId defaults to 0.
	 */
	private long nodeId = -1;
	
	private long userItemId = 0;
	private long authCode = -1;
	private String participantName;
	
	/**
	 * empty constructor
	 */
	public Authentication() {
		
	}
	
	/**
	 * @param userName
	 * @param password
	 */
	public Authentication(String userName, String password) {
		// Leaves both nodeId and authCode at -1.
		this(userName, password, -1, -1);
	}
	
	/**
	 * @param nodeId
	 * @param authCode
	 */
	public Authentication(long nodeId, long authCode) {
		// userName and password stay null, so only the node credentials are set.
		this(null, null, nodeId, authCode);
	}
	
	/**
	 * @param userName
	 * @param password
	 * @param nodeId
	 */
	public Authentication(String userName, String password, long nodeId) {
		// This constructor leaves authCode at its default of -1.
		this.userName = userName;
		this.password = password;
		this.nodeId = nodeId;
	}
	
	/**
	 * @param userName
	 * @param password
	 * @param nodeId
	 * @param authCode
	 */
	public Authentication(String userName, String password, long nodeId, long authCode) {
		this.userName = userName;
		this.password = password;
		this.nodeId = nodeId;
		this.authCode = authCode;
	}

	/**
	 * @return the authCode
	 */
	public long getAuthCode() {
		return authCode;
	}

	/**
	 * @param authCode the authCode to set
	 */
	public void setAuthCode(long authCode) {
		this.authCode = authCode;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userItemId
	 */
	public long getUserItemId() {
		return userItemId;
	}

	/**
	 * @param userItemId the userItemId to set
	 */
	public void setUserItemId(long userItemId) {
		this.userItemId = userItemId;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}



	/**
	 * @return the nodeId
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * @param nodeId the nodeId to set
	 */
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the participantName
	 */
	public String getParticipantName() {
		return participantName;
	}

	/**
	 * @param participantName the participantName to set
	 */
	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	/**
	 * user name and node id, with the password masked
	 */
	public String toString() {
		return new StringBuffer().append(userName).append("/*****/").append(nodeId).toString();	
	}
}
