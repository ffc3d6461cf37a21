/*
 * Deletes the message set named by the request through MessageSetDAO and returns to the set list.
 * The management check runs first. A failed lookup or delete is printed but not reported to the
 * client, and the redirect to the list is sent either way.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageSetDAO;

/** 
 * A servlet that supports deleting a MessageSet object.
 * Sends a redirect to MessageSets.jsp when done.
 */

public class DeleteMessageSet extends HttpServlet {  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    try{
      MessageSetDAO dao = new MessageSetDAO();
      MessageSet foundMessageSet = dao.getMessageSetBean(request);

      dao.executeDelete(foundMessageSet);
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    }
    // The list page takes no ID, so nothing has to be read from the set before it is deleted.
    response.sendRedirect("/MessageSets.jsp");
  }             
}
