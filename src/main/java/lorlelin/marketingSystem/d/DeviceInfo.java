/*
 * Immutable record of string identifiers for one device, its node, its owning user with username
 * and email, and its version info. The constructor sets every field and the getters only read them
 * back.
 */
package lorlelin.marketingSystem.d;

class DeviceInfo
{

  private String m_nodeId;
  private String m_email;
  private String m_username;
  private String m_versionInfoId;
  private String m_userItemID;
  private String m_deviceItemId;
  private String m_deviceName;
  private String m_nodeName;

  /**
   * Arguments are positional and do not follow the field order: the first is the device item id,
   * the second the device name, and the node id comes last.
   */
  public DeviceInfo(String id,
          String name,
          String nodeName,
          String userItemID,
          String versionInfoId,
          String username,
          String email,
          String nodeId)
  {
    m_deviceName = name;
    m_deviceItemId = id;
    m_nodeName = nodeName;
    m_userItemID = userItemID;
    m_versionInfoId = versionInfoId;
    m_username = username;
    m_email = email;
    m_nodeId = nodeId;
  }

  public String getNodeName()
  {
    return m_nodeName;
  }

  public String getDeviceName()
  {
    return m_deviceName;
  }

  public String getDeviceId()
  {
    return m_deviceItemId;
  }

  public String getUserItemID()
  {
    return m_userItemID;
  }

  public String getVersionInfoId()
  {
    return m_versionInfoId;
  }

  public String getUsername()
  {
    return m_username;
  }

  public String getEmail()
  {
    return m_email;
  }

  public String getNodeId()
  {
    return m_nodeId;
  }
}
