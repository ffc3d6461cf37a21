/*
 * Creates a message text for a member, either on request or as the default text when
 * CreateMessageMember.create builds a member. After the management check, doPost obtains the
 * MessageMember for the request, passes it to create and redirects to the new text's page. create
 * fills fixed subject, body and sender values, leaves the locale empty, and inserts the text
 * through MessageTextDAO. If that fails, it prints the exception and returns null.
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
import lorlelin.daos.message.MessageMemberDAO;

/** 
 * A servlet that supports creating a new MessageText object.
 * Sends a redirect to MessageText.jsp when done.
 */

public class CreateMessageText extends HttpServlet {             
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    try{
        MessageMember messageMemberBean = MessageMemberDAO.getStaticMessageMemberBean(request);
				MessageText messageTextBean = create(messageMemberBean);
				
        // Exceptions from the lookup, the creation or the redirect are only printed, so in that
        // case the client gets no redirect.
        response.sendRedirect("/MessageText.jsp?MessageTextID="+messageTextBean.getMessageTextID()); 
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    }
  }             
  
  public static MessageText create(MessageMember messageMemberBean) { 
	  try {	
		MessageTextDAO dao = new MessageTextDAO();
		MessageText messageTextBean = new MessageText();
		messageTextBean.setMessageMember(messageMemberBean);
		messageTextBean.setMessage("message body");
		// The locale starts as an empty string rather than null.
		messageTextBean.setLocale("");
		messageTextBean.setSubject("subject");
		messageTextBean.setSenderEmail("info@sender.example");
		
		dao.executeInsert(messageTextBean);
		
		return messageTextBean;
	  } catch (Exception e) {
	  	System.out.println(e);
	  	e.printStackTrace();
	  	return null;
  	  }
	}  
  
}
