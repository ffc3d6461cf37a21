/*
 * Exercises the presence manager against a started communication setup. isPresent must report
 * offline for an id with no registered participant, online after a local participant with the same
 * name registers, and offline after it unregisters. The listener tests add, read and remove a
 * listener for one id through the shared singleton, so testGetListeners and testRemoveListeners
 * rely on the single listener left by testAddListeners. When no list is found, they finish without
 * asserting.
 */
package com.priritia.communication.presence;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.exception.PririTiaAuthenticationException;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * TestPresenceManager is set up for server and client. The presence service is based on the server.
 *
 */
public class TestPresenceManager extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		// Starts the setup only when it is not yet initialized, so later tests reuse the same one.
		if (!CommunicationUtility.isInitialized()) {
			CommunicationInitializer.startForUnitTest(null, 60000L);
		}
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testIsPresence() {
		CommunicationUtility.initialize();
		PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
		ParticipantId participantId = new ParticipantId("IsPresenceTest");
		int online = manager.isPresent(participantId);
		// Passes only if the server answers offline for an id that no participant has registered;
		// an ISUNKNOWN answer fails it.
		Assert.assertEquals(online, PresenceManager.ISOFFLINE);
		
		LocalParticipant user;
		try {
			user = CommunicationFactory.getSingleton().createLocalParticipant("testName", new Authentication());
			CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
			// Builds the id from the same name as the local participant, so the query targets the
			// participant just registered.
			ParticipantId testParticipantId = CommunicationFactory.getSingleton().createParticipantId("testName");
			PresenceListener listener = new TestPresenceListener();
			manager.addPresenceListener(listener, testParticipantId);
			online = manager.isPresent(testParticipantId);
			Assert.assertEquals(online, PresenceManager.ISONLINE);
		} catch (PririTiaAuthenticationException e) {
			e.printStackTrace();
			Assert.fail();
		}
		
		try {
			user = CommunicationFactory.getSingleton().createLocalParticipant("testName", new Authentication());
			CommunicationFactory.getSingleton().getParticipantManagerSingleton().unRegisterParticipant(user);
			ParticipantId testParticipantId = CommunicationFactory.getSingleton().createParticipantId("testName");
			PresenceListener listener = new TestPresenceListener();
			// A new listener instance is added for the same id, so the map now holds two listeners
			// for it.
			manager.addPresenceListener(listener, testParticipantId);
			online = manager.isPresent(testParticipantId);
			Assert.assertEquals(online, PresenceManager.ISOFFLINE);
		} catch (PririTiaAuthenticationException e) {
			e.printStackTrace();
			Assert.fail();
		}
	}

	
	
	public void testAddListeners() {
		try {
			PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
			ParticipantId participantId = new ParticipantId("Test");
			PresenceListener listener = new TestPresenceListener();
			manager.addPresenceListener(listener, participantId);
			List listeners = manager.getPresenceListeners(participantId);
			// Checks the size only when a list exists, so the test passes without asserting if
			// nothing was stored.
			if (listeners != null)
				Assert.assertEquals(1, listeners.size());

		}
		catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail();
		}
	}

	public void testGetListeners() {
		try {
			PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();

			ParticipantId participantId = new ParticipantId("Test");

			// Looks up with a newly built id and relies on ParticipantId equality to find the
			// entry stored by testAddListeners.
			List listeners = manager.getPresenceListeners(participantId);
			if (listeners != null)
				Assert.assertEquals(1, listeners.size());

		}
		catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail();
		}
	}

	public void testRemoveListeners() {
		try {
			PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();

			ParticipantId participantId = new ParticipantId("Test");

			PresenceListener listener = new TestPresenceListener();

			List listeners = manager.getPresenceListeners(participantId);
			if (listeners != null) {
				Assert.assertEquals(1, listeners.size());
				// Uses the stored listener instance, because TestPresenceListener does not
				// override equals and the freshly created one would not match.
				listener = (PresenceListener) listeners.get(0);

				// Removing the only listener also makes the manager send an unregister request for
				// this id, provided a central server pipe state exists.
				manager.removePresenceListener(listener, participantId);
				listeners = manager.getPresenceListeners(participantId);
				Assert.assertEquals(0, listeners.size());
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail();
		}
	}

	/**
	 * Prints "online" or "offline" without a newline; the tests use it only as a listener instance
	 * to register.
	 */
	class TestPresenceListener implements PresenceListener {

		public void online(ParticipantId participantId) {
			System.out.print("online");	
		}



		public void offline(ParticipantId participantId) {
			System.out.print("offline");
			
		}

	}
}
