/*
 * Adds a member to a message set. After the management check, doPost obtains the MessageSet for
 * the request, calls create and redirects to the new member's page. create sets a density of 100
 * and a fixed name, then inserts the member through MessageMemberDAO. It then calls
 * CreateMessageText.create, so each member starts with one text. CreateMessageSet.create calls
 * this create in turn.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageSetDAO;
import lorlelin.daos.message.MessageMemberDAO;

/** 
 * A servlet that supports creating a new MessageMember object.
 * Sends a redirect to MessageMember.jsp when done.
 */
public class CreateMessageMember extends HttpServlet {             
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if (!MessageManager.getIsMessageManagementAllowed(request)) {
		response.sendRedirect("/MessageSets.jsp");
		return;
	}
	MessageSet messageSetBean = MessageSetDAO.getStaticMessageSetBean(request); 
	MessageMember messageMemberBean = create(messageSetBean);		
	// The member ID is read only after executeInsert, so the URL carries whatever ID the bean
	// holds once the insert has run.
	response.sendRedirect("/MessageMember.jsp?MessageMemberID=" + messageMemberBean.getMessageMemberID());    
  }             
  
  	public static MessageMember create(MessageSet messageSetBean) { 
	  try {
		MessageMemberDAO dao = new MessageMemberDAO();
		MessageMember messageMemberBean = new MessageMember();
		messageMemberBean.setMessageSet(messageSetBean);
		messageMemberBean.setDensity(100);
		messageMemberBean.setName("Default message set");
		dao.executeInsert(messageMemberBean);

		//create a default text for the new member
		CreateMessageText.create(messageMemberBean);
			
		// CreateMessageText.create catches its own exceptions, returns null, and its result is
		// ignored. So if the default text fails, the member stays inserted and is still returned.
		return messageMemberBean;
	  } catch (Exception e) {
	  	System.out.println(e);
	  	e.printStackTrace();
	  	return null;
  	  }
	}
}
