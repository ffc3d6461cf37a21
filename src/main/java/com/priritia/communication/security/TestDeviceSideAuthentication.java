package com.priritia.communication.security;

import com.priritia.communication.CommunicationFactory;

import junit.framework.TestCase;

/**
 * This is the test class for getting key pair from server with/without original
 * authentication code.
 * 
 */
public class TestDeviceSideAuthentication extends TestCase {

	/** nodeId for a test listener id */
	private final long nodeId = 1614;

	/** authCode for a test authCode */
	private final long authCode = -8275461;

	/** nodeId for a test wrong nodeId */
	private final long wrongNodeId = 1614;

	/** authCode for a test wrong authCode */
	private final long wrongAuthCode = 11111111;

	private SecurityAgent securityAgent;

	public TestDeviceSideAuthentication() {
		super();
		// JUnit 3 builds a new instance for each test method, so every test gets its own agent
		// from the factory.
		securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
	}

	/**
	 * This test should have an exception with the wrong authCode
	 */
	public void testWrongAuthCode() {
		// This test passes only if authenticate throws, and any exception type counts.
		try {
			securityAgent.authenticate(getAuthentication(nodeId, wrongAuthCode));
		} catch (Exception e) {
			System.out.println("[security-test]: The wrong authCode caused the getKeyFromServer exception!!! ");
			assertTrue(true);
			return;
		}
		System.out.println("[security-test]: there should be an exception caused by wrong authCode!");
		assertTrue(false);
	}

	/**
	 * Get an Authentication from input rights.
	 * @param nodeId needed nodeId
	 * @param authCode needed authCode
	 * @return an Authentication instance holding the given nodeId and authCode
	 */
	public Authentication getAuthentication(long nodeId, long authCode) {
		// Only nodeId and authCode are set, so userName and password stay null.
		Authentication auth = new Authentication();
		auth.setNodeId(nodeId);
		auth.setAuthCode(authCode);
		return auth;
	}

	/**
	 * This test shouldn't have an exception with the right authCode
	 */
	public void testRightAuthCode() {
		// Any exception from authenticate fails this test.
		try {
			securityAgent.authenticate(getAuthentication(nodeId, authCode));
		} catch (Exception e) {
			System.out.println("[security-test]: there shouldn't have the exception, when the authCode is right. ");
			assertTrue(false);
			return;
		}
		System.out.println("[security-test]: get Key pair from server without exception!");
		assertTrue(true);
	}
}
