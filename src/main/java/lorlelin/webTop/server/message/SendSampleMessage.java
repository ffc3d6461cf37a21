/*
 * Servlet that sends a trial delivery of one message text to a comma-separated list of usernames
 * without keeping any database changes. doPost checks permission, reads the Usernames parameter
 * and the message text ID, and calls sendSampleMessages. That method turns the names into two SQL
 * IN clauses, loads the matching users and the MessageText, and runs
 * MessageManager.deliveryMessageSet inside a Hibernate transaction that is then rolled back.
 * Errors are printed, and the browser is sent back to the MessageText page for the same ID.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.resilientefforts.hibernate.HibernateSessionManager;

import lorlelin.beans.UserItemBean;
import lorlelin.beans.message.MessageText;
import lorlelin.util.b.StringVector;

public class SendSampleMessage extends HttpServlet {

	public void doPost(
	HttpServletRequest request,
	HttpServletResponse response)
	throws ServletException, IOException {

		if (!MessageManager.getIsMessageManagementAllowed(request)) {
			response.sendRedirect("/MessageSets.jsp");
			return;
		}
		String usernames  = request.getParameter("Usernames");
		int messageTextID = MessageText.getMessageTextID(request);
		sendSampleMessages(usernames,messageTextID);
		
		// The redirect happens even when sending failed, because sendSampleMessages catches its
		// own exceptions.
		response.sendRedirect("/MessageText.jsp?MessageTextID=" + messageTextID);
		
	}

	private static void sendSampleMessages(String usernames, int messageTextID)
	{
		MessageText messageTextBean = null;
		try
		{
			String[] whereClauses = getWhereClauses(usernames);
			// Both clauses go to getUserItemBeanList: index 0 uses the ui. prefix and index 1 the
			// bare column name.
			List  userItemBeanList = UserItemBean.getUserItemBeanList(
				whereClauses[0], whereClauses[1]
			);
			SessionFactory factory =
				HibernateSessionManager.getDefaultSessionFactory();
			Session session = factory.openSession();
			try
			{
			// The delivery runs inside this transaction so that the rollback below discards
			// whatever it wrote.
			Transaction tx = session.beginTransaction();
			    
			messageTextBean = (MessageText)session.get(
				MessageText.class, new Integer(messageTextID)
			);
			
			MessageManager.deliveryMessageSet(userItemBeanList, messageTextBean);
			
			tx.rollback(); //no change will be made
			}
			finally
			{
				session.close();
			}
			
		}
		catch(Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}
	
	private static String[] getWhereClauses(String usernames)
	{
		// Names are upper-cased before splitting, so the IN lists hold upper-case literals; for
		// example "ann, b'c" gives ui.username in ('ANN', 'B''C') and username in ('ANN', 'B''C').
		usernames = usernames.toUpperCase();
		if(usernames == null || usernames.length() == 0) return null;
		
		StringBuffer arg1sb = new StringBuffer(1024);
		StringBuffer arg2sb = new StringBuffer(1024);
		arg1sb.append("ui.username in (");
		arg2sb.append("username in (");
		
		String[] usernameArray = parseUsernames(usernames);
		for(int i =0; i< usernameArray.length; i++)
		{
			// double single quotes so a name cannot end the SQL literal
			String s = usernameArray[i].replace("'", "''");
			arg1sb.append( '\'');
			arg2sb.append( '\'');
			arg1sb.append(s);
			arg2sb.append(s);
			arg1sb.append('\'');
			arg2sb.append('\'');
			
			if(i != usernameArray.length -1)
			{
				arg1sb.append(", ");
				arg2sb.append(", ");
			}
		}
		arg1sb.append(")");
		arg2sb.append(")");
		
		String[] results = {arg1sb.toString(), arg2sb.toString()};
		return results;
	}
	
	private static String[] parseUsernames(String usernames)
	{
		StringVector usernameVector = new StringVector(10);
		int index;
		// Splits on every comma and trims each piece, and the text after the last comma is added
		// after the loop, so "A,,B" yields "A", "" and "B".
		while(usernames.indexOf( ',') != -1)
		{
			index = usernames.indexOf( ',');
			if(index == -1) break;
			usernameVector.add(usernames.substring(0, index).trim());
			usernames = usernames.substring(index +1, usernames.length());
		}
		usernameVector.add(usernames.trim());
		return usernameVector.getArray();
	}

	public static void main(String[] args)
	{
		String[] whereClause = getWhereClauses("sampleuser");
		System.out.println(whereClause);
		sendSampleMessages("sampleuser", 4);
	}
	
}
