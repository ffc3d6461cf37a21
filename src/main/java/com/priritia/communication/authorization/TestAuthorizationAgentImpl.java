/*
 * Integration test for the client authorization agents, run through JUnit 3: it drives full
 * create, update and delete cycles for users, nodes, devices and grants, then walks the cached
 * object graph. Every change follows one pattern: take a clone of the shared agent from
 * CommunicationFactory, attach the clone to an item, call create, update or delete on the item,
 * then commitTransaction on the clone. For creates, commit returns a map from the item's temporary
 * id to its stored id; the item gets that id and is then added to the shared agent's cache. The
 * user-agent scenarios build items top-down (user, node, device, grant) and delete them bottom-up,
 * all under one generated user name. Most failures are only printed, so later steps run on
 * whatever state is left.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import junit.framework.TestCase;

/**
 * Each public test method is found by JUnit 3 through its "test" prefix, and all of them share the
 * singleton agents held by CommunicationFactory, so login and cache state carry over from one
 * method to the next within a run.
 */
public class TestAuthorizationAgentImpl extends TestCase {

	/**
	 * Built once when the class loads, so every scenario in a run uses the same generated user
	 * name, and a new run gets a new name. Each scenario creates this user and deletes it at its
	 * end.
	 */
	private static final String userName = "ALEX-" + randomId();

	/**
	 * Used both as the new user's stored password and for the later logins as that user, so the
	 * two must stay equal.
	 */
	private static final String password = "11111111";

	/**
	 * The admin account is used in testGetAuthorization and as the fallback login in createUser,
	 * where it creates the test user when logging in as that user yields no root object.
	 */
	private static final String adminUserName = "SAM";

	private static final String adminPassword = "11111111";

	/**
	 * Identifies the node that the node agent logs in as; createDeviceItemInNodeAgent also uses it
	 * as the new device's node id.
	 */
	private static final long nodeId = 1746;

	/**
	 * Passed with nodeId to init the node agent; the test does not interpret the value.
	 */
	private static final long authCode = -1366404311;

	/**
	 * Seeds a fresh Random with the current millisecond time and takes one int, so the result
	 * follows the clock at class load. The int may be negative: for -42 the name becomes the
	 * prefix followed by "--42".
	 */
	public static String randomId() {
		Random random = new Random(System.currentTimeMillis());
		return String.valueOf(random.nextInt());
	}

	/**
	 * The four scenarios run in sequence. Each one creates its own copy of the test user and
	 * deletes it again at the end, so they do not depend on one another's items.
	 */
	public void testUserAuthorizationInterfaces() {
		operateUserInUserAuthorizationAgent();
		operateNodeInUserAuthorizationAgent();
		operateDeviceInUserAuthorizationAgent();
		operateGrantInUserAuthorizationAgent();
	}

	/**
	 * Unlike the user tests, this one logs the node agent in with a node id and auth code, and
	 * passes that one agent to both helpers. A failed init is only printed, so the helpers still
	 * run.
	 */
	public void testNodeAuthorizationInterfaces() {
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
				.getSingleton().getNodeAuthorizationAgentSingleton();
		AuthorizationRequest request = new AuthorizationRequest();
		request.setNodeId(nodeId);
		request.setAuthCode(authCode);
		try {
			// init decides what the agent's root data object and cache hold; every clone taken
			// later in this test starts from this login.
			nodeAuthorizationAgent.init(request);
		} catch (Exception ex) {
			System.out.println("init authorization failed");
		}
		operateDeviceInNodeAgent(nodeAuthorizationAgent);
		operateGrantInNodeAgent(nodeAuthorizationAgent);
	}

