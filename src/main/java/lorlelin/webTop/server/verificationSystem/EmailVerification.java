package lorlelin.webTop.server.verificationSystem;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lorlelin.beans.UserItemBean;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;
import lorlelin.webTop.server.webPage.WebPageConstants;

/**
 * This is the controller for the Email verification process. It builds and sends the
 * verification email, generates the verification and opt-out links and records
 * verified email addresses in the database.
 */
public class EmailVerification
{
    //template parameter names
    public static final String TEMPLATE_PARAM_EMAIL_FROM_ADDRESS = "From";
    public static final String TEMPLATE_PARAM_EMAIL_SUBJECT = "Subject";
    public static final String TEMPLATE_PARAM_EMAIL_LINK_TITLE = "LinkTitle";

    //url parameter names used in the verification and opt-out links
    public static final String SERVLET_URL_PARAM_USER_ITEM_ID = "g1";
    public static final String SERVLET_URL_PARAM_MD5_EMAIL = "g2";

    public static final String VERIFICATION = "Verification";
    
    //path to verification email template and its filename
    public static final String VERIFICATION_EMAIL_TEMPLATE_PATH = WebPageConstants.
                              getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US)
                              +"VerificationSystem/VerificationEmail.html";


    private static lorlelin.servlet.util.HtmlTemplate m_verificationEmailMaker = null;


    /**
     * This method performs the following tasks:
     * <ul>
     * <li>Obtains the userItem specific information that will be used to populate
     * the email message.</li>
     *<li>Determines the address that will be sent to the InvitationSystem.sendEmail().
     * If the user has a pending unverified email, it is sent to that address so the user
     * can verify that they do in fact have access to the new email address.</li>
     *<li>Prepares the message template through prepareEmailBody(). It replaces the
     * template parameters with the user's first and last name, the verification link
     * and related URLs.</li>
     *<li>Sends the email using {@link lorlelin.webTop.server.invitationSystem.InvitationSystem#sendEmail}</li>
     * <li>Updates the user request</li>
     * </ul>
     * @param userItemID the user identifier
     */
    public static void sendVerificationEmail(int userItemID){
        //get the indexed parameter string and populate the email according to the template
        //specifications.  this is implemented in prepareEmailBody()
        HtmlMaker verificationEmailTemplate=
              new HtmlMaker(getVerificationEmailMaker());

        String email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
        String unverifiedemail = lorlelin.webTop.server.UserItemQueries.getUnverifiedEmail(userItemID);
        String firstname = lorlelin.webTop.server.UserItemQueries.getFirstName(userItemID);


        String lastname = lorlelin.webTop.server.UserItemQueries.getLastName(userItemID);
        String mionetusername = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
		String locale = lorlelin.webTop.server.UserItemQueries.getLocale(userItemID);

        //we send this email alert msg to the unverifiedemail so that the user can verify
        //that they do indeed have access to this new email.  otherwise, they might have changed
        //their email to something that is invalid and would be locked out of their account indefinitely
        String mailDest = "";
        if (!StringFunctions.isEmpty(unverifiedemail)) {
               mailDest = unverifiedemail;
        } else {
               mailDest = email;
        }

        String body = prepareEmailBody(verificationEmailTemplate,
                                             userItemID,
                                             mailDest,
                                             firstname,
                                             lastname,
                                             mionetusername);

        //are you sure you want to print the email body?
        System.out.println("Email body: "+body);

        //need to get the FROM and reply-to addresses as well as SUBJECT
        InvitationSystem.sendEmail(mailDest,
                                verificationEmailTemplate.getParameterString(TEMPLATE_PARAM_EMAIL_FROM_ADDRESS),
                                InvitationSystem.getName(PRIRITIA, VERIFICATION),
                                verificationEmailTemplate.getParameterString(TEMPLATE_PARAM_EMAIL_SUBJECT),
                                body,
								locale);

        UserRequests.updateUserRequest("EMAIL_VERIFICATION", userItemID);
    }

    /**
     * Provides callback from the servlet in cases of a successful verification of email
     * addresses based upon the userItemID and the encrypted verification email passed to
     * the EmailVerificationProcessor servlet.
     *
     * With the parameters passed to this method, a check is first made that the user with
     * that userItemID exists. Then the userItemID is used to obtain its pending unverified email
     * (or, if there is none, its current email), and the encrypted version of that string is
     * compared with the encryptedEmail passed to this method.  If a match occurs, both an update
     * to the user state and verify email flag are performed.
     *
     * @param    userItemID  obtained subsequently from the verification email
     * @param    encryptedEmail  also obtained subsequently from verification email
     * @return   true if the email was verified and the database updated
     */
     public static boolean updateIsVerifiedUserStateInDB(int userItemID,
                                                         String encryptedEmail)
    {
        boolean retVal = false;

        Connection conn = null;
        try
        {
            conn = ConnectionPools.getConnection();

            //get the UserStatus object to update the db following email verification
            //check if user exists, if so get the user's userStatus
            //and then update the user's status
            String username = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
            if (lorlelin.webTop.server.UserItemQueries.doesUserExist(username, conn))
            {
                //determine whether the userItem has a pending unverfiedemail
                String userStringFromDB = lorlelin.webTop.server.UserItemQueries.getUnverifiedEmail(userItemID);

                //if it does not, get the current email
                if (StringFunctions.isEmpty(userStringFromDB))
                {
                    userStringFromDB = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
                }

                UserStatus userStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID, conn);
                String userStringFromDBEncrypted = EmailVerification.getMd5EncryptedString(userStringFromDB);

                //this occurs if there is a match b/w the user's string from the database
                //and the one that was parameterized into the verification email
                //then update the userStatus and the verified email
                if (userStringFromDBEncrypted.equals(encryptedEmail))
                {
                    //set the verified status.
                    userStatus.setEmailVerifiedStatus(true);

                    //update the user's status
                    DatabaseAction.updateUserStatus(
                                   userItemID,
                                   userStatus.getStatus(),
                                   conn);
                    //update the user's email
                    DatabaseAction.updateVerifiedEmail(userItemID, conn);

                    conn.commit();

                    retVal = true;
                }

            }
            ConnectionPools.closeConnection(conn);
        }
        catch(SQLException sqle)
        {
            sqle.printStackTrace();
            ConnectionPools.closeConnectionAndCatchExceptions(conn);
        }
        return retVal;
    }

    public static boolean isUserVerified(int UserID) {

            Connection conn = null;
           try
            {
                conn = ConnectionPools.getConnection();
                Statement stmtIsVerified = conn.createStatement();
                 ResultSet rsIsVerified = stmtIsVerified.executeQuery(
                      "select isVerified from UserItem where UserItemID="+UserID);
                //check to see if the user is verified, reading the value before closing the connection
                rsIsVerified.next();
                boolean verified = rsIsVerified.getInt(1) > 0;
                ConnectionPools.closeConnectionAndCatchExceptions(conn);
                return verified;
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
                ConnectionPools.closeConnectionAndCatchExceptions(conn);
                return false;
            }
    }


     /**
      * Prepares the verification email text by loading the template and replacing its indexed
      * parameters with the user's values and the related links.
      * After replacing the template, the string buffer holding the template is turned into a string and
      * returned to be emailed to the specified recipient in addition to other header information
      */
     private static String prepareEmailBody(HtmlMaker verificationEmailTemplate,
                                                            int userItemID,
                                                            String email,
                                                            String firstName,
                                                            String lastName,
                                                            String username
                                                            )

     {
        //the url to the servlet
        String verificationLink = getEmailVerificationLink(userItemID, email);

        //this buffer will eventually hold the entire email message
        StringBuffer body=new StringBuffer(4096);
        verificationEmailTemplate.reset(body);

        //PririTia website
        String priritiaURL = lorlelin.summit.util.ServerConfig.getPririTiaURL();
        String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();
        verificationEmailTemplate.doReplace( priritiaURL );//index 0
        verificationEmailTemplate.doReplace( firstName);//index 1
        verificationEmailTemplate.doReplace( lastName);//index 2
        verificationEmailTemplate.doReplace( verificationLink);//index 3
        verificationEmailTemplate.doReplace( verificationLink);//index 4
        verificationEmailTemplate.doReplace( priritiaURL);//index 5
        verificationEmailTemplate.doReplace( serverURL);//index 6
        verificationEmailTemplate.doReplace( getPririTiaOptOutLink(userItemID, email) );//index 7

        return body.toString();
     }

    public static String getPririTiaOptOutLink(int userItemID, String email) {
        String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();
        return serverURL
                + "support/pririTiaOptOut.do?"
                + SERVLET_URL_PARAM_USER_ITEM_ID + "=" + userItemID + "&"
                + SERVLET_URL_PARAM_MD5_EMAIL + "="
                + getMd5EncryptedString(email);
    }
    
    public static String getPririTiaOptOutLink(UserItemBean userItem) {
    	String unverifiedemail = userItem.getUnverifiedEmail();
        String email = userItem.getEmail();
        String mailDest = email;
        //0x200 is the email-not-verified status bit
        if (!StringFunctions.isEmpty(unverifiedemail)
                && ((userItem.getStatus() & 0x200) != 0)) {
            mailDest = unverifiedemail;
        }

        String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();
        String AllianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(userItem.getUserItemID());
        return serverURL
                + "support/pririTiaOptOut.do?"
                + SERVLET_URL_PARAM_USER_ITEM_ID + "=" + userItem.getUserItemID()
                + "&" + SERVLET_URL_PARAM_MD5_EMAIL + "="
                + getMd5EncryptedString(mailDest) + "&AllianceID=" + AllianceID;
    }
    
     /**
      * @return the shared maker for the verification email template, created on first use
      */
     private static synchronized lorlelin.servlet.util.HtmlTemplate getVerificationEmailMaker()
     {
         if(m_verificationEmailMaker == null)
         {
             m_verificationEmailMaker = new lorlelin.servlet.util.HtmlTemplate(VERIFICATION_EMAIL_TEMPLATE_PATH);
         }
         System.out.println("Verification template PATH: "+VERIFICATION_EMAIL_TEMPLATE_PATH);
         return m_verificationEmailMaker;
     }



    public static final String PRIRITIA = "PririTia";

    public static final String       SERVLET_SERVER = "http://devhost.example:8080";
    public static final String       SERVLET_PATH= "servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor";

    /**
     * Generates the full URL to the EmailVerificationProcessor servlet.
     */
    public static String getEmailVerificationLink(int userItemID, String email)
    {
        //the server url
        String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();

		return serverURL
			   +SERVLET_PATH+"?"
			   +SERVLET_URL_PARAM_USER_ITEM_ID+"="+userItemID+"&"
			   +SERVLET_URL_PARAM_MD5_EMAIL+"="+getMd5EncryptedString(email);
    }

    public static String getEmailVerificationLink(UserItemBean userItem)
    {
        //the server url
        String serverURL = lorlelin.summit.util.ServerConfig.getServerURL();
        //determine if we use the new email or not
        String unverifiedemail = userItem.getUnverifiedEmail();
        String email = userItem.getEmail();
        String mailDest = email;
        //0x200 is the email-not-verified status bit
        if (!StringFunctions.isEmpty(unverifiedemail)
                && ((userItem.getStatus() & 0x200) != 0)) {
            mailDest = unverifiedemail;
        }

		return serverURL
			   +SERVLET_PATH+"?"
			   +SERVLET_URL_PARAM_USER_ITEM_ID+"="+userItem.getUserItemID()+"&"
			   +SERVLET_URL_PARAM_MD5_EMAIL+"="+getMd5EncryptedString(mailDest);
    }

    //============================MD5 ENCRYPTION UTILITIES===================
    //pass an encrypted email into the parameter for email validation
    /**
    * Returns the MD5 digest of the given string as dash-separated byte values,
    * or null if the digest could not be computed.
    *
    * @param source       the string to be encrypted
    */
    public static String getMd5EncryptedString(String source)
    {
        try
            {
              // Create MD5 Hash
              MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
              byte digestion[] = digest.digest( source.getBytes() );
              return getString( digestion );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                return null;
            }
	}

	/**
    * Joins the unsigned byte values with dashes.
    */
	private static String getString (byte[] bytes)
    {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<bytes.length; i++)
      {
        sb.append( 0xFF & bytes[i] );
        if ( i + 1 < bytes.length )
            sb.append("-");
      }
      return sb.toString();
    }


}
