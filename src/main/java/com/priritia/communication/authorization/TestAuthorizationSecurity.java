/*
 * Runs JUnit 3 tests against authorization agents, and each test passes or fails on whether a call
 * throws. Login tests call init with either a user name and password or a node id and auth code.
 * Update tests log in as userName and clone the agent. They then walk the clone's root
 * ClientUserItem to the first node's first device item and stage a create, update or delete on a
 * grant or device item. Finally they call commitTransaction on the clone. Most tests that expect a
 * refusal first cache other credentials on the clone, and all of them pass only when the commit
 * lands in its catch block.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * test case for security. 
 */
public class TestAuthorizationSecurity extends TestCase {

	/**
	 * Credentials that init is expected to accept; every test that stages changes logs in with
	 * these before cloning the agent.
	 */
	private final String userName = "TESTUSER";
	
	private final String password = "11111111";
	
	/**
	 * Credentials cached on the cloned agent in the not-owner tests, so that the commit is
	 * expected to be refused.
	 */
	private final String secondUserName = "OTHERUSER";
	
	private final String secondPassword = "11111111";
	
	/**
	 * Same name as userName, so the wrong-password cases differ from the right-password cases only
	 * in the password.
	 */
	private final String errorUserName = "TESTUSER";
	
	private final String errorPassword = "00000000";
	
	/**
	 * Node id paired with authCode for a node login that init is expected to accept.
	 */
	private final long nodeId = 1614L;
	
	private final long authCode = -8275461L;
	
	private final long wrongNodeId = 1614L;
	
	/**
	 * Paired with nodeId so that init fails in testGetAuthorizationWithWrongAuthCode.
	 */
	private final long wrongAuthCode = 11111111L;
	/**
	 * Id set on a freshly built ClientUserItem that receives each staged grant; it is not looked
	 * up in the loaded tree.
	 */
	private final long userItemIdGrantTo = 1001L;
	
	/**
	 * Written into both the grant and its device in testUpdateAuthorizationWithWrongDeviceItemID
	 * so that the commit is expected to fail.
	 */
	private final long errorDeviceItemId = 1089L;
	
	/**
	 * Agent kind 1 is used here only with user name and password requests, and kind 2 only with
	 * node id and auth code requests. JUnit 3 builds a new test instance for each test method, so
	 * every test starts with freshly created agents.
	 */
	private AuthorizationAgent userAuthAgent = AbstractAuthorizationAgent.createAuthorizationAgent(1);
	private AuthorizationAgent nodeAuthAgent = AbstractAuthorizationAgent.createAuthorizationAgent(2);
	
	
	/**
	 * Passes only when init rejects the credentials with PririTiaAuthorizationException; a normal
	 * return from init falls through to assertTrue(false).
	 */
	public void testGetAuthorizationWithWrongPassword() {
		
		try {
			userAuthAgent.init(getAuthorizationRequest(errorUserName, errorPassword));
			
		} catch (PririTiaAuthorizationException e) {
			System.out.println("[security-test]: The wrong password caused the authorization exception!!! ");
			assertTrue(true);
			return;
		} 
		System.out.println("[security-test]: there should be an exception caused by wrong password!");
		assertTrue(false);
	}
	
	/**
	 * Builds a user login request with only the user name and password set; node id and auth code
	 * are left unset.
	 */
	private AuthorizationRequest getAuthorizationRequest(String userName, String password) {
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(userName);
		request.setPassword(password);
		return request;
	}
	
