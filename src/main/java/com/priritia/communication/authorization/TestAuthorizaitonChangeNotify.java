/*
 * Interactive console driver for the node authorization agent. It reads credentials once, starts
 * communication in unit-test mode and registers a local participant. Then, for each user id typed,
 * it adds a device to the node and grants that user access to it. Each change is committed in its
 * own transaction with an email element attached, and the loop ends when x is entered.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TestAuthorizaitonChangeNotify {

	public static void main(String[] args) throws Exception
	{
		CommunicationInitializer.startForUnitTest(null,10000L);
		System.out.println("== Enter user name for login: (x for exit) ");
        String userName = readInput();

        System.out.println("== Enter password: (x for exit) ");
        String password = readInput();

        
        Authentication auth = new Authentication();
        auth.setUserName(userName);
        auth.setPassword(password);

        // The participant is registered before the agent is fetched and used.
        LocalParticipant localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(userName, null);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(localParticipant);
		AuthorizationAgent authorizationAgent = CommunicationFactory
				.getSingleton().getNodeAuthorizationAgentSingleton();

        while( true )
        {
	
			System.out.println("== shared device to : (please type userItemId, x for exit)");
			String sharedTo = readInput();
			// Only the exact input x ends the loop.
			if( sharedTo.equals("x") )
				break;
	        
			ClientUserItem clientUserItemForEmail = new ClientUserItem();
			clientUserItemForEmail.setUserName("testuser");
			clientUserItemForEmail.setEmail("tester@mail.example");
	
	
			EmailElement email = new EmailElement();
			email.setSender(clientUserItemForEmail);
			email.setDestinations(new String[]{ "tester@mail.example" });
			email.setBodyHtml("ABCE");
			email.setBodyText("cedsfd");
			
			AuthorizationRequest request = new AuthorizationRequest();
			
			request.setUserName(userName);
			request.setPassword(password);
			request.setNodeId(new Long("1614"));
			request.setAuthCode(-8275461L);
			
			// init runs again on every pass with a fixed node id and auth code, which reloads the
			// cached tree.
			authorizationAgent.init(request);
			
			// If init cached nothing, this returns null and the next line throws.
			ClientNodeItem nodeItem = (ClientNodeItem)authorizationAgent.getRootDataObject();
			System.out.println("owner is : " + nodeItem.getOwner().getUserName());
			ClientDeviceItem deviceItem = new ClientDeviceItem();
			deviceItem.setAuthorizationAgent(authorizationAgent);
			deviceItem.setNodeId(nodeItem.getNodeId());
			deviceItem.setNode(nodeItem);
			deviceItem.setName("F://");
			deviceItem.setDescription("add F Driver");
			// The device is created and then committed with the email element; the same email
			// object is reused later with a new subject and body.
			deviceItem.create();
			email.setSubject("pay attention! ");
			email.setBodyText("notice that we new a device.");
			authorizationAgent.addEmailElement(email);
			authorizationAgent.commitTransaction();
			
			// After the commit, the cached instance is fetched again so that the device list
			// reflects the server state.
			nodeItem = (ClientNodeItem) authorizationAgent.getLocalReference(nodeItem);
			// Index 0 is the first device in the cached list, which is not necessarily the device
			// just created.
			deviceItem = (ClientDeviceItem) nodeItem.getDeviceItems().get(0);
			ClientGrantItem grantItem = new ClientGrantItem();
			grantItem.setAuthorizationAgent(authorizationAgent);
			System.out.println("deviceItem Id : " + deviceItem.getDeviceItemId());
			System.out.println("node Id : " +deviceItem.getNodeId());
			grantItem.setDeviceItem(deviceItem);
			grantItem.setDeviceItemId(deviceItem.getDeviceItemId());
			// Input that is not a number makes the Long constructor throw NumberFormatException
			// and ends the program.
			grantItem.setUserItemId(new Long(sharedTo));
			List permissionCodes = new ArrayList();
			permissionCodes.add(new Integer(3));
			permissionCodes.add(new Integer(4));
			grantItem.setTransmitPermissionCodes(permissionCodes);
			grantItem.create();
			email.setSubject("pay attention! ");
			email.setBodyText("notice that we new a grant.");
			authorizationAgent.addEmailElement(email);
			authorizationAgent.commitTransaction();
			
        }
	}
	private static String readInput()
	{
	        // A new reader wraps System.in on each call.
	        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	        String userName= null;
	        try
	        {
	            userName= br.readLine();
	        }
	        catch(IOException ioe)
	        {
	            System.out.println("IO error trying to read your name!");
	            // Exits with status 1 when the console cannot be read.
	            System.exit(1);
	        }
	        // Returns null at end of input; a null user id then makes sharedTo.equals throw.
	        return userName;
	}

}
