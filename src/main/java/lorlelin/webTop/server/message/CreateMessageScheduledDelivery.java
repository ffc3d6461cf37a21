/*
 * Adds a scheduled delivery to a message set and opens it for editing. After the management check,
 * doPost obtains the MessageSet for the request and builds a MessageScheduledDelivery attached to
 * it. The new delivery is disabled, has day type 1 and zero relative days. doPost inserts it
 * through MessageScheduledDeliveryDAO and redirects to its page. No static create helper exists
 * here, so these defaults are set only in doPost.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageScheduledDelivery;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageSetDAO;
import lorlelin.daos.message.MessageScheduledDeliveryDAO;

/** 
 * A servlet that supports creating a new MessageScheduledDelivery object.
 * Sends a redirect to MessageScheduledDelivery.jsp when done.
 */
public class CreateMessageScheduledDelivery extends HttpServlet {             
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (!MessageManager.getIsMessageManagementAllowed(request)) {
      response.sendRedirect("/MessageSets.jsp");
      return;
    }
    try{
      MessageSet messageSetBean = MessageSetDAO.getStaticMessageSetBean(request);
      MessageScheduledDeliveryDAO dao = new MessageScheduledDeliveryDAO();
      MessageScheduledDelivery messageScheduledDelivery = new MessageScheduledDelivery();
      messageScheduledDelivery.setMessageSet(messageSetBean);
      messageScheduledDelivery.setEnabled(false);
      messageScheduledDelivery.setDayType(1);
      messageScheduledDelivery.setRelativeDays(0);
      dao.executeInsert(messageScheduledDelivery);
      // The ID is read after executeInsert. If any step in the try block throws, the exception is
      // only printed, and neither a redirect nor an error is sent.
      response.sendRedirect("/MessageScheduledDelivery.jsp?MessageScheduledDeliveryID="+messageScheduledDelivery.getMessageScheduledDeliveryID());    
    }
    catch(Exception e){
    	System.out.println(e);
    	e.printStackTrace();
    }
  }             
}
