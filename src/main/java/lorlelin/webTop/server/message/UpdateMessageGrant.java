/*
 * Servlet that edits or deletes one message grant, chosen by the value of the submit parameter.
 * After the permission check it loads the grant through MessageGrantDAO from the request and takes
 * its message set, whose ID the later redirects use. "Submit Changes" requires numeric device ID,
 * permission code and days to expire, copies them and the note texts onto the grant, and saves it.
 * "Delete This Item" removes the grant. GET requests are handled the same way as POST.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageGrant;
import lorlelin.daos.message.MessageGrantDAO;
import lorlelin.util.StringFunctions;

public class UpdateMessageGrant extends HttpServlet {

	public static final String PARAMETER_MESSAGE_SET_ID 	= "MessageSetID";
	public static final String PARAMETER_MESSAGE_GRANT_ID = "MessageGrantID";
	public static final String PARAMETER_DEVICE_ID 				= "DeviceID";
	public static final String PARAMETER_PERMISSION0_CODE = "PermissionCode";
	public static final String PARAMETER_NOTE_TEXTS 			= "NoteTexts";
	public static final String PARAMETER_DAYS_TO_EXPIRE 	= "DaysToExpire";
	
	/**
	 * Error codes sent back as the error query parameter when a required field is blank; zero
	 * means no error.
	 */
	public static final int DEVICE_ID_EMPTY				 	= 1;
	public static final int PERMISSION_CODE_EMPTY 	= 2;
	public static final int DAYS_TO_EXPIRE_EMPTY	 	= 3;

	public void doGet(
	HttpServletRequest request,
	HttpServletResponse response)
	throws ServletException, IOException {
		doPost(request, response);
	}
	
	public void doPost(
	HttpServletRequest request,
	HttpServletResponse response)
	throws ServletException, IOException {

		if (!MessageManager.getIsMessageManagementAllowed(request)) {
			response.sendRedirect("/MessageSets.jsp");
			return;
		}
		System.out.println("***UpdateMessageGrant.doPost()***");
		// Parsed only for the log line below; the grant that is actually edited is whatever the
		// DAO resolves from the request.
		int messageGrantID				 =           -1;
		System.out.println("***message grant id: " + lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_MESSAGE_GRANT_ID, "", request));
		
		if(!StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_MESSAGE_GRANT_ID, "", request)))
			messageGrantID = Integer.parseInt(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_MESSAGE_GRANT_ID, "", request));
		
		int deviceID							 =           -1;
		int permissionCode 	 			   =           -1;
		String noteTexts				 = lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_NOTE_TEXTS, "", request);
		int daysToExpire	   				 =           -1;
		
		String action											= lorlelin.servlet.util.RequestParams.getParameterString("submit", "", request);
		MessageGrant  foundMessageGrant  = null;
		lorlelin.beans.message.MessageSet messageSetBean = null;
		
		System.out.println("Action: " + action + " Got: Message Grant ID= " + messageGrantID);

		MessageGrantDAO dao = new MessageGrantDAO();
		foundMessageGrant  = dao.getMessageGrantBean(request);
		// The message set is read before the action is chosen so that the redirects in both
		// branches can return to its page.
		messageSetBean = foundMessageGrant.getMessageSet();
		
		// Each blank field overwrites error, so the last blank one wins: a blank device ID and
		// days to expire give error=3. Non-empty values go straight to Integer.parseInt, which
		// throws NumberFormatException on non-numeric text.
		int error = 0;
		// Any other submit value matches neither branch, so nothing is saved and no redirect is
		// sent.
		if(action.equals("Submit Changes"))
		{
			if(!StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_DEVICE_ID, "", request))) 
			deviceID = Integer.parseInt(request.getParameter(PARAMETER_DEVICE_ID));

			else error = DEVICE_ID_EMPTY;
			
			if(!StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_PERMISSION0_CODE, "", request))) 
			permissionCode = Integer.parseInt(request.getParameter(PARAMETER_PERMISSION0_CODE));
			
			else error = PERMISSION_CODE_EMPTY;
			
			if(!StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_DAYS_TO_EXPIRE, "", request))) 
			daysToExpire = Integer.parseInt(lorlelin.servlet.util.RequestParams.getParameterString(PARAMETER_DAYS_TO_EXPIRE, "", request));
			
			else error = DAYS_TO_EXPIRE_EMPTY;
			
			if(error > 0) 
			{
				// Returns before any setter runs, so the stored grant stays unchanged when a field
				// is missing.
				response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID() 
					+ "&error=" + error);
				return;
			}
			
			try{

				foundMessageGrant.setDeviceItemID(deviceID);
				foundMessageGrant.setPermissionCode(permissionCode);
				foundMessageGrant.setNoteTexts(noteTexts);
				foundMessageGrant.setDaysToExpire(daysToExpire);					
				dao.executeUpdate(foundMessageGrant);
			}
			catch(Exception e)
			{
				// A failed save is only logged; the user is still redirected to the set page as if
				// it had succeeded.
				System.out.println("***Error updating Message Grant ID: " 
					+ foundMessageGrant.getMessageGrantID());
				e.printStackTrace();
	
			}
			response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
		}
		
		else if(action.equals("Delete This Item"))
		{
			try{
				dao.executeDelete(foundMessageGrant);
			}
			catch(Exception e)
			{
				System.out.println("***Error deleting Message Grant ID: " 
					+ foundMessageGrant.getMessageGrantID());
				e.printStackTrace();
	
			}
			response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
		}
	}

}
