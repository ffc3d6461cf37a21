/*
 * Removes one scheduled delivery and returns the user to the message set that owned it. After the
 * management check, doPost loads the delivery named by the request through
 * MessageScheduledDeliveryDAO, keeps its parent set, deletes the delivery and redirects to that
 * set's page. Any failure in loading or deleting is printed and rethrown as a ServletException, so
 * no redirect is sent.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageScheduledDelivery;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageScheduledDeliveryDAO;

/** 
 * A servlet that supports deleting a MessageScheduledDelivery object.
 * Sends a redirect to MessageSet.jsp when done.
 */
public class DeleteMessageScheduledDelivery extends HttpServlet {  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    MessageSet messageSetBean = null;

    try{
      MessageScheduledDeliveryDAO dao = new MessageScheduledDeliveryDAO();
      MessageScheduledDelivery foundMessageScheduledDelivery = dao.getMessageScheduledDeliveryBean(request);

      // The owning set is captured before executeDelete so the redirect can still name it once the
      // delivery is gone.
      messageSetBean = foundMessageScheduledDelivery.getMessageSet();
      dao.executeDelete(foundMessageScheduledDelivery);
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    	throw new ServletException(e);
    }
    response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
  }             
}
