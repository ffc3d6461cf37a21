/*
 * Handles both registration and login from plain request parameters and answers with a serialized
 * UserItemCreationInfo. A newregflag of "YES" selects registration: inputCheck validates every
 * field, then CreateUserItem.createUser does the insert. Any other value selects login: loginCheck
 * validates the credentials, then the user id is looked up by username and password. Every outcome
 * is written back as the same binary object, carrying a validation code, a taken flag or the
 * resulting id.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.server.UserRequests;

public class CreateUserItem3GNAS extends HttpServlet
{
    
    /**
     * Must equal CreateUserItem's constants, because createUser results are compared against these
     * values.
     */
    public static final int ERROR_CODE_USERNAME_TAKEN = -10;

    public static final int ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED = -11;

    private static Log m_log = 
        LogFactory.getLog(CreateUserItem3GNAS.class);

    public CreateUserItem3GNAS()
    {
        super();
    }

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }

    /**
     * Returns the code of the first rule that fails, in source order, or 0 when every rule passes.
     * Lengths are measured after trimming, so a password "  abcdefg  " counts as 7 characters and
     * returns 16. A null first name is only reached, and reported as 19, after every username,
     * password and email rule has passed.
     */
    private int inputCheck(String username, String nonhashedPassword, String firstName, String lastName, String email)
    {
        if (username == null || username.trim().length() == 0) return 2;
        if (DataFormatCheck.usernameContainsInvalidChars(username)) return 3;
        if (nonhashedPassword == null || nonhashedPassword.trim().length() == 0) return 4;
        if (DataFormatCheck.passwordContainsRestrictedChars(nonhashedPassword)) return 5;
        if (email == null || email.trim().length() == 0) return 6;
        if (DataFormatCheck
            .isEmailInvalid(email) || DataFormatCheck.emailContainsRestrictedChars(email)) return 7;
        if (username.trim().length() > 250) return 15;
        if(nonhashedPassword.trim().length() < 8) return 16;
        if(nonhashedPassword.trim().length() > 20) return 17;
        if (email.trim().length() > 250) return 18;
        if (firstName == null || firstName.trim().length() == 0
            || DataFormatCheck.nameContainsInvalidChars(firstName)) return 19;
        if (lastName == null || lastName.trim().length() == 0
            || DataFormatCheck.nameContainsInvalidChars(lastName)) return 20;
        if (firstName.trim().length() > 32) return 21;
        if (lastName.trim().length() > 32) return 22;
        return 0;
    }
    
    /**
     * Checks only the username and password rules of inputCheck, using the same codes (2 to 5 and
     * 15 to 17), so a client reads a code the same way on both paths.
     */
    private int loginCheck(String username, String nonhashedPassword)
    {
        if (username == null || username.trim().length() == 0) return 2;
        if (DataFormatCheck.usernameContainsInvalidChars(username)) return 3;
        if (nonhashedPassword == null || nonhashedPassword.trim().length() == 0) return 4;
        if (DataFormatCheck.passwordContainsRestrictedChars(nonhashedPassword)) return 5;
        if (username.trim().length() > 250) return 15;
        if (nonhashedPassword.trim().length() < 8) return 16;
        if (nonhashedPassword.trim().length() > 20) return 17;
        return 0;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Missing parameters arrive as null and are left to the checks; the two flags turn on only
        // for the exact string "YES", so "yes" stays false.
        String username = req.getParameter("username");
        String nonhashedPassword = req.getParameter("nonhashedPassword");
        String firstName = req.getParameter("first");
        String lastName = req.getParameter("last");
        String email = req.getParameter("email");
        String allianceID = req.getParameter("allianceID");
        String localeInfo = req.getParameter("localeInfo");
        String allowEmailsString = req.getParameter("allowEmails");
        String newregFlagString = req.getParameter("newregflag");
        boolean allowEmails = false;
        if("YES".equals(allowEmailsString))allowEmails = true;
        boolean newregFlag = false;
        if("YES".equals(newregFlagString))newregFlag = true;
        
        boolean setUsedProductBeforeStatus = true;
        boolean createSFAccount = false;

        // Built from the parameters so the response can echo the request back with results added.
        UserItemCreationInfo userItemCreationInfo = new UserItemCreationInfo();
        userItemCreationInfo.setUsername(username);
        userItemCreationInfo.setNonhashedPassword(nonhashedPassword);
        userItemCreationInfo.setFirstName(firstName);
        userItemCreationInfo.setLastName(lastName);
        userItemCreationInfo.setEmail(email);
        userItemCreationInfo.setAllianceID(allianceID);
        userItemCreationInfo.setLocaleInfo(localeInfo);
        userItemCreationInfo.setAllowEmails(allowEmails);
        

        int errorCode = 0;
        if (newregFlag){
            errorCode = inputCheck(username, nonhashedPassword, firstName, lastName, email);
    
        }
        else {
             errorCode = loginCheck(username,nonhashedPassword);
        }

        // A validation failure returns the code before any database access.
        if (errorCode > 0)
        {
            userItemCreationInfo.setErrorCode(errorCode);
            byte[] data = userItemCreationInfo.getByteArray();

            // Write data to the response
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();

            m_log.debug("CreateUserItem: failure due to input check or login check");
            userItemCreationInfo.doReport();
            return;
        }
        int userItemID = -1;
        
        // Login path: only a positive id counts as a match, and only a match records the request.
        if(!newregFlag){
            userItemID =  lorlelin.webTop.server.UserItemQueries.getUserItemID(username,
                            nonhashedPassword);
            if(userItemID>0){
                UserRequests.updateUserRequest("PRIRITIA_AUTH_BY_SERVLET",userItemID);
                
            }
        }
        else{
             // Registration reuses the shared creation logic with the same fixed flags as
             // CreateUserItem, and with no phone number.
             userItemID = CreateUserItem.createUser(username, nonhashedPassword, firstName, lastName, email, allianceID, localeInfo, allowEmails,
         			  		setUsedProductBeforeStatus, createSFAccount);

        }
        m_log.debug("CreateUserItem: userItemID = " + userItemID);

        // On the registration path createUser returns these sentinels when the username, or a
        // verified email, is already in use.
        if (userItemID == ERROR_CODE_USERNAME_TAKEN){
            userItemCreationInfo.setUsernameAlreadyTaken(true);
            byte[] data = userItemCreationInfo.getByteArray();

            // Write data to the response
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();

            m_log.debug("CreateUserItem: failure due to already taken username");
            userItemCreationInfo.doReport();
            return;
        }

        if (userItemID == ERROR_CODE_EMAIL_TAKEN_AND_VERIFIED)
        {
            userItemCreationInfo.setEmailAlreadyTaken(true);
            byte[] data = userItemCreationInfo.getByteArray();

            // Write data to the response
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();

            m_log.debug("CreateUserItem: failure due to already taken email");
            userItemCreationInfo.doReport();
            return;
        }
        // Covers any other result below 1, such as a failed credential lookup or -1 from
        // createUser; the raw value is sent back as the id so the client can see it.
        if (userItemID < 1){
            m_log.error("Invalid user name or password .");
            
            userItemCreationInfo.setUserItemID(userItemID);
            byte[] data = userItemCreationInfo.getByteArray();
            resp.setContentLength(data.length);
            ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
            DataOutputStream out = servletDataStream.getDataOutputStream();
            out.write(data);
            servletDataStream.close();
            userItemCreationInfo.doReport();
            return;
        }
        userItemCreationInfo.setUserItemID(userItemID);
        userItemCreationInfo.setUsernameAlreadyTaken(false);
        byte[] data = userItemCreationInfo.getByteArray();
        m_log.debug("CreateUserItem: success");

        // Write data to the response
        resp.setContentLength(data.length);
        ServletBinaryResponse servletDataStream = new ServletBinaryResponse(resp);
        DataOutputStream out = servletDataStream.getDataOutputStream();
        m_log.error("Writing result in servlet response, length: " + data.length);
        System.out.println(new String(data));
        out.write(data);
        out.flush();
        servletDataStream.close();
    }
}
