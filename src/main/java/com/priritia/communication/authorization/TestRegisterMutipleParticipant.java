/*
 * A standalone program rather than a JUnit test. It starts the communication layer for unit tests,
 * creates local participants A, B and C, and registers them together with the participant manager.
 * It then waits and unregisters the same list.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;

import java.util.ArrayList;
import java.util.List;

public class TestRegisterMutipleParticipant {
	
	public static void main(String[] args) throws Exception {
		CommunicationInitializer.startForUnitTest(null,10000l);
	    LocalParticipant localParticipantA=CommunicationFactory.getSingleton().
	                createLocalParticipant("A", null);
	    LocalParticipant localParticipantB=CommunicationFactory.getSingleton().
        			createLocalParticipant("B", null);
	    LocalParticipant localParticipantC=CommunicationFactory.getSingleton().
        			createLocalParticipant("C", null);	    	    
	    
	    // The capacity of 3 matches the three participants, and the same list object is passed to
	    // both the register and unregister calls.
	    List localParticipants=new ArrayList(3);
	    localParticipants.add(localParticipantA);
	    localParticipants.add(localParticipantB);
	    localParticipants.add(localParticipantC);
	    
	    
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(localParticipants);
        // Thread.sleep takes milliseconds, so the registrations stay active for ten seconds before
        // unRegisterParticipants runs.
        Thread.sleep(10000l);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().unRegisterParticipants(localParticipants);
        
	}

}
