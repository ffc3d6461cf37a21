/*
 * Handles a POST that edits one message member's density, name and alliance ID, then sends the
 * browser back to the page of the message set that owns it. A permission check from MessageManager
 * runs first. When it fails, the request is redirected to the set list and nothing is read or
 * written. Otherwise the numeric parameters are parsed and MessageMemberDAO fetches the member
 * from the request. Its three fields are overwritten and the same DAO writes it back.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageMemberDAO;
import lorlelin.servlet.util.RequestParams;

public class UpdateMessageMember extends HttpServlet {
    
    public static final String PARAMETER_MESSAGE_MEMBER_ID = "MessageMemberID";
    public static final String PARAMETER_DENSITY  = "Density";
    public static final String PARAMETER_NAME = "Name";
	public static final String PARAMETER_ALLIANCE_ID = "AllianceID";
    
    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException { 
        if (!MessageManager.getIsMessageManagementAllowed(request)) {
            response.sendRedirect("/MessageSets.jsp");
            return;
        }
        // parseInt throws NumberFormatException for a missing or non-numeric value. These parses
        // sit outside the try, so such input leaves doPost before any lookup. This ID is only
        // printed below, because the DAO lookup receives the whole request.
        int messageMemberID = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_MEMBER_ID));
        int    density = Integer.parseInt(request.getParameter(PARAMETER_DENSITY));
        String name      = request.getParameter(PARAMETER_NAME);
        String allianceID = RequestParams.getParameterString(PARAMETER_ALLIANCE_ID, "", request);
        MessageSet messageSetBean = null;
        System.out.println("Got: ID= " + messageMemberID
                           + ", name=" + name
                           + ", density= " + density
                           + " allianceID= " + allianceID);
        try {
        	MessageMemberDAO dao = new MessageMemberDAO();
            MessageMember foundMessageMember = dao.getMessageMemberBean(request);
            // The owning set is captured from the loaded member before the update, so its ID can
            // build the return URL.
            messageSetBean  = foundMessageMember.getMessageSet();
            foundMessageMember.setDensity(density);
            foundMessageMember.setName(name);
            foundMessageMember.setAllianceID(allianceID);
            dao.executeUpdate(foundMessageMember);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
    }
    
}
