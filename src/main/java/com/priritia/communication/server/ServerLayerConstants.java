/*
 * Plain holder of compile-time constants shared by the server layer: property-key names, result
 * and error codes, permission operation codes, and waiting-time limits. One value is read from the
 * bundle when the class loads.
 */
package com.priritia.communication.server;

import com.priritia.util.ResourceUtilities;

/**
 * Resource keys, status codes and limits shared by the server layer. The key strings are read from
 * the priritia4 bundle.
 */
public class ServerLayerConstants
{
  /**
   * Values from here to SCALABILITYURLPATH are key names, not the settings themselves.
   */
  public static final String AUTHORIZATION = "Authorization";
  public static final String AUTHENTICATION = "Authentication";
  public static final String DATAOBJECTFINDER = "DataObjectFinder";
  public static final String ACTIONLOGGING = "ActionLogging";
  public static final String SCALABILITYTYPE = "ScalabilityType";
  public static final String SCALABILITYBEGIN = "ScalabilityBegin";
  public static final String SCALABILITYLEN = "ScalabilityLength";
  public static final String SCALABILITYUSERORNODES = "ScalabilityUserOrNodes";
  public static final String AUTHORIZATIONURLPATH = "AuthorizationUrlPath";
  public static final String AUTHENTICATIONURLPATH = "AuthenticationUrlPath";
  public static final String ACTIONLOGGINGURLPATH = "ActionLoggingUrlPath";
  public static final String SECUREDSERVLETPORT = "SecuredServletPort";
  public static final String DATAOBJECTFINDERURLPATH = "DataObjectFinderUrlPath";
  public static final String SCALABILITYURLPATH = "ScalabilityUrlPath";
  /**
   * DataObjectFinderAgent sets response codes 1 and 2, which match FAILUARE and SUCCESS.
   */
  public static final int UNKNOWN = 0;
  public static final int FAILUARE = 1;
  public static final int SUCCESS = 2;
  /**
   * These error codes reuse the values 0 to 2 of the status codes above, so the two sets cannot be
   * told apart if they are stored in the same field.
   */
  public static final int AUTHENTICAION_GENERAL_ERROR = 0;
  public static final int AUTHENTICAION_NO_PERMISSION_ERROR = 1;
  public static final int AUTHENTICAION_HIBERNATE_ERROR = 2;
  public static final int PROTOCOLVERSION = 1;
  public static final String SMTPSERVER = "SMTPServer";
  public static final String SMTPUSER = "SMTPUser";
  public static final String SMTPPASSWORD = "SMTPPassword";
  /**
   * The same bundle name is also written as a literal in the ServerDiscoveryAgent and in the
   * static block below.
   */
  public static final String PRIRITIA4PROPERTIES = "priritia4";
  /**
   * Operation codes start at 1, so 0 matches none of them.
   */
  public static final int GRANTPERMISSIONADD = 1;
  public static final int GRANTPERMISSIONUPDATE = 2;
  public static final int GRANTPERMISSIONREMOVE = 3;
  public static final String GRANTED_PARTICIPANTS_INSERT = "grantedParticipants_insert";
  public static final String GRANTED_PARTICIPANTS_UPDATE = "grantedParticipants_update";
  public static final String GRANTED_PARTICIPANTS_DELETE = "grantedParticipants_DELETE";
  public static final int OLDDATA = 0;
  public static final int WAITING_SERVER_MIN_TIME = 5;
  /**
   * Not a compile-time constant, so other classes read it at run time instead of inlining it the
   * way they inline the literal constants above.
   */
  public static final int WAITING_SERVER_MAX_TIME;
  
  static
  {
    // Runs once at class initialisation, with 90 passed as the fallback argument. A change to the
    // bundle after loading is not picked up.
    WAITING_SERVER_MAX_TIME = ResourceUtilities.getResourceInt("priritia4",
      "WaitingServerMaxTime", 90);
  }
}
