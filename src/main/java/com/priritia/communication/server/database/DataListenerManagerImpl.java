/*
 * Base for listener managers that supplies the send path. notifyListeners wraps the data in a new
 * Notification, collects the listeners of obj, and routes messages only when at least one listener
 * was found. Subclasses provide addPair, removePair and getValues.
 */
package com.priritia.communication.server.database;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

abstract class DataListenerManagerImpl
  implements DataListenerManager
{
  static Class dataListenerManagerImplClass;
  /**
   * The Class object is looked up by name once and cached in the static field above.
   */
  private static Logger log = LoggerFactory.getLogger(dataListenerManagerImplClass == null ? (dataListenerManagerImplClass = classForName("com.priritia.communication.server.database.DataListenerManagerImpl")) : dataListenerManagerImplClass);
  
  public void notifyListeners(int op, Object obj, Object data, int eventCode)
  {
    DataListenerManager.Notification notification = createNotifycation(data);
    notification.add(obj);
    // With no listeners nothing is routed and the online/offline counters are not updated.
    if (notification.size() > 0) {
      notification.notifyListeners(op, eventCode);
    }
  }
  
  /**
   * Each call returns a fresh Notification, so notifications never share their listener map.
   */
  public DataListenerManager.Notification createNotifycation(Object server)
  {
    return new DataListenerManager.Notification(this, server);
  }
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
    }
  }
}
