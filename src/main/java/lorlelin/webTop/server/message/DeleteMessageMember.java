/*
 * Removes one member from a message set and returns the user to that set. After the management
 * check, doPost loads the member named by the request through MessageMemberDAO, keeps its parent
 * set, deletes the member and redirects to the set's page. Any failure is printed and rethrown as
 * a ServletException, so no redirect follows.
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

/** 
 * A servlet that supports deleting a MessageMember object.
 * Sends a redirect to MessageSet.jsp when done.
 */
public class DeleteMessageMember extends HttpServlet {  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    MessageSet messageSetBean = null;

    try{
      MessageMemberDAO dao = new MessageMemberDAO();
      MessageMember foundMessageMember = dao.getMessageMemberBean(request);

      // The parent set is read before the delete so that its ID is still at hand for the redirect.
      messageSetBean = foundMessageMember.getMessageSet();
      dao.executeDelete(foundMessageMember);
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    	throw new ServletException(e);
    }
    response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
  }             
}
