/*
 * Immutable description of one queued report job: its payload, its type, the fully qualified class
 * name of its processor, and the requesting user.
 */
package lorlelin.marketingSystem.d;

import java.util.Date;

public class Job 
{
  private String m_data;
  private String m_type;
  private String m_processorName;
  private int    m_userItemId;
  private long   m_timestamp;
  private String m_username;
  
  public String toString()
  {
    // Joins the fields with colons in a fixed order and shows the creation time as a Date string,
    // e.g. data:type:proc:<date>:name:7.
    return m_data + ":" + m_type + ":" +m_processorName + ":" + 
            new Date(m_timestamp).toString() + ":" + 
            m_username + ":" + m_userItemId;
  }
  
  public Job(String data,String type,String processorName,String username,int userItemId)
  {
    m_data = data;
    m_type = type;
    m_processorName = processorName;
    // Creation time in epoch milliseconds, taken when the job is built rather than when it runs.
    m_timestamp = System.currentTimeMillis();
    m_username = username;
    m_userItemId = userItemId;
  }
  
  public int getUserItemId()
  {
    return m_userItemId;
  }
  
  public String getM_processorName()
  {
    return m_processorName;
  }
  
  public String getM_data()
  {
    return m_data;
  }
  
  public String getM_type()
  {
    return m_type;
  }
  
  public long getM_timestamp()
  {
    return m_timestamp;
  }
  
  public String getM_username()
  {
    return m_username;
  }
}
