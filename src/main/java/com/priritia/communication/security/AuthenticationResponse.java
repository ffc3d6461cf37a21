package com.priritia.communication.security;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The server's answer to a log-in (user or node): whether it succeeded, the item id of the user or
 * node, and its key pair.
 */
public class AuthenticationResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean loginSuccessed;

	private Long itemId;

	private PublicKey publicKey;

	private PrivateKey privateKey;

	public AuthenticationResponse() {
	}

	public AuthenticationResponse(boolean loginSuccessed, Long itemId, PublicKey publicKey,
			PrivateKey privateKey) {
		this.loginSuccessed = loginSuccessed;
		this.itemId = itemId;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public boolean isLoginSuccessed() {
		return loginSuccessed;
	}

	public void setLoginSuccessed(boolean loginSuccessed) {
		this.loginSuccessed = loginSuccessed;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
