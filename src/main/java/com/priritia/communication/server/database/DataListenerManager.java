/*
 * Maps each key to the routing agents listening for it, and sends change notifications to them. A
 * nested Notification collects changed objects per listening RoutingAgentId through add and put.
 * Its notifyListeners then routes one high-priority system message per listener carrying that
 * listener's objects, and records counters. Each Notification holds its own map, filled from
 * manager.getValues, and must have all its objects added before it is sent.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.StatisticUtils;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract interface DataListenerManager
{
  public abstract void addPair(Object key, Object value);
  
  public abstract void removePair(Object key, Object value);
  
  /**
   * Notification.add iterates the result directly, so an implementation must return a list,
   * possibly empty, never null.
   */
  public abstract List getValues(Object key);
  
  public abstract void notifyListeners(int op, Object obj, Object data, int eventCode);
  
  public abstract Notification createNotifycation(Object server);
  
  public static class Notification
  {
    /**
     * The Class object is looked up by name and cached in ClassLiteralHelper.
     */
    private static Logger log = LoggerFactory.getLogger(ClassLiteralHelper.notificationClass == null ? (ClassLiteralHelper.notificationClass = ClassLiteralHelper.classForName("com.priritia.communication.server.database.DataListenerManager$Notification")) : ClassLiteralHelper.notificationClass);
    /**
     * Read once when the class loads, so a later change to the log level does not switch this
     * debug output on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Plain HashMap that is not synchronized. It maps a listener RoutingAgentId to the list of
     * objects queued for it.
     */
    private final Map listenerToDatas = new HashMap();
    private final DataListenerManager manager;
    private final Object server;
    
    protected Notification(DataListenerManager manager, Object server)
    {
      this.server = server;
      this.manager = manager;
    }
    
    public int size()
    {
      return listenerToDatas.size();
    }
    
    /**
     * Each listener returned for the key gets the object appended. A listener listed twice
     * receives the object twice.
     */
    public void add(Object obj)
    {
      List listeners = manager.getValues(obj);
      Iterator iterator = listeners.iterator();
      while (iterator.hasNext())
      {
        RoutingAgentId listener = (RoutingAgentId)iterator.next();
        put(listener, obj);
      }
    }
    
    /**
     * Example: put(A,x), put(A,y), put(B,x) gives {A:[x,y], B:[x]}, and size() returns 2.
     */
    private void put(RoutingAgentId listenerRaId, Object obj)
    {
      List targets = null;
      if (listenerToDatas.containsKey(listenerRaId)) {
        targets = (List)listenerToDatas.get(listenerRaId);
      } else {
        listenerToDatas.put(listenerRaId, targets = new ArrayList());
      }
      targets.add(obj);
    }
    
    public void notifyListeners(int op, int eventCode)
    {
      // Only op 1 counts as online; every other value is reported as offline.
      boolean isOnline = op == 1;
      String opInfo = isOnline ? "online" : "offline";
      for (Iterator iterator = listenerToDatas.entrySet()
             .iterator(); iterator.hasNext();)
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        RoutingAgentId routingAgentId = (RoutingAgentId)entry.getKey();
        List targets = (List)entry.getValue();
        Message message = CommunicationFactory.getSingleton().createMessage();
        if (DEBUG) {
          log.debug("[" + opInfo + "] notifyListeners src=" + 
            CollectionUtil.toDescription(targets) + 
            " >>> routingAgentId=" + 
            routingAgentId);
        }
        CommunicationUtility.setDestinationRoutingAgent(message, routingAgentId);
        message.addAttribute("isPresence", isOnline);
        message
          .addAttribute("notificationEventCode", eventCode);
        message.addAttribute("notify_timestamp", 
          System.currentTimeMillis());
        // A non-null server that is not Serializable causes a ClassCastException here. The targets
        // ArrayList is Serializable.
        message.addAttribute("updatedData", 
          (Serializable)server);
        message.addAttribute("targetObjects", 
          (Serializable)targets);
        message.addAttribute("SystemMessage", 6);
        message.setPriority(Message.PRIORITY_HIGH);
        InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton()
          .routeMessage(message);
      }
      String itemName = isOnline ? "online" : "offline";
      // Example: an online notification to 3 listeners adds 1 to "online" and 3 to
      // "online-listener". The counters are updated even when the map is empty.
      StatisticUtils.add(itemName, 1);
      itemName = isOnline ? "online-listener" : "offline-listener";
      StatisticUtils.add(itemName, size());
    }
  }
}
