/*
 * Turns presence notifications into online and offline calls on each named participant's presence
 * listeners, with the participant manager called last. Suppose an online notice arrives for a
 * participant that the user presence manager already reports as present. Listeners then get
 * offline first, the participant is stored in offlineCacheHashMap, and a task scheduled on the
 * work distributor later calls processOnline. processOnline sends online again only if no offline
 * notice removed the entry in the meantime. Responses go to the synchronizing agent, and
 * localNotifyAllListener is a static path that notifies presence listeners directly.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorlelin.webTop.client.apps.main.UserPresenceManager;

public class PresenceSystemMessageManager implements MessageListener
{
    private static Logger log =
      LoggerFactory.getLogger(PresenceSystemMessageManager.class);
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * These names are indexed by notificationEventCode for the log line; a code outside 0 to 6 is
     * logged as its number.
     */
    final private static String[] pipeClosedEvents=new String[]{"unknown","pipeClosed","ParticipantRegistered","ParticipantUnRegistered","pipeClosed_Reconnect","pipeClosed_KeepAlive","pipeClosed_IOException"};
    /**
     * This value is passed to the work distributor when scheduling processOnline; 60000 is the
     * fallback given to the resource lookup.
     */
    private int offlineAndOnlineDelay = ResourceUtilities.getResourceInt(
            "priritia4", "OfflineAndOnlineDelay", 60000);
    /**
     * receiveMessage and the scheduled processOnline task both use this map. Each key and its
     * value are the same name-only ParticipantId, and an entry means an online is still owed.
     */
    private ConcurrentHashMap offlineCacheHashMap=new ConcurrentHashMap(50);

    public void receiveMessage(Message message, Channel assocChannel)
    {
        if (SystemMessageManager.isSystemResponseMessage(message))
        {
            SystemSynchronizingAgent.getSingleton().receiveMessage(
                    message,
                    null);
            return;
        }
        boolean online = message.getBooleanAttribute(
            "isPresence");
        int eventCode = message.getIntegerAttribute("notificationEventCode");
        long notifyTimeStamp = message.getLongAttribute("notify_timestamp");
        long currenttimeStamp = System.currentTimeMillis();
        List participantIds = new ArrayList();
        // A message may name one participant in targetObject, several in targetObjects, or both,
        // and all of them are merged. If none is given, the loop below does nothing.
        ParticipantId pid = (ParticipantId) message.getAttribute(
            "targetObject");
        if (pid != null)
        {
            participantIds.add(pid);
        }
        List pids = (List) message.getAttribute("targetObjects");
        if (pids != null)
        {
            participantIds.addAll(pids);
        }

        String status = online?"ONLINE":"OFFLINE";
        String eventName = "";
        if(eventCode>=0 && eventCode<pipeClosedEvents.length)
        {
            eventName = pipeClosedEvents[eventCode];
        }
        else
        {
            eventName = String.valueOf(eventCode);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<<< ")
          .append(eventName)
          .append(", ")
          .append(status)
          .append(" >>>")
          .append(CollectionUtil.toDescription(participantIds))
          .append("\nNotifyTime:")
          .append(notifyTimeStamp)
          .append(", ClientReceivedTime:")
          .append(currenttimeStamp);
        // A timestamp of -1 leaves out the delay. Otherwise the delay is whole seconds by integer
        // division: notified at 1000 and received at 4500 gives 3 Seconds.
        if(notifyTimeStamp!=-1L)
        {
            sb.append(", delay:")
              .append((currenttimeStamp-notifyTimeStamp)/1000)
              .append(" Seconds");
        }
        log.info(sb.toString());
        final List needOnlineAgain = new ArrayList(5);
        Iterator pidi = participantIds.iterator();
        while (pidi.hasNext())
        {
            ParticipantId participantId = (ParticipantId) pidi.next();
            // The listener list is copied before the participant manager is appended, so the
            // presence manager's own list is not changed and the participant manager is notified
            // last.
            List listeners = new ArrayList(
                CommunicationFactory.getSingleton().
                getPresenceManagerSingleton().getPresenceListeners(
                    participantId));
            listeners.add(listeners.size(),
                          CommunicationFactory.getSingleton().
                          getParticipantManagerSingleton());
            boolean isOnline = online;
            // This ParticipantId is built from the name alone and is used for the presence check,
            // the cache and the re-online list. Listeners still receive the original
            // participantId.
            ParticipantId tmpParticipantId = new ParticipantId(participantId.getName());
            if(isOnline==true)
            {
                if(UserPresenceManager.getSingleton().isPresent(tmpParticipantId.getName()))//is already online
                {
                    if(DEBUG)log.debug("Send offline at first when receive online because the current status is online. participant:"+participantId+"\n listener:"+listeners);
                    // Switching to offline here means listeners see an offline before the later
                    // online from processOnline.
                    isOnline=false;
                    needOnlineAgain.add(tmpParticipantId);
                    offlineCacheHashMap.put(tmpParticipantId,tmpParticipantId);
                }
            }
            else
            {
                // An offline notice cancels any pending re-online, because processOnline skips
                // names that are no longer in the cache.
                offlineCacheHashMap.remove(tmpParticipantId);
            }

            Iterator li = listeners.iterator();
            while (li.hasNext())
            {
                PresenceListener listener = (PresenceListener) li.next();
                if(DEBUG)log.debug("Send "+isOnline+" to participant:"+participantId+"\n listener:"+listener);
                if (isOnline)
                {
                    listener.online(participantId);
                }
                else
                {
                    listener.offline(participantId);
                }
            }
        }

        if(!needOnlineAgain.isEmpty())
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                   processOnline(needOnlineAgain);
                }
            };
            // One task handles all the participants collected from this message.
            WorkDistributor.getWorkDistributorSingleton().
               doWork(1, runnable, offlineAndOnlineDelay);
        }
    }

    public void handleException(Exception exception)
    {
        log.error("",exception);
    }

    private void processOnline(List participantIds)
    {
        Iterator iterator = participantIds.iterator();
        while(iterator.hasNext())
        {
            ParticipantId participantId = (ParticipantId)iterator.next();
            try
            {
                // A missing entry means an offline arrived after the task was scheduled, so online
                // is not sent again.
                Object obj = offlineCacheHashMap.get(participantId);
                if(obj==null)
                {
                    continue;
                }
                List listeners = new ArrayList(
                    CommunicationFactory.getSingleton().
                    getPresenceManagerSingleton().getPresenceListeners(
                        participantId));
                listeners.add(listeners.size(),
                              CommunicationFactory.getSingleton().
                              getParticipantManagerSingleton());
                Iterator li = listeners.iterator();
                while (li.hasNext())
                {
                    PresenceListener listener = (PresenceListener) li.next();
                    if(DEBUG)log.debug("Send online again. participant:"+participantId+"\n listener:"+listener);
                    listener.online(participantId);
                }
            }
            finally
            {
                // Removal is in finally so the entry is cleared even when a listener throws. That
                // exception still leaves this method, and the remaining participants are not
                // processed.
                offlineCacheHashMap.remove(participantId);
            }
        }
    }

    /**
     * Notifies only the presence manager's listeners, without the participant manager and without
     * the offline-then-online handling. A null list returns quietly, and any exception is logged
     * as a warning rather than thrown.
     */
    public static void localNotifyAllListener(ParticipantId participantId, boolean online)
    {
        try
        {
            List listeners =
                CommunicationFactory.getSingleton().getPresenceManagerSingleton().
                   getPresenceListeners(participantId);
            if(listeners==null)
            {
                return;
            }
            Iterator li = listeners.iterator();
            while(li.hasNext())
            {
                PresenceListener listener = (PresenceListener)li.next();
                if(online)
                {
                    listener.online(participantId);
                }
                else
                {
                    listener.offline(participantId);
                }
            }
        }
        catch (Exception e)
        {
            log.warn(e);
        }
    }
}
