/*
 * Starts the communication layer for a unit test, registers one local participant, then looks up
 * the routing agent of five fixed participant names from five concurrent threads. A latch sized to
 * the name list is shared by the test method and every sender thread. Each thread counts down once
 * after its lookup, and the test waits on the latch. Lookup results and failures are only printed,
 * so the test passes whether or not a lookup succeeds.
 */
package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class TestSystemSynchronizingAgent extends TestCase {

	private List participants = new ArrayList();
	private CountDownLatch latch;

	/**
	 * Setup lives in the constructor rather than setUp; JUnit 3 builds one instance per test
	 * method, so this runs once for the single test.
	 */
	public TestSystemSynchronizingAgent() throws Exception {
		CommunicationInitializer.startForUnitTest(null, 30000);
		String rid = InternalCommunicationFactory.getSingleton()
				.getRoutingAgentSingleton().getRoutingAgentId().getName();
		// Drops the first three characters of the routing agent name, so a name "abc123" gives
		// "P-123"; a name shorter than three characters throws here.
		String userName = "P-" + rid.substring(3);

		LocalParticipant user = CommunicationFactory.getSingleton()
				.createLocalParticipant(userName, new Authentication());

		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
				.registerParticipant(user);

		participants.add("testuser1");
		participants.add("best");
		participants.add("gold");
		participants.add("good");
		participants.add("testuser2");
		// Created after the five adds, so the count is 5 and each sender thread releases one.
		latch = new CountDownLatch(participants.size());
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void sendSystemMessage(String userName) {
		try {
			ParticipantManager participantManager = CommunicationFactory
					.getSingleton().getParticipantManagerSingleton();
			// Any exception from the lookup is caught below and printed, so the caller always
			// returns normally.
			RoutingAgentId rid = participantManager
					.getRoutingAgentId(new ParticipantId(userName));
			System.out.println(userName + "'s RoutingAgent id: " + rid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void testSystemMessage() throws Exception {
		String userName = null;
		for (Iterator it = participants.iterator(); it.hasNext();) {
			userName = (String) it.next();
			new Thread(new SystemMessageSender(userName)).start();
		}

		try {
			// Returns after all five countdowns or after 40 seconds, whichever comes first; the
			// result is ignored, so a timeout does not fail the test.
			latch.await(40, TimeUnit.SECONDS);
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class SystemMessageSender implements Runnable {

		private String userName;

		public SystemMessageSender(String userName) {
			this.userName = userName;
		}

		public void run() {
			System.out.println("Anothor thread is started");
			sendSystemMessage(userName);
			// Reached after every lookup, even a failed one, because sendSystemMessage catches
			// Exception.
			latch.countDown();

		}

	}

}
