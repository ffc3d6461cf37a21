/*
 * Registers a desktop node from URL parameters, turning a string of drive letters plus optional My
 * Documents and Desktop paths into parallel lists of folder names and paths stored with the node.
 * After a successful insert it gathers notification participants: one for each node id returned
 * for the new node's owned-node set, and one for each participant registered under the owner's
 * user prefix. The result is a NodeResponse serialized as XML in a text/plain body. Its respond
 * code is 1 with the node id on success, -1 for a rejected login, and -2 for a failed insert.
 */
package lorlelin.webTop.server.registration;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.server.authorization.NotificationParticipant;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.LocalFolderUtil;
import lorlelin.webTop.client.registration.NodeResponse;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserItemQueries;

public class Priritia4AddNode extends HttpServlet
{
	@Override
	public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req,resp);
	}
	
	private void respondError(int error, HttpServletResponse resp) throws IOException
	{
		ServletBinaryResponse sds = new ServletBinaryResponse(resp);
		DataOutputStream dos = sds.getDataOutputStream();
		dos.writeInt(error);
		sds.close();
	}
	
	private void writeResponse(NodeResponse response, HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		
		String responseStr = XStreamUtil.toXML(response);
		out.write(responseStr);
		out.flush();
	}
	
	
	public void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		String username = RequestParams.getParameterString("username", null, req);
		String password = RequestParams.getParameterString("password", null, req);
		String nodename = RequestParams.getParameterString("nodename", null, req);
		// drives defaults to "c", so a request without it still registers one C drive.
		String driveLetters = RequestParams.getParameterString("drives", "c", req);
		String myDocsDir = RequestParams.getParameterString("myDocsDir", null, req);
		String deskDir = RequestParams.getParameterString("deskDir", null, req);

		System.out.println("AddNode: myDocsDir=" + myDocsDir);
		System.out.println("AddNode: deskDir  =" + deskDir);

		// decode parameters
		username = StringFunctions.urlDecode(username);
		// username, password and nodename are decoded without a null check; the two optional
		// directories are decoded only when present.
		password = StringFunctions.urlDecode(password);
		nodename = StringFunctions.urlDecode(nodename);
		if(myDocsDir != null) myDocsDir = StringFunctions.urlDecode(myDocsDir);
		if(deskDir != null) deskDir = StringFunctions.urlDecode(deskDir);
		
		System.out.println("AddNode: myDocsDir=" + myDocsDir);
		System.out.println("AddNode: deskDir  =" + deskDir);
		
		// Any %20 still left in the name after decoding becomes a space.
		nodename = StringFunctions.replaceAll(nodename,"%20"," ");

		int respondCode = 1;
		
		NodeResponse response = new NodeResponse();
		
		int userItemID = UserItemQueries.getUserItemID(username, password);

		// -4: retry treating the password as a hash
		if(userItemID == -4)
			userItemID = UserItemQueries.getUserItemIDWithPWHash(username, password);

		if(userItemID < 0 || UserItemQueries.isDemoUser(userItemID))
		{
			response.setRespondCode(-1);
			writeResponse(response,resp);
			return;
		}
		
		// process input
		boolean isDesktop = true;
		boolean isCamera = false;

		// a trailing '9' marks a camera node
		if(driveLetters.indexOf('9') != -1)
		{
			isCamera = true;
			// Example: drives=cd9 sets isCamera and leaves "cd", giving two drives; the character
			// removed is always the last one.
			driveLetters = driveLetters.substring(0,driveLetters.length()-1);
		}
		
		// Capacity allows one entry per drive plus the two optional folders.
		StringVector folderNames = new StringVector(driveLetters.length()+2);
		StringVector folderPaths = new StringVector(driveLetters.length()+2);
		
		// create selected drives
		for(int i=0;i < driveLetters.length();i++)
		{
			char driveLetter = driveLetters.charAt(i);
			// Names and paths are appended in step, so index i of each list describes the same
			// folder: c gives "c Drive" and "c:".
			folderNames.add(driveLetter + " Drive");
			folderPaths.add(driveLetter + ":");
		}

		// add My Documents if set
		if(myDocsDir != null)
		{
			folderPaths.add(myDocsDir);
			
			// The path is stored as given, while the list entry shown to the user is a display
			// name derived from it.
			String name = LocalFolderUtil.convertPathToDisplayName(myDocsDir);
			folderNames.add(name);
		}
		
		// add Desktop if set
		if(deskDir != null)
		{
			folderPaths.add(deskDir);
			
			String name = LocalFolderUtil.convertPathToDisplayName(deskDir);
			folderNames.add(name);
		}
		

		// create node, check for error
		int nodeID = DatabaseAction.insertNode(userItemID, nodename,"", isCamera, isDesktop, folderNames.getArray(), folderPaths.getArray());
		
		// This insert overload takes the camera and desktop flags and both folder arrays; only -1
		// is treated as failure.
		if(nodeID == -1)
		{
			response.setRespondCode(-2);			
			writeResponse(response, resp);
			return;
		}

		// find notifiers for this node and write back response
		addNotificationParticipant(response,nodeID,userItemID);

		// The respond code and node id are set after the participants are added, so the XML
		// carries all three together.
		response.setRespondCode(1);			
		response.setNodeId(nodeID);
		writeResponse(response, resp);
	}
	
	/**
	 * Adds a participant with the value 2 for each node id in the new node's owned-node set, then
	 * one with the value 1 for each participant found under the owner's prefix. If the node lookup
	 * returns null the method returns at once, so no user participants are added either.
	 */
	private void addNotificationParticipant(NodeResponse response, int nodeID,int ownerId)
	{
		DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
		List nodes = databaseAgent.getOwnedNodeIdsByOneNodeId(nodeID);
		if(nodes == null)
			return;
		
		for(int i=0; i < nodes.size(); i++)
		{
			// The raw list is cast element by element, so a non-Long entry fails here with
			// ClassCastException.
			Long nodeId = (Long)nodes.get(i);
			ParticipantId participantId = CommunicationUtility.generateNodeParticipantId(nodeId);
			NotificationParticipant notificationParticipant = new NotificationParticipant(participantId,2 );
			response.addNotificationParticipant(notificationParticipant);			
		}

		String userParticipantPrix = CommunicationUtility.generateUserParticipantPrefix(ownerId);
		List userParticipants = databaseAgent.getParticipants(userParticipantPrix);
		if(userParticipants != null)
		{
			for(int i=0; i < userParticipants.size(); i++)
			{
				ParticipantId userParticipantId = (ParticipantId)userParticipants.get(i);
				NotificationParticipant notificationParticipant = new NotificationParticipant(userParticipantId,1 );
				response.addNotificationParticipant(notificationParticipant);			
			}
		}
		
	}
	
}
