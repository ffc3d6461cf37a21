/*
 * Logs in through the factory's shared user authorization agent and creates a group under the
 * logged-in user. It then looks up another user by name and, if anyone is found, adds the first
 * match as a group member before committing. The test makes no assertions, so it passes whenever
 * no step throws.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.client.GroupItem;
import com.priritia.communication.authorization.client.GroupItemUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;

import junit.framework.TestCase;

public class TestCreateNodeGroup extends TestCase
{
    protected void setUp() throws Exception
    {
    	
    }
   
	
    protected void teardown() throws Exception {
    
    }	
	
    public void testCreateNodeGroup() throws Exception {
    
    	String name = "QASTG47A";
    	String pwd = "11111111";
    	
    	
    	// get the authorization from server, build the authorization tree.
    	AuthorizationAgent userAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
                
    	AuthorizationRequest request = new AuthorizationRequest();
    	request.setUserName(name);
    	request.setPassword(pwd);	 	
    	
    	userAuthorizationAgent.init(request);
    	ClientUserItem userItem = (ClientUserItem)userAuthorizationAgent.getRootDataObject();
		GroupItem groupItem = GroupItemUtil.createGroup(userItem, "TEST528");
    	 
    	
		String usernameStr = "OTHERUSER";
		// First check: Do lookup on item
		System.out.println("Doing lookup on username: " + usernameStr);
		UserFinder userFinder = UserFinder.createUserNameUserFinder(usernameStr);
		
		System.out.println("Lookup done");
		// The list is empty when no user matches the name, and that case skips the group-member
		// step.
		List userItems = userFinder.getFoundClientDataObjects(null);
		int foundCount = userItems.size();
		if (foundCount == 0) {
			System.out.println("Found nobody");
		} else {
			System.out.println("Found " + foundCount + " person(s)");
			UserItem 	foundUserItem = (UserItem ) userItems.get(0);
			
			// The whole found list is added to the agent, and the first entry is also given the
			// agent before it joins the group.
			userAuthorizationAgent.addClientDataObject(userItems);
			
			((ClientUserItem)foundUserItem).setAuthorizationAgent(userAuthorizationAgent);

			groupItem.transactionAddGroupMember(foundUserItem);
			
		}
		// Runs in both branches, whether or not a member was added.
		userAuthorizationAgent.commitTransaction();
		
    }
	

}
