/*
 * Command-line loop that asks for a user name and password. It creates a login with a random user
 * item id through the server security agent, then creates a node for that user with another random
 * id and prints both ids. Entering "x" or reaching end of input at the name prompt ends the loop.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.database.hibernate.SecurityNodeItem;
import com.priritia.communication.server.security.ServerSecurityAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * The class that can be run as a java application, creating a user, and create
 * a node for this user just by entering the user&password on command-line. the
 * userId/nodeId is randomized.
 * 
 * 
 */
public class CreatOneUserManually 
{
	public static void main(String[] args) throws Exception 
	{
		for (;;) 
		{
			System.out.println("input username: (x for exit) ");
			String username = readInput();
			// readInput returns null at end of input, which also ends the loop.
			if (username == null || username.equals("x"))
				break;
			System.out.println("input password: (x for exit) ");
			String password = readInput();
			LoginItem auth = new LoginItem(username, password);
			Long userItemId = getRandomId();
			auth.setUserItemId(userItemId);
			ServerSecurityAgent ssa = ServerSecurityAgent
					.getServerAuthenticationAgentSingleton();

			ssa.createUser(auth);

			// The node is created after the user and carries the new userItemId, which ties the
			// node to that user.
			Long nodeId = getRandomId();
			SecurityNodeItem nodeItem = new SecurityNodeItem(nodeId, username,
					userItemId);
			ssa.createNode(nodeItem);

			System.out.println("-------- " + username + "'s userItemId is "
					+ userItemId);
			System.out.println("-------- current nodeId is " + nodeId);
		}
	}

	private static Long getRandomId() {
		// A new Random per call; the id can be any long, negative ones included, and nothing
		// checks that it is unused.
		return new Long(new Random().nextLong());

	}

	private static String readInput() 
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String userName = null;
		try 
		{
			userName = br.readLine();
		} catch (IOException ioe) {
			System.out.println("IO error trying to read your name!");
			// An IO error ends the whole program with status 1 instead of returning to the loop.
			System.exit(1);
		}
		return userName;
	}
}
