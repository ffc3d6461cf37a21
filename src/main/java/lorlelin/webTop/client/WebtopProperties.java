/*
 * Wraps one PropertyFile loaded from the path that AppRegistry gives for the configuration file,
 * and shares it through a lazily created singleton. Each named getter or setter passes a fixed
 * key, and for some a fixed default, to that file. Generic accessors take arbitrary keys. Changes
 * are written out through commitToFile or commit. Keys come both from PropertyInterface and from
 * constants declared here, so the two sets must not reuse the same string.
 */
package lorlelin.webTop.client;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.AppRegistry;

/**
 * This class gives access to the webtop properties stored in the
 * configuration file.
 */
public class WebtopProperties implements PropertyInterface {
  //===========================================================
  private static WebtopProperties webtopProperties = null;

  /** Retrieves the WebtopProperties object making sure to parse and read the
   *  configuration file only once */
  public static synchronized WebtopProperties getWebtopProperties() {
    // The first successful instance is cached, and because the method is synchronized only one
    // thread can build it.
    if (webtopProperties != null) {
      return webtopProperties;
    }

    // If construction throws, for example because even the empty PropertyFile fallback fails, the
    // field stays null, a message is printed and null is returned. The next call then tries again
    // instead of caching a failure.
    try {
      webtopProperties = new WebtopProperties();
    } catch (Exception e) {
      System.out.println("WebtopProperties: could not open file");
    }
    if (webtopProperties != null && webtopProperties.propertyFile != null) {
      return webtopProperties;
    }
    return null; // if loading the configuration file failed
  }

  /** Constructor is private so can only be created through getWebtopProperties() method */
  private WebtopProperties() throws Exception {
    // The field initializer for propertyFile runs before this body, so its null default never
    // overwrites the loaded file.
    loadPropertyFile();
  }

  /** Loads the configuration file, falling back to an empty property file
   * if it cannot be read */
  public void loadPropertyFile() throws Exception {
    // An unreadable configuration file does not fail startup. The object gets an empty
    // PropertyFile, so every getter returns its default until values are set. Calling this again
    // replaces the current PropertyFile object, and any uncommitted changes held in the old one go
    // with it.
    try {
      propertyFile = new PropertyFile(AppRegistry.getConfigurationFileStr());
    } catch (Exception e) {
      propertyFile = new PropertyFile();
    }
  }
  
  private PropertyFile propertyFile = null;

  //==============
  // internal keys
  public static final String PROPERTY_KEY_SECURITY_SERVER_URL = "ssUrl";
  public static final String PROPERTY_KEY_MARKETING_URL = "mktUrl";
  public static final String PROPERTY_KEY_CONNECTION_SERVER_NAME = "csName";
  public static final String PROPERTY_KEY_CONNECTION_SERVER_PORT = "csPort";
  public static final String PROPERTY_KEY_AUTH_CODE = "authCode";
  public static final String PROPERTY_KEY_CONNECTION_ID = "connectionID";
  public static final String PROPERTY_KEY_KEY_ID = "keyID";
  public static final String PROPERTY_KEY_CAN_ID = "canID";
  public static final String PROPERTY_KEY_CAN_USER_TYPE_ID = "canUserTypeID";
  public static final String PROPERTY_KEY_ALLIANCE = "alliance";
  public static final String PROPERTY_KEY_PANASONIC_CAMERA = "panasonicCamera";
  public static final String PROPERTY_KEY_DOING_REG_RESTART = "doingRegistrationRestart";
  public static final String PROPERTY_KEY_APPLET_FLAG = "isApplet";

  /**
   * Returns false when the key is absent, for example after the empty-file fallback.
   */
  public boolean isDoingRegistrationRestart() {
    return propertyFile.getBooleanValue(PROPERTY_KEY_DOING_REG_RESTART, false);
  }

  public void setDoingRegistrationRestart(boolean isDoingInstallRestart) {
    propertyFile.setBooleanValue(PROPERTY_KEY_DOING_REG_RESTART, isDoingInstallRestart);
  }

  public String getUpdatePriority() {
    // Returns "external_user" when no priority has been stored.
    return propertyFile.getStringValue(PropertyInterface.PROPERTY_KEY_UPDATE_PRIORITY, "external_user");
  }

