/*
 * Each test works against two Routingagent rows, an observable and an observer, which setUp
 * creates and tearDown deletes through the shared DatabaseAgent singleton.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Routingagent;

import java.util.Date;

import junit.framework.TestCase;

/**
 * Test RoutingAgentDataListener.
 */
public class TestRoutingAgentDataListenerManager extends TestCase {

	Routingagent ra;

	Routingagent ra2;

	protected void setUp() throws Exception {
		super.setUp();
		ra = new Routingagent();
		ra.setRoutingagentId(OBSERVABLE);
		ra.setLastUpdate(new Date());

		ra2 = new Routingagent();
		ra2.setRoutingagentId(OBSERVER);
		ra2.setLastUpdate(new Date());

		dba.createRoutingagent(ra);
		dba.createRoutingagent(ra2);
	}

	protected void tearDown() throws Exception {
		// Clears any observable-to-observer pair a test registered in the process-wide listener
		// singleton, which would otherwise carry over into the next test; this is done before the
		// two rows are deleted.
		RoutingAgentDataListenerManager.getDataListenerSingleton().removePair(new RoutingAgentId(OBSERVABLE),
				new RoutingAgentId(OBSERVER));
		dba.deleteRoutingagent(ra);
		dba.deleteRoutingagent(ra2);
		super.tearDown();
	}

	static final String OBSERVER = "RA-observer";

	static final String OBSERVABLE = "RA-observable";

	static DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();

	public void testAddPair() {

	}

}
