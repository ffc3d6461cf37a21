/*
 * Declares a keyed settings store for the client. Its typed getters fall back to the default the
 * caller passes, and its setters are paired with a commit step that returns a boolean success
 * flag. Constants give the key names for version, pending update, wrapper install, update
 * priority, application and node settings.
 */
package lorlelin.webTop.client;

/**
 * Access to the webtop properties.
 */
public interface PropertyInterface {
  //==============
  // internal keys
  public static final String PROPERTY_KEY_VERSION_ID = "versionID";
  public static final String PROPERTY_KEY_VERSION_NAME = "versionName";
  public static final String PROPERTY_KEY_READY_FOR_UPDATE = "isReadyForUpdate";
  public static final String PROPERTY_KEY_PENDING_VERSION_ID = "pendingVersionID";
  public static final String PROPERTY_KEY_PENDING_VERSION_NAME = "pendingVersionName";
  public static final String PROPERTY_KEY_INSTALL_WRAPPER = "wrapperServiceInstalled";
  public static final String PROPERTY_KEY_UPDATE_PRIORITY = "updatePriority";
  public static final String PROPERTY_KEY_APPLICATION_ID = "applicationID";
  public static final String PROPERTY_KEY_NODE_ID = "nodeID";

  /**
   * Takes an int default but returns a long, so an implementation can return node IDs wider than
   * int while a default still fits in an int.
   */
  public long getNodeID(int defaultValue);
    
  public String getAlliance(String defaultValue);
  
  public String getSecurityServerURL();
  
  /**
   * Get a generic value from the properties file
   */
  public int getIntValue(String key, int defaultValue);
  
  /**
   * Get a generic value from the properties file
   */
  public String getStringValue(String key, String defaultValue);

  /**
   * Callers can use these generic setters with any key string, not only the constants above.
   */
  public void setIntValue(String key, int value);
  
  public void setStringValue(String key, String value);
  
  public void setBooleanValue(String key, boolean booleanValue);
      
  public boolean commit();  
}
