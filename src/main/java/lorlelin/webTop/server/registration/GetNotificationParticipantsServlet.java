/*
 * Returns, as XML, the notification participants tied to a node, but only to a caller whose
 * username and password resolve to the node's owner. doGet authenticates through UserItemQueries
 * and compares the Node table's ownerID with the user id. addNotificationParticipant then fills a
 * NodeResponse with participants for the owned nodes and for the owner's user. writeResponse
 * serializes the response with XStream as text/plain. Respond code 1 marks success, -1 a failed
 * login or a foreign node.
 */
package lorlelin.webTop.server.registration;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.server.authorization.NotificationParticipant;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.XStreamUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.client.registration.NodeResponse;

public class GetNotificationParticipantsServlet extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST and GET run the same path, so parameters may arrive by either method.
		doGet(request, response);
	}
	
	private void writeResponse(NodeResponse nodeResponse, HttpServletResponse response)         
		throws IOException 
	{
		response.setContentType("text/plain");
		PrintWriter output = response.getWriter();
		// XStream serializes the whole NodeResponse, so the participant list and node id travel in
		// the body.
		String xmlResponse = XStreamUtil.toXML(nodeResponse);
        output.write(xmlResponse);
        output.flush();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String userName = RequestParams.getParameterString("username", null, request);
        String password = RequestParams.getParameterString("password", null, request);
        
        String nodeId = RequestParams.getParameterString("nodeid",null, request);
        
        System.out.println("Get notification participants for user[" + userName + "] and node[" + nodeId +"]");
        NodeResponse nodeResponse = new NodeResponse();
        
        int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(userName, password);
        // -4: retry with the password treated as a hash
        if (userItemID == -4)
        {
        	userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemIDWithPWHash(userName, password);
        }
        // -1 too for a node that is not the signed-in user's
        if (userItemID < 0 || PreparedStatements.getInt("select ownerID from Node where NodeID=?", Integer.parseInt(nodeId), -1) != userItemID) {
        	nodeResponse.setRespondCode(-1);
        	writeResponse(nodeResponse, response);
        	return;
        }
        
        int iNodeId = Integer.valueOf(nodeId);
        addNotificationParticipant(nodeResponse, iNodeId, userItemID);
        // Success is reported even when no participants were added.
        nodeResponse.setRespondCode(1);
        nodeResponse.setNodeId(iNodeId);
        writeResponse(nodeResponse, response);      
	}
	
	private void addNotificationParticipant(NodeResponse nodeResponse, int nodeID, int ownerId)
	{
		DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
        List nodes = databaseAgent.getOwnedNodeIdsByOneNodeId(nodeID);
        // Returning here on a null list also skips the user participants added below.
        if (nodes == null) return;
        for (int i = 0; i < nodes.size(); ++i){
        	Long nodeId = (Long)nodes.get(i);
        	ParticipantId participantId = CommunicationUtility.generateNodeParticipantId(nodeId);
        	NotificationParticipant notificationParticipant = 
        		new NotificationParticipant(participantId, 2);
        	nodeResponse.addNotificationParticipant(notificationParticipant);
        }
        String userParticipantPrix = CommunicationUtility.generateUserParticipantPrefix(ownerId);
        // Participants are found by the owner's user prefix rather than by node, so every one of
        // the owner's user participants is included.
        List userParticipants = databaseAgent.getParticipants(userParticipantPrix);
        if (userParticipants != null) {
        	for (int i = 0; i < userParticipants.size(); ++i){
            	ParticipantId userParticipantId = (ParticipantId)userParticipants.get(i);
            	NotificationParticipant notificationParticipant = 
                	new NotificationParticipant(userParticipantId, 1);
            	nodeResponse.addNotificationParticipant(notificationParticipant);
            }        	
        }
	}
}
