/*
 * Creates a new message set with a default name and takes the user to it. doPost runs the
 * management check, calls create and redirects to the set's page. create inserts a MessageSet with
 * message type 1 and an empty user where clause. It then calls CreateMessageMember.create, which
 * also adds a default text, so one request inserts a set, a member and a text.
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
 * A servlet that supports creating a new MessageSet object.
 * Sends a redirect to MessageSet.jsp when done.
 */

public class CreateMessageSet extends HttpServlet {             

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if (!MessageManager.getIsMessageManagementAllowed(request)) {
		response.sendRedirect("/MessageSets.jsp");
		return;
	}
	try {
		MessageSet messageSetBean = create();
											
		response.sendRedirect("/MessageSet.jsp?MessageSetID="+messageSetBean.getMessageSetID());    
	}
	catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
  	}  
  }             

  public static MessageSet create() { 
	  try {
		MessageSetDAO dao = new MessageSetDAO();
		MessageSet messageSetBean = new MessageSet();
		messageSetBean.setMessageType(1);
		messageSetBean.setUserWhereClause("");
		messageSetBean.setName("New Message Set");
			
		// Inserting the set first means the member is attached to a set that is already stored.
		dao.executeInsert(messageSetBean);
			
		//always create a default member
		CreateMessageMember.create(messageSetBean);
			
		return messageSetBean;
	  } catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
		return null;
  	  }
	}
	
}
