/*
 * Pairs a version info id with a table of user ids; the table reference is stored and returned as
 * given.
 */
package lorlelin.marketingSystem.d;

import java.util.Hashtable;

class VersionUserIds
{

  Hashtable m_userIds;
  String m_versionInfoId;

  public VersionUserIds(Hashtable userIds, String vid)
  {
    m_userIds = userIds;
    m_versionInfoId = vid;
  }

  public String getVersionInfoId()
  {
    return m_versionInfoId;
  }

  public Hashtable getUserIds()
  {
    return m_userIds;
  }
}