  public void setUpdatePriority(String newPriorityString) {
    propertyFile.setStringValue(PropertyInterface.PROPERTY_KEY_UPDATE_PRIORITY, newPriorityString);
  }

  public boolean isApplet() {
    // Returns false unless the applet flag was stored as true.
    return propertyFile.getBooleanValue(PROPERTY_KEY_APPLET_FLAG,false);
  }

  public void setApplet(boolean applet) {
    propertyFile.setBooleanValue(PROPERTY_KEY_APPLET_FLAG,applet);
  }

  public int getApplicationID() {
    // Returns -1 when no application ID is stored, so callers can tell an unset value from a real
    // ID.
    return propertyFile.getIntValue(PropertyInterface.PROPERTY_KEY_APPLICATION_ID, -1);
  }

  public int getAuthCode(int defaultValue) {
    // Unlike getApplicationID, the caller chooses the fallback here.
    return propertyFile.getIntValue(PROPERTY_KEY_AUTH_CODE, defaultValue);
  }

  public void setAuthCode(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_AUTH_CODE,value);
  }
  
  public void setApplicationID(int newApplicationID) {
    propertyFile.setIntValue(PropertyInterface.PROPERTY_KEY_APPLICATION_ID, newApplicationID);
  }

  public String getAlliance(String defaultValue) {
    return propertyFile.getStringValue(PROPERTY_KEY_ALLIANCE, defaultValue);
  }

  public String getSecurityServerURL() {
    // Returns an error text instead of null when the key is missing, so callers get a non-null
    // string that is not a usable URL.
    return propertyFile.getStringValue(PROPERTY_KEY_SECURITY_SERVER_URL, "ERROR- couldn't load properties");
  }

  /**
   * get the MarketingUrl
   */
  public String getMarketingUrl(String defaultValue) {
    return propertyFile.getStringValue(PROPERTY_KEY_MARKETING_URL, defaultValue);
  }

  /**
   * @param defaultValue
   * @return the server name
   */
  public String getConnectionServerName(String defaultValue) {
    return propertyFile.getStringValue(PROPERTY_KEY_CONNECTION_SERVER_NAME, defaultValue);
  }

  /**
   * get the connection server port
   */
  public int getConnectionServerPort(int defaultValue) {
    return propertyFile.getIntValue(PROPERTY_KEY_CONNECTION_SERVER_PORT, defaultValue);
  }

  /**
   * get the nodeID
   */
  public long getNodeID(int defaultValue) {
    // The int default is widened to long for getLongValue, so an unset node ID comes back as, for
    // example, -1L when -1 is passed.
    return propertyFile.getLongValue(PropertyInterface.PROPERTY_KEY_NODE_ID, defaultValue);
  }

  /**
   * get the keyID
   */
  public int getKeyID(int defaultValue) {
    return propertyFile.getIntValue(PROPERTY_KEY_KEY_ID, defaultValue);
  }

  /**
   * get the connectionID
   */
  public int getConnectionID(int defaultValue) {
    return propertyFile.getIntValue(PROPERTY_KEY_CONNECTION_ID, defaultValue);
  }

  /**
   * get the canUserTypeID
   */
  public int getCanUserTypeID(int defaultValue) {
    return propertyFile.getIntValue(PROPERTY_KEY_CAN_USER_TYPE_ID, defaultValue);
  }

  /**
   * get the canID
   */
  public int getCanID(int defaultValue) {
    return propertyFile.getIntValue(PROPERTY_KEY_CAN_ID, defaultValue);
  }
  
  public int getVersionID(int defaultValue) {
    return propertyFile.getIntValue(PropertyInterface.PROPERTY_KEY_VERSION_ID, defaultValue);
  }

  public String getVersionName(String defaultValue) {
    return propertyFile.getStringValue(PropertyInterface.PROPERTY_KEY_VERSION_NAME, defaultValue);
  }
  
  public int getPendingVersionID(int defaultValue) {
    return propertyFile.getIntValue(PropertyInterface.PROPERTY_KEY_PENDING_VERSION_ID, defaultValue);
  }
  public String getPendingVersionName(String defaultValue) {
    return propertyFile.getStringValue(PropertyInterface.PROPERTY_KEY_PENDING_VERSION_NAME, defaultValue);
  }
  public boolean getIsReadyForUpdate(boolean defaultValue) {
    return propertyFile.getBooleanValue(PropertyInterface.PROPERTY_KEY_READY_FOR_UPDATE, defaultValue);
  }  
  
  public boolean getAllowPanasonicCamera(boolean defaultValue) {
    return propertyFile.getBooleanValue(PROPERTY_KEY_PANASONIC_CAMERA, defaultValue);
  }

  // setters
  public void setAlliance(String value) {
    propertyFile.setStringValue(PROPERTY_KEY_ALLIANCE,value);
  }
  
  /**
   * set the nodeID
   */
  public void setNodeID(int value) {
    // Accepts only an int, so node IDs stored through this setter stay within int range, even
    // though getNodeID reads them back as long.
    propertyFile.setIntValue(PropertyInterface.PROPERTY_KEY_NODE_ID,value);
  }

  /**
   * set the connectionID
   */
  public void setConnectionID(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_CONNECTION_ID,value);
  }

  /**
   * set the canUserTypeID
   */
  public void setCanUserTypeID(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_CAN_USER_TYPE_ID,value);
  }

  /**
   * set the keyID
   */
  public void setKeyID(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_KEY_ID,value);
  }

  /**
   * set the canID
   */
  public void setCanID(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_CAN_ID,value);
  }

  
  /**
   * set port
   */
  public void setConnectionServerPort(int value) {
    propertyFile.setIntValue(PROPERTY_KEY_CONNECTION_SERVER_PORT,value);
  }
  
  /**
   * set Name
   */
  public void setConnectionServerName(String value) {
    propertyFile.setStringValue(PROPERTY_KEY_CONNECTION_SERVER_NAME,value);
  }
  
  public void setVersionID(int value) {
    propertyFile.setIntValue(PropertyInterface.PROPERTY_KEY_VERSION_ID,value);
  }
  
  public void setVersionName(String value) {
    propertyFile.setStringValue(PropertyInterface.PROPERTY_KEY_VERSION_NAME, value);
  }
  
  public void setPendingVersionID(int value) {
    propertyFile.setIntValue(PropertyInterface.PROPERTY_KEY_PENDING_VERSION_ID, value);
  }
  public void setPendingVersionName(String value) {
    propertyFile.setStringValue(PropertyInterface.PROPERTY_KEY_PENDING_VERSION_NAME, value);
  }
  public void setIsReadyForUpdate(boolean isReadyForUpdate) {
    propertyFile.setBooleanValue(PropertyInterface.PROPERTY_KEY_READY_FOR_UPDATE, isReadyForUpdate);
  }

  /**
   * Get a generic value from the properties file
   */
  public int getIntValue(String key, int defaultValue) {
    // The generic getters let callers read keys beyond the named ones. They use the same file, so
    // the named and generic accessors see each other's values.
    return propertyFile.getIntValue(key, defaultValue);
  }
  
  /**
   * Get a generic value from the properties file
   */
  public String getStringValue(String key, String defaultValue) {
    return propertyFile.getStringValue(key, defaultValue);
  }
  /**
   * commit all changes to file
   */
  public boolean commitToFile() {
    // Always returns true after asking the property file to write. The property file's own outcome
    // is not passed on to the caller.
    propertyFile.commitToFile();
    return true;
  }

  /**
   * Returns the underlying property file
   */
  public PropertyFile getPropertyFile() {
    // Exposes the live PropertyFile itself. Changes made through it are the same changes the
    // accessors here see and commitToFile writes.
    return propertyFile;
  }

  public void setIntValue(String key, int value)
  {
    // Writes under any key, so a mistyped key creates a new entry instead of updating the intended
    // one.
    propertyFile.setIntValue(key, value);   
  }
  
  public void setStringValue(String key, String value)
  {
    propertyFile.setStringValue(key, value);
  }
  
  public void setBooleanValue(String key, boolean booleanValue)
  {
    propertyFile.setBooleanValue(key, booleanValue);
  }
      
  public boolean commit() {
    // Satisfies PropertyInterface by delegating to commitToFile, so this too always reports true.
    return commitToFile();
  }  
}
