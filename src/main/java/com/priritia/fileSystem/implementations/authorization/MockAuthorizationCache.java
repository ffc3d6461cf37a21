/*
 * Acts as an Authorizer whose answer depends only on one settable permission value, ignoring the
 * user and device IDs; getSingleton returns one shared instance, and setIsReadOnly changes the
 * outcome of later checks.
 */
package com.priritia.fileSystem.implementations.authorization;

import com.priritia.communication.authorization.Authorizer;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class MockAuthorizationCache implements Authorizer {
	private static transient Logger log = LoggerFactory
			.getLogger(MockAuthorizationCache.class);
	
	public static final int NO_PERMISSION = 0;
	
	/**
	 * Starts at NO_PERMISSION, so every check fails until setIsReadOnly stores another value.
	 */
	private int permission = NO_PERMISSION;

	private static final MockAuthorizationCache singleton = new MockAuthorizationCache();

	public static MockAuthorizationCache getSingleton() {
		return singleton;
	}
	
	public boolean isAuthorized(long userItemID, long deviceID,
			int permissionCode) {
		log.info("is authorized (userItemID: " + userItemID
				+ ", deviceID: " + deviceID + ", permissionCode: "
				+ permissionCode + ")");

		// Requests for 10 pass with any permission; others need permission 11.
		if (permission == NO_PERMISSION) {
			return false;
		} else if (permissionCode == 10) {
			return true;
		} else {
			return permission == 11;
		}
	}
	/**
	 * Stores any int; for example, 10 lets code-10 checks pass but fails code 11, while 11 passes
	 * both.
	 */
	public void setIsReadOnly(int permission) {
		log.info("Set isReadOnly to " + permission);
		this.permission = permission;
	}

}
