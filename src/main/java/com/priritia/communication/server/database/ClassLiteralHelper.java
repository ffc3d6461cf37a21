package com.priritia.communication.server.database;

// Caches the class looked up by name for DataListenerManager.Notification.
class ClassLiteralHelper
{
  static Class notificationClass;
  
  /**
   * Keeps the ClassNotFoundException as the cause of an unchecked error, so static initializers
   * need no checked handling.
   */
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
