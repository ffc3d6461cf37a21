/*
 * Handles a POST that edits a message set's name, message type and two user where clauses, then
 * redirects to the list of all sets. After MessageManager's permission check, the ID and type are
 * parsed. A MessageSet carrying only the ID is passed to MessageSetDAO.getSingle as a lookup
 * example. The returned set gets the new values before executeUpdate writes it back.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageSetDAO;

public class UpdateMessageSet extends HttpServlet {

    public static final String PARAMETER_MESSAGE_SET_ID = "MessageSetID";
    public static final String PARAMETER_USER_WHERE_CLAUSE  = "UserWhereClause";
    public static final String PARAMETER_USER_WHERE_CLAUSE2 = "UserWhereClause2";
    public static final String PARAMETER_NAME               = "Name";
    public static final String PARAMETER_MESSAGE_TYPE       = "MessageType";

    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException { 
        if (!MessageManager.getIsMessageManagementAllowed(request)) {
            response.sendRedirect("/MessageSets.jsp");
            return;
        }
        // parseInt throws NumberFormatException on a missing or non-numeric ID or type. These
        // calls are outside the try and end the request early.
        int    messageSetID    = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_SET_ID));
        String userWhereClause = request.getParameter(PARAMETER_USER_WHERE_CLAUSE);
        String userWhereClause2 = request.getParameter(PARAMETER_USER_WHERE_CLAUSE2);
        String name      = request.getParameter(PARAMETER_NAME);
        int    messageType = Integer.parseInt(request.getParameter(PARAMETER_MESSAGE_TYPE));
        System.out.println("Got: ID= " + messageSetID
                           + ", userWhereClause= " + userWhereClause
                           + ", name=" + name
                           + ", type= " + messageType);
        try {
            MessageSetDAO dao = new MessageSetDAO();
            // Only the ID is set on this example bean, which serves as the key for getSingle. The
            // cast expects the DAO to return a MessageSet.
            MessageSet exampleMessageSet = new MessageSet();
            exampleMessageSet.setMessageSetID(messageSetID);
            MessageSet foundMessageSet = (MessageSet) dao.getSingle(exampleMessageSet);
            foundMessageSet.setUserWhereClause(userWhereClause);
            foundMessageSet.setUserWhereClause2(userWhereClause2);
            foundMessageSet.setName(name);
            foundMessageSet.setMessageType(messageType);
            // Failures in the lookup or update are printed and swallowed, so the redirect below
            // still runs and the browser lands on the list either way.
            dao.executeUpdate(foundMessageSet);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        response.sendRedirect("/MessageSets.jsp");
    }

}