	/**
	 * Logs in as admin and prints how long init took, then checks the cached graph from the root
	 * user in two directions: through the user's grants and through the user's nodes. The printed
	 * marker lines only separate the two walks in the output.
	 */
	public void testGetAuthorization() {
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(adminUserName);
		request.setPassword(adminPassword);
		try {
			// The elapsed time is the difference of two millisecond timestamps, so it covers only
			// the init call.
			long start = new Date().getTime();
			userAuthorizationAgent.init(request);
			long end = new Date().getTime();
			System.out.println("==== user=SAM");		
			System.out.println("==== time for authorization="+(end-start));
		} catch (Exception ex) {
			System.out.println("init authorization agent failed");
		}
		// The user agent's root object is a user item, so the cast matches this agent; a failed
		// init above can leave it null, and the walks would then hit a null root.
		ClientUserItem clientUserItem = (ClientUserItem) userAuthorizationAgent
				.getRootDataObject();
		System.out
				.println(")))))))))))))))))))))))))))))))");
		verifyLeftTreeInUserCache(clientUserItem);
		System.out
		.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
		verifyRightTreeInUserCache(clientUserItem);
		System.out
		.println("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBB");

	}

	// User ---- >
	private void operateUserInUserAuthorizationAgent() {
		// createUser returns the shared agent's root user, and update and delete then both work on
		// that object.
		System.out.println("<<<<<|| Start User I-U-D ||>>>>>");
		ClientUserItem user = createUser();
		updateUser(user);
		deleteUser(user);
	}

