/*
 * Runs three live user lookups through UserFinder: by email, by last and first name, and by user
 * name. It prints each returned ClientUserItem. Every lookup posts to the configured finder
 * service, so that service must be reachable. The test makes no assertions and passes unless a
 * call throws.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class TestUserFinder extends TestCase {
    public TestUserFinder() {
        super();
    }

    public void testGetFoundClientDataObjects() throws Exception {
		// A null agent is passed, so each returned item carries no authorization agent.
		UserFinder userFinder = UserFinder.createEmailUserFinder("tester@mail.example");
        List items = userFinder.getFoundClientDataObjects(null);
        Iterator it = items.iterator();
        while (it.hasNext()) {
        	ClientUserItem item = (ClientUserItem)it.next();
            System.out.println("---- By email :" + item.toString());
        }
        
        userFinder = UserFinder.createNameUserFinder("Sample", "Sample");
        items = userFinder.getFoundClientDataObjects(null);
        it = items.iterator();
        while (it.hasNext()) {
        	ClientUserItem item = (ClientUserItem)it.next();
            System.out.println("---- By name :" + item.toString());
        }
        
        userFinder = UserFinder.createUserNameUserFinder("TUSER");
        items = userFinder.getFoundClientDataObjects(null);
        it = items.iterator();
        while (it.hasNext()) {
        	ClientUserItem item = (ClientUserItem)it.next();
            System.out.println("---- By name :" + item.toString());
        }
    }
}
