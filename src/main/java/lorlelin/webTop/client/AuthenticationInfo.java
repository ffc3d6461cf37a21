package lorlelin.webTop.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;

/**
 * Class that processes and holds information about user authentication
 */
public class AuthenticationInfo {  
  //===========================================================
  //===========================================================
  public static final int AUTH_ERROR_NO_ERROR = 0;
  public static final int AUTH_ERROR_BAD_USERNAME_OR_PASSWORD = 1;
  public static final int AUTH_ERROR_CANNOT_CONTACT_SERVER = 2;
  public static final int AUTH_ERROR_NONVERIFIED_EMAIL = 3;
  
  public static final int AUTHENTICATION_SERVER_RESPONSE_BAD_USERNAME_OR_PASSWORD = -4;
  public static final int AUTHENTICATION_SERVER_RESPONSE_EMAIL_NOT_VERIFIED = -6;
  
  private static String serverUrl = null;
  private static String email = null;
  private static int authWarningCode = 0;
  private static int authErrorCode = 0;
  private static boolean isAuthenticated = false;
  private static boolean isAuthenticationOnline = false;
  private static String authenticatedUsername = null;
  private static String authenticatedPassword = null;
  private static long authenticatedUserItemID = -1;
  private static LocalParticipant authenticatedLocalParticipant;
  private static boolean isAuthenticationAutomatic = false;
  private static Vector authenticationListeners = new Vector(10,10); // holds AuthenticationListener objects
  
  /**
   * Whether or not authentication was performed automatically with the default
   * username and password upon startup, or manually on the login dialog
   */
  public static boolean isAuthenticationAutomatic() {
    return isAuthenticationAutomatic;
  }
  public static void setAuthenticationAutomatic(boolean isAuthenticationAutomatic) {
    AuthenticationInfo.isAuthenticationAutomatic = isAuthenticationAutomatic;
  }
  
  
  public static void addAuthenticationListener(AuthenticationListener listenerObject)
  {
    authenticationListeners.addElement(listenerObject);
  }
  public static void removeAuthenticationListener(AuthenticationListener listenerObject)
  {
    authenticationListeners.removeElement(listenerObject);
  }
  /**
   * Tell all listeners that the authentication information changed
   */
  private static void informListeners()
  {
    if (DEBUG)
    {log.debug("Authentication Info: informing listeners of auth change to " + isAuthenticated);}
    AuthenticationListener listener;
    for (int i = 0; i < authenticationListeners.size(); i++)
    {
      listener = (AuthenticationListener) authenticationListeners.elementAt(i);
      try{
        listener.authenticationInfoChanged(isAuthenticated);
      }
      catch (Exception e)
      {
        log.error("ERROR: exception caught by AuthenticationInfo.informListeners",e);
      }
    }
      
  }
  
  /**
   * Cancel verified authentication
   */
  public static void cancelAuthentication() {
    if (!isAuthenticated) {
      if (DEBUG) {
        log.debug("Cancel Authentication: Auth is already false");
      }
      // no need to do anything
      return;
    }
    setEmptyAuthenticationInfo();
  }


  /**
   * Clear all authentication parameters and inform the listeners.
   */
  public static void setEmptyAuthenticationInfo()
  {
    authenticatedUserItemID = -1;
    isAuthenticationOnline = false;
    isAuthenticated = false;
    authenticatedUsername = null;
    authenticatedPassword = null;
    authenticatedLocalParticipant = null;
    informListeners();
  }
  
