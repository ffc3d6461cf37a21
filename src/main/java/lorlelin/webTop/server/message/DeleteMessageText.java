/*
 * Removes one text from a message member and returns the user to that member. After the management
 * check, doPost loads the text named by the request through MessageTextDAO, keeps its member,
 * deletes the text and redirects to the member's page. Any failure is printed and rethrown as a
 * ServletException, so no redirect follows.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageText;
import lorlelin.daos.message.MessageTextDAO;

/** 
 * A servlet that supports deleting a MessageText object.
 * Sends a redirect to MessageMember.jsp when done.
 */
public class DeleteMessageText extends HttpServlet {  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    MessageMember messageMemberBean = null;

    try{
      MessageTextDAO dao = new MessageTextDAO();
      MessageText foundMessageText = dao.getMessageTextBean(request);

      // The member is read before the delete so that its ID is still available for the redirect.
      messageMemberBean = foundMessageText.getMessageMember();
      dao.executeDelete(foundMessageText);
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    	throw new ServletException(e);
    }
    response.sendRedirect("/MessageMember.jsp?MessageMemberID=" + messageMemberBean.getMessageMemberID());
  }             
}
