/*
 * Times one database query and prints the result. It looks up grant permissions for a login name
 * read from the "JUnit" resource bundle inside a Hibernate transaction, then prints the number of
 * rows and the elapsed milliseconds. The session is closed in a finally block on both the success
 * and failure paths. Two private helpers, not called from main, walk a client user item's object
 * graph and print each object. One follows grants to devices, and the other follows nodes to
 * devices to grants.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.util.ResourceUtilities;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class AuthorizationQueryScalabilityTest 
{
	/**
	 * Resolved once when the class loads, from the AUTHORIZATIONQUERYSCALABILITYTEST_LOGINNAME
	 * key.
	 */
	private static final String loginName = ResourceUtilities
			.getResourceString("JUnit",
					"AUTHORIZATIONQUERYSCALABILITYTEST_LOGINNAME");

	public static void main(String[] args) throws Exception 
	{
		DatabaseAgentImpl dai = (DatabaseAgentImpl)DatabaseAgentImpl.getDatabaseAgentSingleton();

		Session session = DatabaseAgentImpl.getInstance().openSession();
		// Taken after the session opens, so the timing covers begin, query, commit and printing
		// the size, but not opening the session.
		long startTime = System.currentTimeMillis();
		Transaction tx = null;
		try 
		{
			tx = session.beginTransaction();
			List list = dai.findGrantPermissionsByUserName(loginName);
			tx.commit();
			System.out.println(list.size());
			long endTime = System.currentTimeMillis();
			System.out.println("the time costed by query action is : "
					+ (endTime - startTime));
		}
		catch (Exception e) 
		{
			// Failures are only printed, so no elapsed time is reported when the query throws.
			e.printStackTrace();
		} 
		finally 
		{
			session.close();
		}
	}

	private void verifyLeftTreeInUserCache(ClientUserItem clientUserItem) 
	{

		List grants = clientUserItem.getGrants();
		Iterator it = grants.iterator();
		while (it.hasNext()) 
		{
			ClientGrantItem grant = (ClientGrantItem) it.next();
			System.out.println(grant);
			ClientUserItem userItemInGrant = (ClientUserItem) grant
					.getUserItem();

			ClientDeviceItem device = (ClientDeviceItem) grant.getDeviceItem();
			System.out.println(device);
			
			// For each of the user's grants, every grant on that grant's device is printed too, so
			// the user's own grant appears again from the device side.
			List grantsInDeviceItem = device.getGrantItems();
			Iterator grants_inDevice =grantsInDeviceItem.iterator();
			while(grants_inDevice.hasNext())
			{
				ClientGrantItem grant_inDevide = (ClientGrantItem)grants_inDevice.next();
				ClientUserItem userItem_inDevice = (ClientUserItem)grant_inDevide.getUserItem();
			
				System.out.println("___________________________________________________");
				System.out.println("---------------------------------------------------");
				System.out.println(grant_inDevide);
				System.out.println("___________________________________________________");
				System.out.println("---------------------------------------------------");
			}			
		}
	}
	
	private void verifyRightTreeInUserCache(ClientUserItem clientUserItem)
	{
		List nodes = clientUserItem.getNodes();
		Iterator it = nodes.iterator();
		while(it.hasNext())
		{
			ClientNodeItem node = (ClientNodeItem)it.next();
			ClientUserItem owner = (ClientUserItem)node.getOwner();

			System.out.println(node);
			// Three levels deep: each node's devices, then each device's grants.
			List devices = node.getDeviceItems();
			Iterator it_device = devices.iterator();
			while(it_device.hasNext())
			{
				ClientDeviceItem device = (ClientDeviceItem)it_device.next();
				ClientNodeItem nodeInDevice = (ClientNodeItem)device.getNode();
				System.out.println(device);
				List grants = device.getGrantItems();
				Iterator it_grant = grants.iterator();
				while(it_grant.hasNext())
				{
					ClientGrantItem grant = (ClientGrantItem)it_grant.next();
					ClientDeviceItem deviceInGrant = (ClientDeviceItem)grant.getDeviceItem();
					ClientUserItem userItem = (ClientUserItem)grant.getUserItem();
					System.out.println(grant);
				}
			}
		}
	}
}