	public void testRightPasswordAuthorization() {
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("[security-test]: there shouldn't have the exception, when the password is right. ");
			// assertTrue(false) throws AssertionFailedError, which ends the test at this point.
			assertTrue(false);
			return;
		}
		System.out.println("[security-test]: get authorization from server without exception!");
		assertTrue(true);
	}
	
	/**
	 * Catches Exception rather than only PririTiaAuthorizationException, so any failure thrown
	 * from init makes this test pass.
	 */
	public void testGetAuthorizationWithWrongAuthCode() {
		
		try {
			nodeAuthAgent.init(getAuthorizationRequest(nodeId,wrongAuthCode));
			
		} catch (Exception e) {
			System.out.println("[security-test]:  The wrong password caused the authorization exception!!! ");
			assertTrue(true);
			return;
		}
		System.out.println("[security-test]: there should be an exception caused by wrong authCode ! ");
		assertTrue(false);
	}
	
	/**
	 * Overload for node logins; the long arguments select this version over the String one.
	 */
	public AuthorizationRequest getAuthorizationRequest(long nodeId, long authCode) {
		AuthorizationRequest request = new AuthorizationRequest();
		request.setNodeId(nodeId);
		request.setAuthCode(authCode);
		return request;
	}
	
	/**
	 * Counterpart of the wrong-auth-code test: any exception from init fails this test.
	 */
	public void testRightAuthCode() {
		try {
			nodeAuthAgent.init(getAuthorizationRequest(nodeId, authCode));
		} catch (Exception e) {
			
			System.out.println("[security-test]: there shouldn't have the exception, when the authCode is right.  ");
			assertTrue(false);
			return;
		}
		System.out.println("[security-test]: get authorization from server without exception!");
		assertTrue(true);
	}
	
	// for user
	
	
	public void testUpdateAuthorizationWithRightPassword() {
		// Logs in as userName, clones the agent, stages a new grant on the first device of the
		// first node, and expects commitTransaction to succeed.
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		try {
			// All staged changes and the commit below go through this clone, not through
			// userAuthAgent.
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			// assertTrue(false) throws, so clonedAuthAgent is never used while still null after a
			// failed clone.
			assertTrue(false);
		}
		
		
		// The root data object is the logged-in user; its nodes hold device items, and each device
		// item holds grant items.
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		// The branch is entered whenever getNodes returns non-null. list.get(0) then needs at
		// least one node, and getDeviceItems().get(0) needs at least one device item. Otherwise an
		// IndexOutOfBoundsException ends the test.
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			// The grantee is a new object that carries only userItemIdGrantTo.
			ClientUserItem userItemForGrant = new ClientUserItem();
			userItemForGrant.setUserItemId(new Long(userItemIdGrantTo));
			
			ClientGrantItem grantItem = new ClientGrantItem();
			// The grant is given the cloned agent, which is the same agent whose commitTransaction
			// runs below.
			grantItem.setAuthorizationAgent(clonedAuthAgent);
			grantItem.addTransmitPermissionCodes(0);
			
			// Links are set in both directions: the grant points to the device by object and by
			// id, and the device adds the grant back. The grantee user is linked the same way
			// below.
			grantItem.setDeviceItem(deviceForGrant);
			grantItem.setDeviceItemId(deviceForGrant.getDeviceItemId());
			deviceForGrant.addGrantItem(grantItem);
			
			grantItem.setUserItem(userItemForGrant);	
			grantItem.setUserItemId(userItemForGrant.getUserItemId());
			userItemForGrant.addGrant(grantItem);
			
			grantItem.setAttributesXml("only test, garbage data.");
			grantItem.setStatus(new Integer(2));
			
			// create() is called only after every link and field on the grant is set, and before
			// the commit.
			grantItem.create();
	
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println("there shouldn't occour any exception! ");
				assertTrue(false);
				return;
			}
			
			System.out.println("update authorization sussesfully! ");
			assertTrue(true);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
		
	}
	
	/**
	 * Logs in correctly, then caches errorUserName and errorPassword on the clone and expects
	 * commitTransaction to throw PririTiaAuthorizationException. No data object is changed, so the
	 * cached credentials are the only difference from a plain commit.
	 */
	public void testUpdateAuthorizationWithWrongPassword() {
	
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		}
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.errorUserName);
		request.setPassword(this.errorPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
		
		
		
		try {

			// Reaching the catch is the pass case; a normal return from the commit falls through
			// to assertTrue(false).
			clonedAuthAgent.commitTransaction();
		}catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an exception, because the username " +
					"and password is wrong. ");
			assertTrue(true);
		
			return;
		}
		
		System.out.println(" Error! the wrong password should cause exception!");
		assertTrue(false);
	}
	
	
	/**
	 * Repeats the login, clone, grant creation and commit steps of
	 * testUpdateAuthorizationWithRightPassword and expects no exception.
	 */
	public void testUpdateAuthorization() {
		
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			ClientUserItem userItemForGrant = new ClientUserItem();
			userItemForGrant.setUserItemId(new Long(userItemIdGrantTo));
			
			ClientGrantItem grantItem = new ClientGrantItem();
			grantItem.setAuthorizationAgent(clonedAuthAgent);
			grantItem.addTransmitPermissionCodes(0);
			
			grantItem.setDeviceItem(deviceForGrant);
			grantItem.setDeviceItemId(deviceForGrant.getDeviceItemId());
			deviceForGrant.addGrantItem(grantItem);
			
			grantItem.setUserItem(userItemForGrant);	
			grantItem.setUserItemId(userItemForGrant.getUserItemId());
			userItemForGrant.addGrant(grantItem);
			
			grantItem.setAttributesXml("only test, garbage data.");
			grantItem.setStatus(new Integer(2));
			
			grantItem.create();
	
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println("there shouldn't occour any exception! ");
				assertTrue(false);
				return;
			}
			
			System.out.println("update authorization sussesfully! ");
			assertTrue(true);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
		
	}
	
	
	/**
	 * Stages a grant the same way as the successful update test but uses errorDeviceItemId, and
	 * expects commitTransaction to throw PririTiaAuthorizationException.
	 */
	public void testUpdateAuthorizationWithWrongDeviceItemID() {
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			ClientUserItem userItemForGrant = new ClientUserItem();
			userItemForGrant.setUserItemId(new Long(userItemIdGrantTo));
			
			ClientGrantItem grantItem = new ClientGrantItem();
			grantItem.setAuthorizationAgent(clonedAuthAgent);
			grantItem.addTransmitPermissionCodes(0);
			
			grantItem.setDeviceItem(deviceForGrant);
			// The grant's device id is errorDeviceItemId even though its device object is the real
			// first device of the first node.
			grantItem.setDeviceItemId(new Long(this.errorDeviceItemId));
			deviceForGrant.addGrantItem(grantItem);
			
			grantItem.setUserItem(userItemForGrant);	
			grantItem.setUserItemId(userItemForGrant.getUserItemId());
			userItemForGrant.addGrant(grantItem);
			
			grantItem.setAttributesXml("only test, garbage data.");
			grantItem.setStatus(new Integer(2));
			
			grantItem.create();
			
			// This is changed after create(), so at commit time the device and its grant both
			// carry errorDeviceItemId.
			deviceForGrant.setDeviceItemId(new Long(this.errorDeviceItemId));
	
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner or administrator! ");
				assertTrue(true);
				return;
			}
			
			System.out.println("There should be an exception, because the use is not owner or administrator. ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
	}
	
	/**
	 * After a correct login, caches secondUserName's credentials on the clone and stages the same
	 * new grant as the successful update test. It expects commitTransaction to throw
	 * PririTiaAuthorizationException.
	 */
	public void testAddGrantItemWithNotOwnerandNotAdministrator() {
		
		
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.secondUserName);
		request.setPassword(this.secondPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
	
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			ClientUserItem userItemForGrant = new ClientUserItem();
			userItemForGrant.setUserItemId(new Long(userItemIdGrantTo));
			
			ClientGrantItem grantItem = new ClientGrantItem();
			grantItem.setAuthorizationAgent(clonedAuthAgent);
			grantItem.addTransmitPermissionCodes(0);
			
			grantItem.setDeviceItem(deviceForGrant);
			grantItem.setDeviceItemId(deviceForGrant.getDeviceItemId());
			deviceForGrant.addGrantItem(grantItem);
			
			grantItem.setUserItem(userItemForGrant);	
			grantItem.setUserItemId(userItemForGrant.getUserItemId());
			userItemForGrant.addGrant(grantItem);
			
			grantItem.setAttributesXml("only test, garbage data.");
			grantItem.setStatus(new Integer(2));
			
			grantItem.create();
	
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner or administrator! ");
				assertTrue(true);
				return;
			}
			
			System.out.println("There should be an exception, because the use is not owner or administrator. ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
		
	}
	
	/**
	 * Reuses the first existing grant of the first device, replaces its transmit permission codes,
	 * and expects the commit under secondUserName's cached credentials to be refused.
	 */
	public void testUpdateGrantItemWithNotOwnerandNotAdministrator() {
		
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.secondUserName);
		request.setPassword(this.secondPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
	
	
		// update grant
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			// The device must already hold at least one grant item, or get(0) throws
			// IndexOutOfBoundsException.
			ClientGrantItem grantItemForUpdate = (ClientGrantItem) deviceForGrant.getGrantItems().get(0);
			// A raw List of Integer codes that is passed whole to setTransmitPermissionCodes.
			List permissions = new ArrayList();
			permissions.add(new Integer(8));
			permissions.add(new Integer(9));
			
			grantItemForUpdate.setTransmitPermissionCodes(permissions);
			// update() is called after the new codes are set and before the commit.
			grantItemForUpdate.update();
					
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner or administrator! ");
				assertTrue(true);
				return;
			}
			
			System.out.println("There should be an exception, because the use is not owner or administrator. ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
	}
	
	/**
	 * Marks the first grant of the first device for deletion and expects the commit under
	 * secondUserName's cached credentials to be refused.
	 */
	public void testDeleteGrantItemWithNotOwnerandNotAdministrator() {
		
	
			
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.secondUserName);
		request.setPassword(this.secondPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
	
	
		// delete grant
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			
			ClientGrantItem grantItemForUpdate = (ClientGrantItem) deviceForGrant.getGrantItems().get(0);
			
			
			// The deletion is expected to be refused at commit; the catch below is the pass case.
			grantItemForUpdate.delete();
					
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner or administrator! ");
				assertTrue(true);
				return;
			}
			
			System.out.println("There should be an exception, because the use is not owner or administrator. ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
	}
	
	
	/**
	 * Reuses an existing device object with a new id as the item to create, and expects the commit
	 * under secondUserName's cached credentials to be refused.
	 */
	public void testAddDeviceItemWithNotOwnerandNotAdministrator() {
		
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.secondUserName);
		request.setPassword(this.secondPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
	
	
		// add device item
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			// Stays null only when the list is empty; node.getDeviceItems() below then throws
			// NullPointerException.
			ClientNodeItem node = null; 
			
			// pick the first node whose flags are not 256
			for (int i = 0; i < list.size(); i++) {
				// When every node's flags equal 256, the loop ends with the last node selected.
				// getFlags() must be non-null for intValue() to succeed.
				node = (ClientNodeItem)list.get(i);
				
				if (node.getFlags().intValue() != 256) {
					
					break;
				}
			}
				
			// The first device item of the chosen node becomes the object passed to create().
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			// The new id from CommunicationUtility.nextNagtiveLong() is set before create(), so
			// the staged device carries it.
			deviceForGrant.setDeviceItemId(CommunicationUtility.nextNagtiveLong());
			System.out.println("deviceForGrant"+"  : " +" "+deviceForGrant.getNodeId());
			
			deviceForGrant.create();
					
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner!");
				assertTrue(true);
				return;
			}
			
			System.out.println(" There should be an exception, because the use is not owner.  ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
	}
	
	/**
	 * Marks the first device of the first node for deletion and expects the commit under
	 * secondUserName's cached credentials to be refused.
	 */
	public void testDeleteDeviceItemWithNotOwnerandNotAdministrator() {
		
	
		
		AuthorizationAgent clonedAuthAgent = null;
		try {
			userAuthAgent.init(getAuthorizationRequest(userName, password));
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("there should be an right password.");
			assertTrue(false);
			return;
		} 
		
		try {
			clonedAuthAgent = userAuthAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			
			System.out.println("clone authorization failed!");
			
			assertTrue(false);
		}
		
		
		
		
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(this.secondUserName);
		request.setPassword(this.secondPassword);
		
		
		((AbstractAuthorizationAgent)clonedAuthAgent).cacheUserInfomation(request);
	
	
		// delete device item
		ClientUserItem userItem = (ClientUserItem) clonedAuthAgent.getRootDataObject();
		List list = userItem.getNodes();
		
		if ( list != null && (list == null || list.size() >= 0)) {
			ClientNodeItem node =  (ClientNodeItem) list.get(0);
			ClientDeviceItem deviceForGrant = (ClientDeviceItem) node.getDeviceItems().get(0);
			
			// Only the device itself is deleted here; its grant items are not touched by this
			// test.
			deviceForGrant.delete();
					
			try {
				clonedAuthAgent.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println(" The user is not owner.");
				assertTrue(true);
				return;
			}
			
			System.out.println(" There should be an exception, because the use is not owner. ");
			assertTrue(false);
			
		} else {
			System.out.println("current user have no grants, please choose another username for test.");
			assertTrue(false);
			return;
		}
		
	}
	
	
	
}