	/**
	 * Logs in as the test user. If the agent then has no root object, it logs in as admin and
	 * creates the user through a clone, maps its temporary id to the stored id, and then logs in
	 * as the new user again. The blank or created item is added to the shared cache, and the
	 * shared agent's root is returned.
	 */
	private ClientUserItem createUser() {
		System.out
				.println("============================   start I user   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(userName);
		request.setPassword(password);
		System.out.println("------------------ User Name: " + userName);
		System.out.println("------------------ User pwd : " + password);
		try {
			userAuthorizationAgent.init(request);
		} catch (Exception ex) {
			System.out.println("init authorization agent failed");
		}
		// The cache is cleared before the root check, so the check does not depend on objects
		// cached by earlier scenarios.
		userAuthorizationAgent.clearCache();
		ClientUserItem newUser = new ClientUserItem();
		// A null root is treated as "the user does not exist yet", and the branch creates it with
		// admin rights.
		if (userAuthorizationAgent.getRootDataObject() == null) {
			request.setUserName("SAM");
			request.setPassword("11111111");
			try {
				long start = System.currentTimeMillis();
				userAuthorizationAgent.init(request);
				long end = System.currentTimeMillis();
				System.out.println("Time for authorization query: " + (end-start));
			} catch (Exception ex) {
				System.out.println("init authorization agent failed");
			}
			// The clone holds the admin login, so the create below is recorded and committed in
			// the clone's own transaction rather than in the shared agent.
			AuthorizationAgent cloneAgent_for_CreateUser = null;
			try {
				cloneAgent_for_CreateUser = userAuthorizationAgent.getClone();
			} catch (PririTiaAuthorizationException e) {
				System.out.println("Clone authorization agent failed! ");
			}
			// A fresh item carries a temporary id before it is stored. It must be read before
			// create and commit, because it is the key under which commit reports the real id.
			long userItemId = newUser.getUserItemId(); // this is a temporary
			// User ID.
			newUser.setUserName(userName);
			newUser.setPassword(password);
			newUser.setEmail("user.one@mail.example");
			newUser.setFirstName("Alex");
			newUser.setLastName("Sample");
			newUser.setAuthorizationAgent(cloneAgent_for_CreateUser);
			newUser.create();
			Map idMap = null;
			try {
				// commitTransaction returns a Map whose keys and values are Long ids, temporary to
				// stored; a failure is printed and leaves idMap null.
				idMap = cloneAgent_for_CreateUser.commitTransaction();
			} catch (PririTiaAuthorizationException e) {
				System.out.println("the user is already in database.");
				e.printStackTrace();
			}
			// The lookup key must be a Long so it matches the map's keys; afterwards newUser
			// carries the id the server assigned.
			newUser.setUserItemId((Long) idMap.get(new Long(userItemId)));
		}
		// Clearing the cache and logging in again as the test user makes the shared agent's root
		// the new user, so every later clone starts from that user.
		userAuthorizationAgent.clearCache();
		request.setUserName(userName);
		request.setPassword(password);
		try {
			userAuthorizationAgent.init(request);
		} catch (Exception ex) {
			System.out.println("init authorization agent failed");
		}

		try {
			// Puts newUser into the shared agent's cache; an exception here is ignored and the
			// method still returns the root.
			userAuthorizationAgent.addClientDataObject(newUser);
		} catch (PririTiaAuthorizationException e) {
		}

		// The returned object is the agent's root, not newUser. Later steps use it as owner, so
		// its id must be the stored one.
		return (ClientUserItem) userAuthorizationAgent
				.getRootDataObject();
	}

	/**
	 * Takes a clone of the shared agent, which is logged in as the test user, changes the email on
	 * the clone's own root, and commits. The argument itself is not touched.
	 */
	private void updateUser(ClientUserItem user) {
		System.out
				.println("============================   start U user   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_updateUser = null;
		try {
			cloneAgent_for_updateUser = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		// A failed clone is only printed in the catch, so this assert is what stops the test
		// before a null clone is used.
		assertNotNull(cloneAgent_for_updateUser);
		ClientUserItem rootUserItem = (ClientUserItem) cloneAgent_for_updateUser
				.getRootDataObject();
		assertNotNull(rootUserItem);
		System.out.println(" Root Data Object : " + rootUserItem.toString());
		rootUserItem.setEmail("user.two@mail.example");
		// update only records the change in the item's agent (the clone); nothing is stored until
		// the commit below.
		rootUserItem.update();
		try {
			cloneAgent_for_updateUser.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike updateUser, this deletes the object passed in, after pointing it at a fresh clone, so
	 * the delete is recorded in that clone's transaction.
	 */
	private void deleteUser(ClientUserItem rootUserItem) {
		System.out
				.println("============================   start D user   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_deleteUser = null;
		try {
			cloneAgent_for_deleteUser = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteUser);
		rootUserItem.setAuthorizationAgent(cloneAgent_for_deleteUser);
		rootUserItem.delete();
		try {
			cloneAgent_for_deleteUser.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	// <--------- end of User

	// Node ---- >
	private void operateNodeInUserAuthorizationAgent() {
		// Deletes run in reverse order of creation: the node goes before the user it names as
		// owner.
		ClientUserItem user = createUser();
		ClientNodeItem node = createNode(user);
		updateNode(node);
		deleteNode(node);
		deleteUser(user);
	}

	/**
	 * Creates a node owned by the given user through a clone, replaces the node's temporary id
	 * with the stored one, and adds the node to the shared user agent's cache so later steps can
	 * find it there.
	 */
	private ClientNodeItem createNode(ClientUserItem rootUserItem) {
		System.out
				.println("============================   start I node   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_creatNode = null;
		try {
			cloneAgent_for_creatNode = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_creatNode);
		ClientNodeItem clientNodeItem = new ClientNodeItem();
		// The id of an unsaved node is the temporary key that commit uses in its id map, so it is
		// read before create.
		long negativeClientNodeItemId = clientNodeItem.getNodeId();
		clientNodeItem.setNodeName("Alex's node");
		// Both the owner id and the owner object are set, so the node holds its owner by id and by
		// reference.
		clientNodeItem.setOwnerId(rootUserItem.getUserItemId());
		clientNodeItem.setOwner(rootUserItem);
		clientNodeItem.setAuthorizationAgent(cloneAgent_for_creatNode);
		clientNodeItem.create();
		Map idMap = null;
		try {
			idMap = cloneAgent_for_creatNode.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			System.out
					.println("exception occured, it because there is already a node here.");
		}
		// If the commit threw, idMap is still null when this line runs.
		clientNodeItem.setNodeId((Long) idMap
				.get(new Long(negativeClientNodeItemId)));
		try {
			// Adds the stored node to the shared agent, not to the clone, because the clone is
			// dropped after this method.
			userAuthorizationAgent.addClientDataObject(clientNodeItem);
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
		return clientNodeItem;
	}

	/**
	 * Points the node at a fresh clone before changing its name, so update records the change in
	 * that clone's transaction and commit sends it.
	 */
	private void updateNode(ClientNodeItem node) {
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_updateNode = null;
		try {
			cloneAgent_for_updateNode = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_updateNode);
		node.setAuthorizationAgent(cloneAgent_for_updateNode);
		node.setNodeName("Alex change its Name");
		node.update();
		try {
			cloneAgent_for_updateNode.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as deleteUser: attach a fresh clone, record the delete, and commit it.
	 */
	private void deleteNode(ClientNodeItem node) {
		System.out
				.println("============================   start D node   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_deleteNode = null;
		try {
			cloneAgent_for_deleteNode = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteNode);
		node.setAuthorizationAgent(cloneAgent_for_deleteNode);
		node.delete();
		try {
			cloneAgent_for_deleteNode.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	// <--------- end of Node

	// device stuff-----------
	private void operateDeviceInUserAuthorizationAgent() {
		// Builds the chain user, node, device, then removes it in reverse: device, node, user.
		ClientUserItem user = createUser();
		ClientNodeItem node = createNode(user);
		ClientDeviceItem device = createDevice(node);
		updateDevice(device);
		deleteDevice(device);
		deleteNode(node);
		deleteUser(user);
	}

	/**
	 * Creates a device on the given node through a clone. It returns null when the commit failed,
	 * since no stored id can be mapped; otherwise it returns the device with its stored id,
	 * already added to the shared cache.
	 */
	private ClientDeviceItem createDevice(ClientNodeItem nodeItem) {
		System.out
				.println("============================   start I Device   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_createDevice = null;
		try {
			cloneAgent_for_createDevice = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_createDevice);
		ClientDeviceItem deviceItem = new ClientDeviceItem();
		// The temporary id of the unsaved device is kept as the key for the id map returned by
		// commit.
		long negativeDeviceItemId = deviceItem.getDeviceItemId();
		deviceItem.setNodeId(nodeItem.getNodeId());
		deviceItem.setNode(nodeItem);
		deviceItem.setName("Alex's F disk");
		deviceItem.setDescription("Alex's F disk");
		deviceItem.setAuthorizationAgent(cloneAgent_for_createDevice);
		deviceItem.create();
		Map idMap = null;
		try {
			idMap = cloneAgent_for_createDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e2) {
			e2.printStackTrace();
		}
		// A null map means the commit threw. In that case the device is neither given an id nor
		// cached.
		if (idMap != null) {
			deviceItem.setDeviceItemId((Long) idMap
					.get(new Long(negativeDeviceItemId)));
			try {
				userAuthorizationAgent.addClientDataObject(deviceItem);
			} catch (PririTiaAuthorizationException e1) {
				e1.printStackTrace();
			}
			return deviceItem;
		} else {
			return null;
		}
	}

	/**
	 * Changes only the description, through a fresh clone attached to the device, and commits it.
	 */
	private void updateDevice(ClientDeviceItem device) {
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_updateDevice = null;
		try {
			cloneAgent_for_updateDevice = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_updateDevice);
		device.setAuthorizationAgent(cloneAgent_for_updateDevice);
		device.setDescription("Alex change to E disk");
		device.update();
		try {
			cloneAgent_for_updateDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the delete on a fresh clone and commits it; failures are printed only.
	 */
	private void deleteDevice(ClientDeviceItem device) {
		System.out
		.println("============================   start D Device   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
		.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_deleteDevice = null;
		try {
			cloneAgent_for_deleteDevice = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteDevice);
		device.setAuthorizationAgent(cloneAgent_for_deleteDevice);
		device.delete();
		try {
			cloneAgent_for_deleteDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	//----------------------grants staff-----------

	private void operateGrantInUserAuthorizationAgent() {
		// After the device exists, the shared agent is cleared and logged in again as the test
		// user, so its state is rebuilt before createGrant clones it and reads the user from the
		// clone's root.
		ClientUserItem user = createUser();
		ClientNodeItem node = createNode(user);
		// Prints the node's stored id and owner id as a trace of what createNode returned.
		System.out.println("node  : ------------------"+node.getNodeId());
		System.out.println("node  : ------------------"+node.getOwnerId());
		ClientDeviceItem device = createDevice(node);
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		userAuthorizationAgent.clearCache();
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(userName);
		request.setPassword(password);
		try {
			userAuthorizationAgent.init(request);
		} catch (PririTiaAuthorizationException e) {
			System.out.println("failed to initial authorization agent.");
		}
		ClientGrantItem grant = createGrant(device);
		try {
			// Waits five seconds between creating and updating the grant; an interrupt just ends
			// the wait early.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
		}
		updateGrant(grant);
		deleteGrant(grant);
		deleteDevice(device);
		deleteNode(node);
		deleteUser(user);
	}

	/**
	 * Creates a grant that links the device to the clone's root user, with permission codes 0 and
	 * 1. Unlike the other create helpers, it asserts that commit returned a map, so a failed
	 * commit fails the test here.
	 */
	private ClientGrantItem createGrant(ClientDeviceItem deviceItem) {
		System.out
				.println("============================   start I grant   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_createGrant = null;
		try {
			cloneAgent_for_createGrant = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_createGrant);
		ClientUserItem userItem = (ClientUserItem) cloneAgent_for_createGrant
				.getRootDataObject();
		System.out.println("User sdfasdfasdfasdfasfd  " + userItem.getUserName());
		ClientGrantItem grantItem = new ClientGrantItem();
		long negativeGrantItemId = grantItem.getGrantItemId();
		grantItem.setDeviceItemId(deviceItem.getDeviceItemId());
		grantItem.setDeviceItem(deviceItem);
		// The grant's user comes from the clone's root object, which is the user the shared agent
		// last logged in as.
		grantItem.setUserItemId(userItem.getUserItemId());
		grantItem.setUserItem(userItem);
		// The codes are passed as a raw list of Integer objects.
		List permissionCodes = new ArrayList();
		permissionCodes.add(new Integer(0));
		permissionCodes.add(new Integer(1));
		grantItem.setTransmitPermissionCodes(permissionCodes);
		grantItem.setAuthorizationAgent(cloneAgent_for_createGrant);
		grantItem.create();
		Map idMap = null;
		try {
			idMap = cloneAgent_for_createGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
		// The map must exist before the temporary id can be swapped for the stored one below.
		assertNotNull(idMap);
		grantItem.setGrantItemId((Long) idMap.get(new Long(
				negativeGrantItemId)));
		try {
			// Adds the committed grant to the shared agent's cache, which later getLocalReference
			// calls on clones of that agent look up.
			userAuthorizationAgent.addClientDataObject(grantItem);
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
		return grantItem;
	}

	/**
	 * Changes the grant's permission codes to 2 and 3 through a clone, working on the clone's own
	 * copy of the grant.
	 */
	private void updateGrant(ClientGrantItem grant) {
		System.out
				.println("============================   start U grant   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
				.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_updateGrant = null;
		try {
			cloneAgent_for_updateGrant = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_updateGrant);
		List permissionCodes = new ArrayList();
		permissionCodes.add(new Integer(2));
		permissionCodes
				.add(new Integer(3));

		// getLocalReference swaps the caller's grant for the clone's copy, so the change is made
		// on an object held by the clone. The reassigned local no longer points at the caller's
		// object.
		grant = (ClientGrantItem) cloneAgent_for_updateGrant.getLocalReference(grant);
		grant.setAuthorizationAgent(cloneAgent_for_updateGrant);
		grant.setTransmitPermissionCodes(permissionCodes);
		grant.update();
		try {
			cloneAgent_for_updateGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the grant to the clone's copy and deletes it there, then commits the clone.
	 */
	private void deleteGrant(ClientGrantItem grant) {
		System.out
		.println("============================   start D grant   ==================================");
		AuthorizationAgent userAuthorizationAgent = CommunicationFactory
		.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationAgent cloneAgent_for_deleteGrant = null;
		try {
			cloneAgent_for_deleteGrant = userAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteGrant);
		grant = (ClientGrantItem) cloneAgent_for_deleteGrant
				.getLocalReference(grant);
		// The clone is attached only when the local copy has no agent; a copy that already has one
		// keeps it for the delete.
		if(grant.getAuthorizationAgent()==null)
			grant.setAuthorizationAgent(cloneAgent_for_deleteGrant);
		grant.delete();
		try {
			cloneAgent_for_deleteGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	//----------------------end of grants staff---------

	//----------------------node agent test-------------

	private void operateDeviceInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent) {
		// Runs create, update and delete of one device with the node agent given by the test.
		ClientDeviceItem clientDeviceItem = createDeviceItemInNodeAgent(nodeAuthorizationAgent);
		updateDeviceItemInNodeAgent(nodeAuthorizationAgent, clientDeviceItem);
		deleteDeviceItemInNodeAgent(nodeAuthorizationAgent, clientDeviceItem);
	}


	/**
	 * Creates a device under the fixed node id, using a clone of the node agent. It returns null
	 * when the commit failed, and otherwise returns the device with its stored id, added to the
	 * node agent's cache.
	 */
	private ClientDeviceItem createDeviceItemInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent) {
		AuthorizationAgent cloneAgent_for_createDevice = null;
		try {
			cloneAgent_for_createDevice = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_createDevice);
		
		ClientDeviceItem clientDeviceItem = new ClientDeviceItem();
		// The temporary id is read before create so the stored id can be found in the commit's
		// map.
		long negativeClientDeviceItem = clientDeviceItem.getDeviceItemId();
		clientDeviceItem.setAuthorizationAgent(cloneAgent_for_createDevice);
		String deviceName = "test_device_11111";
		clientDeviceItem.setName(deviceName);
		clientDeviceItem.setDescription("Node test device");
		// Only the node id is set here, with no node object, unlike the user-side createDevice.
		clientDeviceItem.setNodeId(new Long(nodeId));
		clientDeviceItem.create();
		Map idMap = null;
		try {
			idMap = cloneAgent_for_createDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("create device for node failed.");
		}
		if (idMap != null) {
			clientDeviceItem.setDeviceItemId((Long) idMap
					.get(new Long(negativeClientDeviceItem)));
			try {
				nodeAuthorizationAgent.addClientDataObject(clientDeviceItem);
			} catch (PririTiaAuthorizationException e) {
				e.printStackTrace();
			}
			return clientDeviceItem;
		} else {
			return null;
		}
	}


	/**
	 * Changes the device description through a fresh clone of the node agent and commits; a
	 * failure is printed only.
	 */
	private void updateDeviceItemInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent,
			ClientDeviceItem clientDeviceItem) {
		AuthorizationAgent cloneAgent_for_updateDevice = null;
		try {
			cloneAgent_for_updateDevice = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_updateDevice);
		clientDeviceItem.setAuthorizationAgent(cloneAgent_for_updateDevice);
		clientDeviceItem.setDescription("has changed!");
		clientDeviceItem.update();
		try {
			cloneAgent_for_updateDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("update device failed! ");
		}
	}


	/**
	 * Attaches a fresh clone, records the delete on the device, and commits it.
	 */
	private void deleteDeviceItemInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent,
			ClientDeviceItem clientDeviceItem) {
		AuthorizationAgent cloneAgent_for_deleteDevice = null;
		try {
			cloneAgent_for_deleteDevice = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteDevice);
		
		clientDeviceItem.setAuthorizationAgent(cloneAgent_for_deleteDevice);
		clientDeviceItem.delete();
		
		try {
			cloneAgent_for_deleteDevice.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("delete device failed ! ");
		}
	}

  /**
   * Creates a device and a grant for it, then clears and reloads the node agent before the update,
   * so the update's clone is taken from a reloaded agent. Afterwards it prints the root node and
   * deletes the grant before the device.
   */
  private void operateGrantInNodeAgent(AuthorizationAgent  nodeAuthorizationAgent){
  	      ClientDeviceItem clientDeviceItem = createDeviceItemInNodeAgent(nodeAuthorizationAgent);
  	      ClientGrantItem clientGrantItem = createGrantInNodeAgent(nodeAuthorizationAgent,clientDeviceItem);
  	      // Clearing the cache before reload means the agent is rebuilt from the reload alone; a
  	      // failed reload is only printed.
  	      nodeAuthorizationAgent.clearCache();
  	      try {
			nodeAuthorizationAgent.reload();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("reload failed! ");
		}
		    updateGrantInNodeAgent(nodeAuthorizationAgent,clientGrantItem);
		    //test getRootObjectInNodeAgent;
		    ClientNodeItem nodeItem = (ClientNodeItem)nodeAuthorizationAgent.getRootDataObject();
		    System.out.println(" out root data of node authorization agent : "+nodeItem);
		    deleteGrantInNodeAgent(nodeAuthorizationAgent,clientGrantItem);
		    deleteDeviceItemInNodeAgent(nodeAuthorizationAgent,clientDeviceItem);
  }

	/**
	 * Creates a grant from the device to the owner of the node agent's root node, with permission
	 * codes 0 and 1. It returns null when the commit failed, and otherwise returns the grant with
	 * its stored id, added to the node agent's cache.
	 */
	private ClientGrantItem createGrantInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent,
			ClientDeviceItem deviceItem) {
		AuthorizationAgent cloneAgent_for_createGrant = null;
		try {
			cloneAgent_for_createGrant = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_createGrant);
		// The root node is read from the shared node agent, not from the clone; its owner id and
		// owner object become the grant's user.
		ClientNodeItem node = (ClientNodeItem)nodeAuthorizationAgent.getRootDataObject();
		ClientGrantItem grantItem = new ClientGrantItem();
		long negativeGrantItemId = grantItem.getGrantItemId();
		grantItem.setDeviceItemId(deviceItem.getDeviceItemId());
		grantItem.setDeviceItem(deviceItem);
		grantItem.setUserItemId(node.getOwnerId());
		grantItem.setUserItem(node.getOwner());
		List permissionCodes = new ArrayList();
		permissionCodes.add(new Integer(0));
		permissionCodes.add(new Integer(1));
		grantItem.setTransmitPermissionCodes(permissionCodes);
		grantItem.setAuthorizationAgent(cloneAgent_for_createGrant);
		grantItem.create();
		Map idMap = null;
		try {
			// A failed commit is printed only and leaves idMap null, which makes the method return
			// null.
			idMap = cloneAgent_for_createGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e1) {
			System.out.println("create grant item failed! ");
		}
		if (idMap != null) {
			grantItem.setGrantItemId((Long) idMap
					.get(new Long(negativeGrantItemId)));
			try {
				nodeAuthorizationAgent.addClientDataObject(grantItem);
			} catch (PririTiaAuthorizationException e) {
				e.printStackTrace();
			}
			return grantItem;
		} else {
			return null;
		}
	}


	/**
	 * Resolves the grant to the clone's copy and sets its codes to 0 and 1 again. No agent is
	 * attached here, so update works with whatever agent the local copy already holds.
	 */
	private void updateGrantInNodeAgent(
			AuthorizationAgent  nodeAuthorizationAgent,
			ClientGrantItem grantItem) {
		AuthorizationAgent cloneAgent_for_updateGrant = null;
		try {
			cloneAgent_for_updateGrant = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_updateGrant);
		List permissionCodes = new ArrayList();
		permissionCodes.add(new Integer(0));
		permissionCodes.add(new Integer(1));
		grantItem = (ClientGrantItem) cloneAgent_for_updateGrant.getLocalReference(grantItem);
		grantItem.setTransmitPermissionCodes(permissionCodes);
		grantItem.update();
		try {
			cloneAgent_for_updateGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e) {
			System.out.println("update grant failed. ");
		}
	}

	/**
	 * Resolves the grant to the clone's copy, prints its user, and deletes it. As in the update,
	 * no agent is attached before the delete.
	 */
	private void deleteGrantInNodeAgent(
			AuthorizationAgent nodeAuthorizationAgent,
				ClientGrantItem grantItem) {
		AuthorizationAgent cloneAgent_for_deleteGrant = null;
		try {
			cloneAgent_for_deleteGrant = nodeAuthorizationAgent.getClone();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("Clone authorization agent failed! ");
		}
		assertNotNull(cloneAgent_for_deleteGrant);
		grantItem = (ClientGrantItem)cloneAgent_for_deleteGrant.getLocalReference(grantItem);
		System.out.println("----------------  "+grantItem.getUserItem());
		grantItem.delete();
		try {
			cloneAgent_for_deleteGrant.commitTransaction();
		} catch (PririTiaAuthorizationException e2) {
			System.out.println("update grant failed. ");
		}
	}


	
	/**
	 * Walks from the user through its grants to each grant's device, then back through that
	 * device's grants. It asserts that every grant links to a user with an id, and that every
	 * device is present, so links from both sides of the graph are checked.
	 */
	private void verifyLeftTreeInUserCache(ClientUserItem clientUserItem){
		List grants = clientUserItem.getGrants();
		System.out.println("grants.size()  " + grants.size());
		for (Iterator it = grants.iterator(); it.hasNext();) {
			ClientGrantItem grant = (ClientGrantItem) it.next();
			System.out.println(grant);
			ClientUserItem userItemInGrant = (ClientUserItem)grant.getUserItem();
			assertNotNull(userItemInGrant);
			assertNotNull(userItemInGrant.getUserItemId());
			ClientDeviceItem device = (ClientDeviceItem)grant.getDeviceItem();
			assertNotNull(device);
			System.out.println(device);
			// The device's own grant list is walked next, so grants held by the device are checked
			// as well as those reached from the user.
			List grantsInDeviceItem = device.getGrantItems();
			System.out.println("grantsInDeviceItem.size()  " + grantsInDeviceItem.size());
			assertNotNull(device);
			for(Iterator grants_inDevice=grantsInDeviceItem.iterator();grants_inDevice.hasNext();){
				ClientGrantItem grant_inDevide = (ClientGrantItem)grants_inDevice.next();
				ClientUserItem userItem_inDevice = (ClientUserItem)grant_inDevide.getUserItem();
				assertNotNull(userItem_inDevice);
				assertNotNull(userItem_inDevice.getUserItemId());
			System.out.println("___________________________________________________");
			System.out.println("---------------------------------------------------");
			System.out.println(grant_inDevide);
			System.out.println("___________________________________________________");
			System.out.println("---------------------------------------------------");
			}
		}
	}
	
	/**
	 * Walks user, nodes, devices, grants and checks each back-link on the way. A device must point
	 * to a node whose device list is not empty, and a grant must point to a device that has a node
	 * and at least one grant, plus a user with an id.
	 */
	private void verifyRightTreeInUserCache(ClientUserItem clientUserItem){
		List nodes = clientUserItem.getNodes();
		for(Iterator it = nodes.iterator();it.hasNext();){
			ClientNodeItem node = (ClientNodeItem)it.next();
			assertNotNull(node);
			ClientUserItem owner = (ClientUserItem)node.getOwner();
			assertNotNull(owner);
			System.out.println(node);
			List devices = node.getDeviceItems();
			for(Iterator it_device = devices.iterator();it_device.hasNext();){
				ClientDeviceItem device = (ClientDeviceItem)it_device.next();
				assertNotNull(device);
				ClientNodeItem nodeInDevice = (ClientNodeItem)device.getNode();
				assertNotNull(nodeInDevice);
				assertNotNull(nodeInDevice.getNodeId());
				assertNotNull(nodeInDevice.getDeviceItems());
				// For example, a device reached through a node with two devices passes when its
				// getNode returns that node, since the list has size 2; a back-link to a node with
				// an empty list fails.
				assertTrue(nodeInDevice.getDeviceItems().size()>0);
				System.out.println(device);
				List grants = device.getGrantItems();
				for(Iterator it_grant = grants.iterator();it_grant.hasNext();){
					ClientGrantItem grant = (ClientGrantItem)it_grant.next();
					assertNotNull(grant);
					ClientDeviceItem deviceInGrant = (ClientDeviceItem)grant.getDeviceItem();
					assertNotNull(deviceInGrant);
					assertNotNull(deviceInGrant.getNode());
					assertNotNull(deviceInGrant.getGrantItems());
					// This mirrors the node check one level down: the grant's device must list at
					// least one grant, since the grant was reached through a device's grant list.
					assertTrue(deviceInGrant.getGrantItems().size()>0);
					ClientUserItem userItem = (ClientUserItem)grant.getUserItem();
					assertNotNull(userItem);
					assertNotNull(userItem.getUserItemId());
					System.out.println(grant);
				}
			}
		}
	}
	

}
