/*
 * Registers a new user from a binary request body and answers with the same creation record, now
 * carrying the new id or a flag naming the failed check. The servlet decodes the body into
 * UserItemCreationInfo and hands the fields to createUser. createUser runs the duplicate checks,
 * the insert and the status update on one pooled connection and commits them together. After that
 * it may create a support account and always sends the event-driven messages for the new id.
 * createUserForLoadTest and main do the same inserts in batches on a caller-owned connection,
 * without messages.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.ThreadUtil;
import lorlelin.util.io.HttpUtil;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.support.SingleSignOn;

public class CreateUserItem extends HttpServlet
{
	/**
	 * Negative sentinels that createUser returns in place of an id; CreateUserItem3GNAS compares
	 * createUser results against its own copies of -10 and -11, so the two classes must keep the
	 * same values.
	 */
	public static final int ERROR_CODE_USERNAME_TAKEN = -10;
    public static final int ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED = -11;
    private static Log log = 
        LogFactory.getLog(CreateUserItem.class);
public CreateUserItem() {
	}
	public void init(ServletConfig config)  throws ServletException
	{
		super.init(config);
	}

/**
 * Both HTTP methods share one handler, so the body is read the same way for GET and POST.
 */
public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
{
	doGet(req, resp);
}
	public void doGet(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException
	{
		   // Reads exactly getContentLength bytes of the body; the decoded object is later sent
		   // back with flags or the id set on it.
		   byte[] postData = HttpUtil.readBytes(req.getInputStream(), req.getContentLength());

		UserItemCreationInfo userItemCreationInfo = new UserItemCreationInfo(postData);
		
		String username         =  userItemCreationInfo.getUsername();
		String nonhashedPassword = userItemCreationInfo.getNonhashedPassword();
		String firstName  = userItemCreationInfo.getFirstName();
		String lastName   = userItemCreationInfo.getLastName();
		String email      = userItemCreationInfo.getEmail();
		String allianceID = userItemCreationInfo.getAllianceID();
		String localeInfo = userItemCreationInfo.getLocaleInfo();
		boolean allowEmails = userItemCreationInfo.isAllowEmails();
		// This servlet always asks for the used-product status bit and never creates the support
		// account.
		boolean setUsedProductBeforeStatus = true;
		boolean createSFAccount = false;
		
		int userItemID = createUser(username, nonhashedPassword, firstName, lastName, email, allianceID, localeInfo, allowEmails, setUsedProductBeforeStatus, createSFAccount);
		System.out.println("CreateUserItem: userItemID = " + userItemID);
		if(userItemID == ERROR_CODE_USERNAME_TAKEN){
			userItemCreationInfo.setUsernameAlreadyTaken(true);
			byte[] 	data = userItemCreationInfo.getByteArray();

            // Write data to the response
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();
            
			System.out.println("CreateUserItem: failure due to already taken username");
			userItemCreationInfo.doReport();
			return;
		}


		if(userItemID == ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED){
			userItemCreationInfo.setEmailAlreadyTaken(true);
			byte[] 	data = userItemCreationInfo.getByteArray();

            // Write data to the response
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();
            
			System.out.println("CreateUserItem: failure due to already taken email");
			userItemCreationInfo.doReport();
			return;
		}
		// -1 is what createUser returns when its database work throws; this path ends the request
		// without writing any body.
		if(userItemID == -1){
			return;
		}
		// Success path: the id is stored in the echoed object and the username flag is cleared
		// before the object is serialized.
		userItemCreationInfo.setUserItemID(userItemID);
		userItemCreationInfo.setUsernameAlreadyTaken(false);
		userItemCreationInfo.doReport();
		byte[]data = userItemCreationInfo.getByteArray();
		System.out.println("CreateUserItem: success");
		ThreadUtil.snore(8000);
		// Write data to the response
        resp.setContentLength(data.length);
        ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
        DataOutputStream out = servletDataStream.getDataOutputStream();
        System.out.println("Writing result in servlet response, length: " + data.length);
        out.write(data);
        out.flush();
        servletDataStream.close();
		
	}
	/**
	 * This is a public method for all other objects to call to create new users.
	 * Comprised of two parts. A) The part that inserts the user data into the db.
	 * B) the part that sends event driven messages about the new user.
	 */
	public static int createUser(String username, 
					   	         String nonhashedPassword, 
						  		 String firstName, 
						  		 String lastName,  
						  		 String email, 
						  		 String allianceID, 
						  		 String localeInfo,
						  		 boolean allowEmails,
						  		 boolean setUsedProductBeforeStatus,
						  		 boolean createSFAccount)
 {
	// Passes a null phone number through to the next overload.
	return createUser(username, nonhashedPassword, firstName, lastName, null, email, allianceID, localeInfo, allowEmails, setUsedProductBeforeStatus,createSFAccount);
 }
	
	
	public static int createUser(String username, 
	   	 String nonhashedPassword, 
		  String firstName, 
		  String lastName,  
		  String phoneNumber, 
		  String email, 
		  String allianceID, 
		  String localeInfo,
		  boolean allowEmails,
		  boolean setUsedProductBeforeStatus,
		  boolean createSFAccount)
{
   // Null referer URL and keywords, so the referral row is written without them.
   return createUser(username, nonhashedPassword, firstName, lastName, phoneNumber, email, allianceID, localeInfo,allowEmails, setUsedProductBeforeStatus,createSFAccount, null,null);
}
	/**
	 * Returns the new positive user id, ERROR_CODE_USERNAME_TAKEN,
	 * ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED, or the value held when a database step threw (normally
	 * -1).
	 */
	public static int createUser(String username, 
		   	         String nonhashedPassword, 
			  		 String firstName, 
			  		 String lastName,  
			  		 String phoneNumber, 
			  		 String email, 
			  		 String allianceID, 
			  		 String localeInfo,
			  		 boolean allowEmails,
			  		 boolean setUsedProductBeforeStatus,
			  		 
			  		 boolean createSFAccount,
			  		 String refererUrl,
			  		 String keyWords)
	{
		// Uppercased before both the lookup and the insert, so "bob" and "BOB" collide as the same
		// name; this runs outside the try, so a null username throws to the caller instead of
		// returning -1.
		username = username.toUpperCase();
		int retVal = -1;
		  
		  int userItemID = -1;
		Connection con = null;
		try
		{
				  // One connection carries the checks, the insert, the referral row and the status
				  // update; this method commits them only once, after all of them succeed.
				  con = ConnectionPools.getConnection();
				  int count = 
					PreparedStatements.getInt("select count(*) from UserItem where username=?", 
						username, -1, con);
				  if(count != 0){
					retVal = ERROR_CODE_USERNAME_TAKEN;
				  }else{
					// The email match ignores case on both sides, and -1 stands for no matching
					// row. An existing address blocks registration only when its verified bit is
					// set: a status of 0x201 returns -11, while 0x001 lets the insert go ahead.
					int userStatus = 
							PreparedStatements.getInt("select status from UserItem where LOWER(email)=?", 
							email.toLowerCase(), -1, con);
					// bit 0x200 of the status marks a verified email
					boolean isVerified = userStatus != -1 ? ((userStatus&0x200) != 0) : false;
                    if (isVerified) {
                        retVal = CreateUserItem.ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED;
                    } else {
                        userItemID = DatabaseAction.insertUserItem
                        	(username,
                        	 nonhashedPassword,
                        	 firstName,
                        	 lastName,
                        	 email,
                        	 phoneNumber,
                        	 0,
                        	 lorlelin.webTop.server.webPage.WebPageConstants.maxNodes,
                        	 lorlelin.webTop.server.webPage.WebPageConstants.maxPermittedUsers,
                        	 allowEmails ? "Y" : "",
                        	 localeInfo,
                        	 con,
                        	 null,
                        	 allianceID);
                        DatabaseAction.insertReferralInfo(username,allianceID,refererUrl,keyWords,con);
                        if (setUsedProductBeforeStatus) {
                        	// Read-modify-write of the stored status word, so other bits already
                        	// set by the insert are kept.
                        	UserStatus userStatusObj = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID, con);
                            userStatusObj.setUsedProductBeforeStatus(true);
                            DatabaseAction.updateUserStatus(userItemID, userStatusObj.getStatus(), con);
                        }
                        // The commit comes before the support account and the messages, so a
                        // failure in either of those never removes the user row.
                        con.commit();
                        if (createSFAccount) {
                            // Turns "en-US" into "en_US"; a string whose only hyphen is at index 0
                            // is left as it is.
                            if (localeInfo.indexOf("-")>0) localeInfo = localeInfo.replace('-','_');
                            // Any Throwable from the support account call is printed and
                            // swallowed, so the caller still gets the new id.
                            try {
                                // Create an account on SupportForce
                                SingleSignOn.getSFUserName(userItemID,firstName, lastName, email, localeInfo,
                                    true);
                            } catch (Throwable tt) {
                            	System.out.println
                            	("***Create support force account throwing an exception***");
                                tt.printStackTrace();
                            }
                        }
                        retVal = userItemID;

                    }
				  }

		  // Only the success path closes here; the catch closes with a variant that also swallows
		  // errors from the close itself.
		  ConnectionPools.closeConnection(con);
		}
		catch(Exception e)
		{
		  // No messages are sent on this path, and the value returned is whatever retVal held when
		  // the step threw.
		  log.error("CreateUserItem: failed to create user " + username, e);
		  ConnectionPools.closeConnectionAndCatchExceptions(con);
		  return retVal;
		}

 		System.out.println("*** prepared to send email***useritemid: " + userItemID);
		/* If we already failed then no point in notifying the user */
        if(userItemID > 0){
			try{
				   lorlelin.util.b.IntVector userItemIDs = new lorlelin.util.b.IntVector();
				   userItemIDs.add(userItemID);
				   // Message 9 always goes first, then 8 for alliance "AP2" or 6 otherwise; a null
				   // allianceID throws after message 9, and that exception is caught below, so the
				   // id is still returned.
				   MessageManager.sendEventDrivenMessages(9, userItemIDs);
				   
				   if(allianceID.equals("AP2")) {
					   MessageManager.sendEventDrivenMessages(8, userItemIDs);
				   } else {
					   MessageManager.sendEventDrivenMessages(6, userItemIDs);
				   }
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("CreateUserItem: send email throws an excpetion");
			}
		}
		return retVal;
	}

	//create the loadtest user (not send email and support)
	public static int createUserForLoadTest(String username, 
		   	         String nonhashedPassword, 
			  		 String firstName, 
			  		 String lastName,  
			  		 String phoneNumber, 
			  		 String email, 
			  		 String allianceID, 
			  		 String localeInfo,
			  		 boolean allowEmails,
			  		 Connection con)
	{
		// Inserts a user on a connection the caller supplies and owns: nothing here commits,
		// closes, updates the status, creates a support account or sends messages. Returns the
		// same codes as createUser.
		System.out.println("***createUserForLoadTest username: " + username +
				" first: " + firstName +
				" last: " + lastName +
				" email: " + email +
				" allianceID: " + allianceID);
		username = username.toUpperCase();
		int retVal = -1;

		int userItemID = -1;
		try
		{
			int count = 
				PreparedStatements.getInt("select count(*) from UserItem where username=?", 
					username, -1, con);
			  System.out.println("***createUserForLoadTest count: " + count);
			  if(count != 0){
				System.out.println("***createUserForLoadTest username taken");
				retVal = ERROR_CODE_USERNAME_TAKEN;
					  }else{
						int userStatus = 
								PreparedStatements.getInt("select status from UserItem where LOWER(email)=?", 
								email.toLowerCase(), -1, con);
						boolean isVerified = userStatus != -1 ? ((userStatus&0x200) != 0) : false;
	                    if (isVerified) {
	                    	System.out.println("***createUserForLoadTest email taken");
	                        retVal = CreateUserItem.ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED;
	                    } else {
	                    	System.out.println("***createUserForLoadTest start inserting");
	                        userItemID = DatabaseAction.insertUserItemForLoadTest
	                        	(username,
	                        	 nonhashedPassword,
	                        	 firstName,
	                        	 lastName,
	                        	 email,
	                        	 phoneNumber,
	                        	 0,
	                        	 lorlelin.webTop.server.webPage.WebPageConstants.maxNodes,
	                        	 lorlelin.webTop.server.webPage.WebPageConstants.maxPermittedUsers,
	                        	 allowEmails ? "Y" : "",
	                        	 localeInfo,
	                        	 con,
	                        	 null,
	                        	 allianceID);
	                        // Uses the three-argument referral overload, so no referer URL or
	                        // keywords are recorded.
	                        boolean isSuccessful = DatabaseAction.insertReferralInfo(username,allianceID,con);
	                    	System.out.println("***userItemID: " + userItemID + " isSuccessful: " + isSuccessful);
	                        retVal = userItemID;
					  }
		  }    
		}
		catch(Exception e)
		{
			// The connection is left open and uncommitted; main decides when to commit and close
			// it.
			e.printStackTrace();
			return retVal;
		}
		return retVal;
	}
	
	/**
	 * Creates users loadtest2000 through loadtest5999, which is 4000 accounts that all have the
	 * same password and alliance.
	 */
	public static void main(String[] args) {
		String username_base = "loadtest";
		Connection con = null;
		try
		{
			for(int i = 2000; i < 6000; i++) {
				// A fresh connection is taken at every multiple of ten; the loop starts at 2000,
				// so con is already set on the first pass.
				if(i % 10 == 0)
					con = ConnectionPools.getConnection();
				createUserForLoadTest(username_base + i, 
						"11111111", 
						"load" + i, 
						"test" + i,  
						null, 
						username_base + i + "@loadtest.example", 
						"A1", 
						"en_US",
						false, con);
				// One-second pause per user, which puts a full run at about 4000 seconds.
				Thread.sleep(1000);
				// Commits and closes after each index ending in 9, so every connection covers ten
				// inserts, for example 2000 to 2009.
				if(((i+1)%10) == 0) {
					con.commit();
					ConnectionPools.closeConnection(con);
				}
			}
			if(con != null) {
				ConnectionPools.closeConnection(con);
			}
		}
		catch(Throwable e) {
			 e.printStackTrace();
		     ConnectionPools.closeConnectionAndCatchExceptions(con);			
		}
	}
}
