/*
 * Serializable request carrying a participant, credentials, node and authorization codes, a user
 * name and id, and a list of transaction elements. It is built with an empty element list and with
 * nodeId and authCode at -1 until a setter assigns them. The other numbers start at 0 and the
 * strings and participant at null.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.ParticipantId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionRequest implements Serializable {
    /**
     * Fixed serial id; sender and receiver must hold the same value for deserialization to
     * succeed.
     */
    static final long serialVersionUID =6141055215168123867L;

    private int protocolVersion;
    private ParticipantId participant;
    private String passwd;
    private long nodeId;
    private long authCode;
    private String userName;
    private long userId;
    private int authorizationType;
    private List txnElements;
    /**
     * Transient, so it is not serialized: a deserialized request always has null here, whatever
     * the sender set.
     */
    private transient String temppswdcode;
    
    public TransactionRequest() {
        super();
        txnElements = new ArrayList();
        nodeId = -1L;
        authCode = -1L;
    }

    public String getUserName() {
        return userName;
    }

	public String getTemppswdcode() {
		return temppswdcode;
	}

	public void setTemppswdcode(String temppswdcode) {
		this.temppswdcode = temppswdcode;
	}
	
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public ParticipantId getParticipant() {
        return participant;
    }

    public String getPasswd() {
        return passwd;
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

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Returns the live list, so elements added through it go out with the request.
     */
    public List getTxnElements() {
        return txnElements;
    }

    /**
     * Replaces the list reference; the request then shares the caller's list.
     */
    public void setTxnElements(List txnElements) {
        this.txnElements = txnElements;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public int getAuthorizationType() {
        return authorizationType;
    }

	public void setAuthorizationType(int authorizationType) {
		this.authorizationType = authorizationType;
	}
}
