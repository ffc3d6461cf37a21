package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;
import java.sql.Blob;

/**
 * The log-in view of a user record: the UserItem row with its credentials and key blobs, as
 * SecurityNodeItem is for a node. Equality and hash depend only on userItemId.
 */
public class LoginItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long userItemId;
	private String userName;
	private String password;
	private String pswdhash;
	private String salt;
	private String tempPswdCode;
	private String email;
	private String firstName;
	private String lastName;
	private Integer status;
	private Long canId;
	private Long keyId;
	private Long connectionId;
	private Blob publicKey;
	private Blob privateKey;

	public LoginItem() {
	}

	public LoginItem(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public Long getUserItemId() {
		return userItemId;
	}
	public void setUserItemId(Long userItemId) {
		this.userItemId = userItemId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPswdhash() {
		return pswdhash;
	}
	public void setPswdhash(String pswdhash) {
		this.pswdhash = pswdhash;
	}
	public String getSalt() {
		return salt;
	}
	public void setSalt(String salt) {
		this.salt = salt;
	}
	public String getTempPswdCode() {
		return tempPswdCode;
	}
	public void setTempPswdCode(String tempPswdCode) {
		this.tempPswdCode = tempPswdCode;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Long getCanId() {
		return canId;
	}
	public void setCanId(Long canId) {
		this.canId = canId;
	}
	public Long getKeyId() {
		return keyId;
	}
	public void setKeyId(Long keyId) {
		this.keyId = keyId;
	}
	public Long getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(Long connectionId) {
		this.connectionId = connectionId;
	}
	public Blob getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(Blob publicKey) {
		this.publicKey = publicKey;
	}
	public Blob getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(Blob privateKey) {
		this.privateKey = privateKey;
	}

	public int hashCode() {
		return (userItemId == null) ? 0 : userItemId.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LoginItem other = (LoginItem) obj;
		return (userItemId == null) ? other.userItemId == null : userItemId.equals(other.userItemId);
	}
}