  /**
   * Set authentication parameters so that later calls to getIsAuthenticated
   * and for getAuthenticatedX will return the correct values.  This 
   * should be called after a successful authentication.
   * 
   * @param username The username on the security server
   * @param password The password on the security server
   * @param userItemID The user item ID on the service server
   * @param isAuthenticationOnline Whether this information is verified by the server
   * @return True if nothing went wrong (nothrow-exceptions)
   */
  public static boolean setAuthenticationInfo(String username, String password, long userItemID, boolean isAuthenticationOnline)
  {
    isAuthenticated = true;
    authenticatedUsername = username;
    authenticatedPassword = password;
    authenticatedUserItemID = userItemID;
    AuthenticationInfo.isAuthenticationOnline = isAuthenticationOnline;
    // create the local participant for these credentials
    boolean result = true;
    try {
      // authentication
      Authentication userAuthentication =
        new Authentication(authenticatedUsername, authenticatedPassword);
      if (userItemID > 0)
      {userAuthentication.setUserItemId(userItemID);}
      // participant name
      ParticipantId participantId = CommunicationUtility.generateUserParticipantId(authenticatedUserItemID);
      // create local participant
      authenticatedLocalParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(), userAuthentication);
    } catch (Exception e) {
      result = false;
      log.error("",e);
    }    
    informListeners();
    return result;
  }


  public static void setAuthenticatedLocalParticipant (LocalParticipant localParticipant) {
    authenticatedLocalParticipant = localParticipant;
  }


  /**
   * Does this object believe the authentication parameters are accurate and
   * that the username and password are valid.  Note that if isOnlineAuthentication
   * is false, it still might be verified with the server in verifyOfflineAuthentication().
   * @return true if is authenticated
   */
  public static boolean getIsAuthenticated()
  {
    return isAuthenticated;
  }

  /**
   * Whether or not this object believes that the authentication of these parameters
   * has been verified directly by the server.
   * @return if online authentication of these parameters is true
   */
  public static boolean getIsAuthenticatedOnline()
  {
    return isAuthenticationOnline;
  }
  public static String getAuthenticatedUsername()
  {
    return authenticatedUsername;
  }
  
  public static String getAuthenticatedPassword()
  {
    return authenticatedPassword;
  }
  public static long getAuthenticatedUserItemID()
  {
    return authenticatedUserItemID;
  }
  
  public static LocalParticipant getAuthenticatedLocalParticipant()
  {
    return authenticatedLocalParticipant;
  }


  
  
  //===========================================================
  //===========================================================
  
  /**
   * For user apps that store the username, password, and userItemID, remove
   * the default password (but leave username, userItemID, and check code so that
   * the password will still be pre-filled but the user would have to manually log in).
   */
  public static boolean removeDefaultPassword()
  {
    if (!AppRegistry.isUserApp()) { return true;}
    if (!supportsAutoLogin()) { return true;}
    ClientPropertyFile userProperties =
      MainUserApp.getSingleton().getUserProperties();
    userProperties.setPassword("");   
    return userProperties.commitToFile();
  }
  
  /**
   * For user apps, store the username and, when auto login is supported,
   * the password (if requested), userItemID and check code.
   */
  public static boolean setDefaultInfo(String username, String password,
                                       long userItemID, boolean doSavePassword)
  {
    if (!AppRegistry.isUserApp()) {return true;}
    
    boolean result;
    ClientPropertyFile userProperties =
      MainUserApp.getSingleton().getUserProperties();
    userProperties.setUsername(username);
    if (supportsAutoLogin()) {
      userProperties.setPassword(doSavePassword ? password : "");
      userProperties.setUserItemID((int) userItemID);
      userProperties.setCheckCode(getCheckCode(username, password, (int) userItemID));
    }
    result = userProperties.commitToFile();
    return result;
  }
  
  private static boolean supportsAutoLogin()
  {
    return ( AppRegistry.isUserApp() );
  }

  //===========================================================
  //===========================================================
  /**
   * If the current authentication was not verified by the server, try to
   * verify it with the server now.
   *
   * @return true if verified with the server or it was already verified
   */
  public static boolean verifyOfflineAuthentication()
  {
    if (!isAuthenticated) {
      return false;
    }
    if (isAuthenticationOnline) {
      return true;
    }
    if (!getIsInternalDeviceConnected()) {
      return false;
    }
    return authenticateVerifiedByServiceCall(authenticatedUsername, authenticatedPassword);
  }

  //===========================================================
  //===========================================================
  private static void setAuthenticationErrorCode(int errorCode)
  {
    authErrorCode = errorCode;
  }
  public static int getAuthenticationErrorCode()
  {
    return authErrorCode;
  }
  
  private static void setAuthenticationWarningCode(int code)
  {
    authWarningCode = code;
  }
  public static int getAuthenticationWarningCode()
  {
    return authWarningCode;
  }
  private static void setAuthenticationEmail(String newEmail) {
    email = newEmail;
  }
  public static String getAuthenticationEmail() {
    return email;
  }
  
  /**
   * Authenticate with the lorlelin server through the authentication servlet.
   * This updates the error code, the warning code, the email and the
   * authentication state.  After this call, getIsAuthenticated() will return
   * true only if a valid authentication took place.
   *
   * @param username username on the lorlelin server
   * @param password password on the lorlelin server
   * @return true if successfully authenticated
   */
  public static boolean authenticateVerifiedByServlet(String username, String password)
  {
    long authenticatedUserItemID = -1;
    String encodedUsername = StringFunctions.urlEncode(username);
    String encodedPassword = StringFunctions.urlEncode(password);

    String url = serverUrl + "servlet/lorlelin.webTop.server.registration.Authenticate?username=" + encodedUsername + "&password=" + encodedPassword;
    StopWatch authWatch = new StopWatch("Authentication");
    authWatch.begin();
    byte[] authData = UrlContentsFetcher.getContents(url);
   
    if (DEBUG)
    {
      log.debug("Got result: " +  (authData == null ? "null" : "" + authData.length));
    }
    
    // didn't get any data back
    if (authData == null) {
      setAuthenticationErrorCode(AUTH_ERROR_CANNOT_CONTACT_SERVER );
      return false;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(authData);
    DataInputStream dis = new DataInputStream(bis);
    try
    {
      authenticatedUserItemID = dis.readLong();
      String allianceStr = dis.readUTF(); 
      if (DEBUG) {
        log.debug("=====allianceStr:"+allianceStr);
      }
      boolean isEmailVerified=dis.readBoolean();
      String email = "unknown";
      if (dis.available() > 0) {
        email = dis.readUTF(); 
      }
      if (!isEmailVerified) {
        AuthenticationInfo.setAuthenticationWarningCode(AUTH_ERROR_NONVERIFIED_EMAIL);
      }
      setAuthenticationEmail(email);
      if (authenticatedUserItemID >= 0)
      {
        setAuthenticationErrorCode(AUTH_ERROR_NO_ERROR);
        setAuthenticationInfo(username, password, authenticatedUserItemID, true);
      } else {
        setAuthenticationErrorCode(AUTH_ERROR_BAD_USERNAME_OR_PASSWORD);
        setEmptyAuthenticationInfo();
      }
    } catch (Exception e) {
      setAuthenticationErrorCode(AUTH_ERROR_CANNOT_CONTACT_SERVER);
      setEmptyAuthenticationInfo();
      log.error("",e);
    }
    authWatch.end();
    return isAuthenticated;
  }

  public static boolean authenticateDefault()
  {
    ClientPropertyFile userProperties = 
      MainUserApp.getSingleton().
                                       getUserProperties();
    String username = userProperties.getUsername(null);
    String password = userProperties.getPassword(null);
    if (password == null || password.length() == 0) {
      if (DEBUG) {
        log.debug("Default authentication being skipped due to null password");
      }
      return false;
    }
    setAuthenticationAutomatic(true);
    boolean isAuthenticationSuccessful = authenticateVerifiedByServlet(username, password);
    if (DEBUG) {
      log.debug("Trying to authenticate with: " + username + " " + "********" + ", " + isAuthenticationSuccessful);
    }
    return isAuthenticationSuccessful;
  }
  
  /**
   * This method will authenticate either with the server if the internal device
   * is connected (that is we're online) OR against the saved username, password, 
   * and userItemID if the internal device is not connected.  
   * 
   *  Basically, this is the best way to authenticate a user.
   *  @param username username on the lorlelin server
   *  @param password password on the lorlelin server
   * 
   * @return true if successfully authenticated
   */
  public static boolean authenticate(String username,String password)
  {
    if (getIsInternalDeviceConnected()) {
      return authenticateVerifiedByServiceCall(username, password);
    } else {
      return authenticateVerifiedByCache(username, password);
    }    
  }
  
  public static boolean getIsInternalDeviceConnected() {
    // connectivity is left to the service, so always report online
    return true;
  }

  public static String requestVerificationEmail(String username,
                                                String password) {
    lorlelin.service.b.Message inputMessage = MessageFactory.createInputMessage(10024L);
    inputMessage.addParameterString(username);
    inputMessage.addParameterString(password);
    String  securityServerUrl = lorlelin.webTop.client.gui3.registrationWizard.WizardManager.getServerURL();
    String url = securityServerUrl + "SendVerificationEmail";
    byte[] resultData = lorlelin.util.io.HttpUtil.getPostResult(url,("username=" + StringFunctions.urlEncode(username) + "&password=" + StringFunctions.urlEncode(password)).getBytes());
    String emailResult = new String(resultData);
    if (emailResult == null || emailResult.equals("false")) {
      emailResult = null;
    }
    return emailResult;
  }
  
  private static boolean authenticateVerifiedByServiceCall(String username, String password) 
  {
    lorlelin.service.b.Message inputMessage = MessageFactory.createInputMessage(10000L);
    inputMessage.addParameterString(username);
    inputMessage.addParameterString(password);
    lorlelin.service.b.Message outputMessage = lorlelin.util.io.LegacyServiceCalls.callServiceToServers(inputMessage, 10000L, -1L);
    // message type 2 is an exception message
    if (outputMessage == null || outputMessage.getMessageType() == 2)
    {
      setAuthenticationErrorCode(AUTH_ERROR_CANNOT_CONTACT_SERVER);
      if (outputMessage == null) {
        log.warn("Authentication failed: NULL output message");
      } else {
        log.warn("Authentication failed: exception message"+ outputMessage.getMessageID());
      }
      return authenticateVerifiedByCache(username, password);
    }
    int authenticatedUserItemID = outputMessage.getParameterInt(0);
    boolean isEmailVerified = outputMessage.getParameterBoolean(1);
    setAuthenticationEmail(outputMessage.getParameterString(2));
    if (authenticatedUserItemID < 0) {
      if (authenticatedUserItemID == AUTHENTICATION_SERVER_RESPONSE_EMAIL_NOT_VERIFIED) {
        setAuthenticationErrorCode(AUTH_ERROR_NONVERIFIED_EMAIL);
      } else {
        setAuthenticationErrorCode(AUTH_ERROR_BAD_USERNAME_OR_PASSWORD);
      }
      setEmptyAuthenticationInfo();
      return false;
    }
    if (!isEmailVerified) {
      AuthenticationInfo.setAuthenticationWarningCode(AUTH_ERROR_NONVERIFIED_EMAIL);
    } else {
      AuthenticationInfo.setAuthenticationWarningCode(AUTH_ERROR_NO_ERROR);
    }
    setAuthenticationErrorCode(AUTH_ERROR_NO_ERROR);
    setAuthenticationInfo(username, password, authenticatedUserItemID, true);
    return true;
  }
  
  private static boolean authenticateVerifiedByCache(String username, String password) {
    ClientPropertyFile userProperties = 
      MainUserApp.getSingleton().
                                       getUserProperties();
    String lastUsername = userProperties.getUsername("");
    if (!username.equalsIgnoreCase(lastUsername)) {
      setAuthenticationErrorCode(AUTH_ERROR_CANNOT_CONTACT_SERVER);
      SVOptionPane.showMessageDialog(null,
                                   lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_AUTHENTICATION_INFO_WHEN_OFFLINE,
                                   lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_AUTHENTICATION_INFO_OFFLINE_RESTRICTION,
                                   1);
      return false;
    }
    int lastUserItemID = userProperties.getUserItemID(-1);
    int validCheckCode = userProperties.getCheckCode(-1);
    int currentCheckCode = getCheckCode(username, password, lastUserItemID);
    if (validCheckCode != currentCheckCode) {
      setAuthenticationErrorCode(AUTH_ERROR_BAD_USERNAME_OR_PASSWORD);
      setEmptyAuthenticationInfo();
      return false;
    }
    setAuthenticationErrorCode(AUTH_ERROR_NO_ERROR);
    
    setAuthenticationInfo(username, password, lastUserItemID, false);
    return true;
  }
  
  
  //===========================================================
  //===========================================================
  private static int getCheckCode(String username, String password, int userItemID) {
    int code = 42351238;
    username = username.toUpperCase();
    String totalStr = username + password + userItemID;
    int len = totalStr.length();
    for (int t = 0; t < len; t ++) {
      code += (t + 5) * totalStr.charAt(t);
    }
    return code;
  }  
  //===========================================================
  //===========================================================
  public static void setServerUrl(String newServerUrl) {
    serverUrl = newServerUrl;
  }  
  
  //===========================================================
  //===========================================================
  public static boolean isEmailNonVerified() {
    return (getAuthenticationWarningCode() == AuthenticationInfo.AUTH_ERROR_NONVERIFIED_EMAIL);
  }
  
  public static void doEmailVerificationWarning() {
    lorlelin.webTop.client.gui.panel.AuthenticationFrame.doEmailVerificationWarning(AuthenticationInfo.authenticatedUsername, AuthenticationInfo.authenticatedPassword);
  }
  
  //===========================================================
  //===========================================================
  private static Logger log = LoggerFactory.getLogger(AuthenticationInfo.class);
  private static final boolean DEBUG = log.isDebugEnabled();
  
  public static void setDialogParentFrame(Frame dialogParentFrame) {
  }
  
  public static void setDialogParentDialog(Dialog dialogParentDialog) {
  }

}
