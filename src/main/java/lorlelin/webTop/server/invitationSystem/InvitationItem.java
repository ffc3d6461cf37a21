package lorlelin.webTop.server.invitationSystem;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.sharingDialogs.InviteUserDialog;

public class InvitationItem {
  
  private static Log log = LogFactory.getLog(InvitationItem.class);
  public String invitingUserEmail;
  public String invitingName;
  public String invitedUserEmail;
  public String invitedName;
  public String emailSubject;
  private String emailBody;
  public int invitedUserItemID;
  public String invitedUserTempPassword="";
  /**
   * -1 means no device. Any value of 0 or more, including 0, produces a device link.
   */
  public int deviceID=-1;  // optional
  public String locale;           // locale for emailing in. Used for encoding

  public InvitationItem(String _invitingUserEmail, String _invitingName, String _invitedUserEmail, String _invitedName, 
                        String _emailSubject, String _emailBody, int _invitedUserItemID, String _invitedUserTempPassword, 
                        int _deviceID, String _locale) {

    invitingUserEmail = _invitingUserEmail;
    invitingName = _invitingName;
    invitedUserEmail  = _invitedUserEmail;
    invitedName  = _invitedName;
    emailSubject = _emailSubject;
    emailBody = _emailBody;
    invitedUserItemID = _invitedUserItemID;
    invitedUserTempPassword = _invitedUserTempPassword;
    deviceID = _deviceID;    
    locale = _locale;
  }        
  
  public void setBody(String _emailBody) {
    emailBody = _emailBody;
  }

  /**
   * Replace hidden replacement field for url w/ the actual invitation link
   */    
  public String getPreparedBody() {
    // The link carrying the temp password goes only into the mail. A second copy built with a null
    // password is the one written to the logs.
    String invitationURL = getSimpleTextInvitationLink(invitedUserItemID, invitedUserTempPassword, deviceID);
    // log the link without the temp password
    String loggedURL = getSimpleTextInvitationLink(invitedUserItemID, null, deviceID);
    System.out.println("Invitation Sending: " + InviteUserDialog.getUrlReplacementKey() + " => " + loggedURL);
    log.info("Invitation Sending: " + InviteUserDialog.getUrlReplacementKey() + " => " + loggedURL);
      
    // Replaces every occurrence of the key in a copy. emailBody itself is left unchanged, so
    // repeated calls give the same result.
    String result = StringFunctions.replaceAll(emailBody, InviteUserDialog.getUrlReplacementKey(), invitationURL);    
    return result;      
  }

  /**
   * Build the invitation link: device link if a device is set, otherwise the trial link.
   */
  public static String getSimpleTextInvitationLink(int invitedUserID, String invitedUserTempPassword, int deviceID) {
    // Paths are appended without a slash, so the server URL must end with '/'. For example, user
    // 42, password "123" and device 5 give serverUrl +
    // "support/pririTiaWeb/index.jsp?p1=42&p2=123&p3=5".
    String serverUrl = lorlelin.summit.util.ServerConfig.getServerURL();
    String result = null;
    log.info("===InvitationItem.getSimpleTextInvitationLink() deviceID: " + deviceID);
    if (deviceID >= 0) {  // device is set
      result = serverUrl+"support/pririTiaWeb/index.jsp?"+InvitationSystem.SERVLET_URL_PARAM_USER_ITEM_ID+"="+invitedUserID;
      // A null or empty password leaves p2 out of the link.
      if ((invitedUserTempPassword != null) && (invitedUserTempPassword.length() > 0)) {
        result += "&" + InvitationSystem.SERVLET_URL_PARAM_TEMP_PASSWORD+"="+invitedUserTempPassword;     
      }
      result += "&" + InvitationSystem.SERVLET_URL_PARAM_DEVICE_ID +"="+deviceID;
    } else {
      // no device set, give them the trial link
      result = serverUrl+"get/invitationTry.do?"+InvitationSystem.SERVLET_URL_PARAM_USER_ITEM_ID+"="+invitedUserID;
      if ((invitedUserTempPassword != null) && (invitedUserTempPassword.length() > 0)) {
        result += "&" + InvitationSystem.SERVLET_URL_PARAM_TEMP_PASSWORD+"="+invitedUserTempPassword;     
      }
    }    
    return result;
  }

  /**
   * True if user has beta status.
   */
  public static boolean isBetaUser(int userItemID, Connection con) {
    // Assumes a status is returned for the user, since it is dereferenced without a check.
    UserStatus us = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID, con);    
    log.info("===InvitationItem.isBetaUser() userItemID: " + userItemID + " hasBetaStatus: " + us.hasBetaStatus());
    return us.hasBetaStatus();
  }

  /**
   * Mark user as beta user.
   */
  public static void markAsBeta(int userItemID, Connection con) {
    log.info("===InvitationItem.markAsBeta() userItemID: " + userItemID);
    UserStatus us = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID, con);
    us.setBetaStatus(true);
    // Writes back the whole status value just read, with only the beta flag changed, so the other
    // status bits are preserved.
    lorlelin.webTop.server.DatabaseAction.updateUserStatus(userItemID, us.getStatus(), con);                    
    log.info("===InvitationItem.markAsBeta() userItemID: " + userItemID);  
  }
  
}
