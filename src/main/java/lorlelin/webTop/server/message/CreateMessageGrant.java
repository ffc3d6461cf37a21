/*
 * Handles a request to add a MessageGrant to an existing message set. Once the management check
 * passes, doPost obtains the MessageSet for the request, hands it to create, and redirects to that
 * set's page. create builds the grant with an empty note text, inserts it through MessageGrantDAO
 * and returns it. If anything in create throws, create prints the exception and returns null.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageGrant;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageSetDAO;
import lorlelin.daos.message.MessageGrantDAO;

/** 
 * A servlet that supports creating a new MessageGrant object.
 * Sends a redirect to MessageSet.jsp when done.
 */
public class CreateMessageGrant extends HttpServlet {             

  /**
   * GET requests follow exactly the same path as POST: the permission check, then creation, then
   * the redirect.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doPost(request, response);
  }             

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if (!MessageManager.getIsMessageManagementAllowed(request)) {
		response.sendRedirect("/MessageSets.jsp");
		return;
	}
  	System.out.println("***CreatMessageGrant.doPost()***");
	
	MessageSet messageSetBean = MessageSetDAO.getStaticMessageSetBean(request); 
	MessageGrant messageGrantBean = create(messageSetBean);		

	// The redirect uses the parent set's ID, read back from the grant, so the user lands on the
	// set page rather than on a page for the grant.
	response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageGrantBean.getMessageSet().getMessageSetID());    
  }             
  
  	public static MessageGrant create(MessageSet messageSetBean) { 
	  try {
		MessageGrantDAO dao = new MessageGrantDAO();
		MessageGrant messageGrantBean = new MessageGrant();
			
		System.out.println("***message set id: " + messageSetBean.getMessageSetID());
		messageGrantBean.setMessageSet(messageSetBean);
		// Notes start as an empty string rather than null.
		messageGrantBean.setNoteTexts("");
		
		dao.executeInsert(messageGrantBean);
			
		return messageGrantBean;
	  } catch (Exception e) {
	  	System.out.println(e);
	  	e.printStackTrace();
	  	return null;
  	  }
	}
}
