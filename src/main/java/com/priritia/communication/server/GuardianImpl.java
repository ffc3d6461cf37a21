/*
 * Counts how many pipes each remote routing agent has open to this server and keeps the central
 * server database in step. The first pipe registers the agent, and closing the last one
 * unregisters it and its participants and sends a notification for the removed ids. Pipe events
 * arrive through the PipeListener callbacks once start adds the singleton to the routing agent.
 * Close handling runs on a worker, and beingClosedPipeMap lets a reconnect of the same agent wait
 * for it. start also launches a background keep-alive loop.
 */
package com.priritia.communication.server;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.DataListenerManager;
import com.priritia.communication.server.database.ParticipantDataListenerManager;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A guardian plays several roles in a cluster of central servers.
 * 1. Guardian is used to propagate various infomation: user presence, alerts, etc.
 * 2. Maintain registered participants and global routing table
 * 
 */
public class GuardianImpl implements PipeListener, Guardian {

    private static Logger log = LoggerFactory
    .getLogger(GuardianImpl.class);

    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * output here on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Created lazily by getGuardianSingleton under the class lock; the private constructor leaves
     * that method as the only way to get an instance.
     */
    protected static Guardian guardianSingleton = null;

    /**
     * Maps each remote RoutingAgentId to an AtomicInteger holding its number of open pipes; an
     * entry is dropped once that count reaches zero and the agent is unregistered.
     */
    private final ConcurrentMap routingagentInfos = new ConcurrentHashMap();

    /**
     * Maps a remote RoutingAgentId to the time its close handler was queued; an entry means a
     * close is still being processed for that agent.
     */
    private final ConcurrentMap beingClosedPipeMap = new ConcurrentHashMap();

    /**
     * Stop flag for the keepalive loop, which runs while this is false.
     */
    private boolean killServer = false;

    public synchronized static Guardian getGuardianSingleton() {
        if (guardianSingleton == null) {
            guardianSingleton = new GuardianImpl();
        }
        return guardianSingleton;
    }

    private GuardianImpl() {
    }

    /**
     * Returns the one shared counter for an agent, creating it at 0 when absent. The check and put
     * run under the map's lock, so two threads asking at once get the same object and the same
     * lock for register and unregister.
     */
    private AtomicInteger getRoutingagentCounter(
            RoutingAgentId routingAgentId) {

        AtomicInteger counter;
        synchronized (routingagentInfos) {
            if (routingagentInfos.containsKey(routingAgentId)) {
                counter = (AtomicInteger) routingagentInfos
                        .get(routingAgentId);
            } else {
                counter = new AtomicInteger(0);
                routingagentInfos.put(routingAgentId, counter);
            }
        }
        return counter;
    }

    private CentralserverService getCentralserverService() {
        return CentralserverServiceImpl
                .getCentralserverServiceSingleton();
    }

    /**
     * Incoming pipe messages are ignored; this class only needs the pipe status callbacks.
     */
    public void receiveMessage(Message message) {

    }

    public void handlePipeClosed(final Pipe pipe) {        
        // Marked before the work is queued, so a reconnect arriving right away already waits in
        // handlePipeConnected.
        beingClosedPipeMap.put(pipe.getRemoteRoutingAgentId(), String
                .valueOf(System.currentTimeMillis()));

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    localHandlePipeClosed(pipe);
                } catch (Exception e) {
                    log.error(e);
                } finally {
                    // Removed in finally, so the waiting connect handler is released even when the
                    // close handling throws.
                    beingClosedPipeMap.remove(pipe
                            .getRemoteRoutingAgentId());
                }
            }
        };

        WorkDistributor.getWorkDistributorSingleton().doWork(2,
                runnable);
    }

    private void localHandlePipeClosed(Pipe pipe) {
        // The server load drops by one for every closed pipe, matching the +1 in
        // handlePipeConnected.
        getCentralserverService().updateCurrentLoad(-1);

        RoutingAgentId remoteId = pipe.getRemoteRoutingAgentId();
        AtomicInteger counter = getRoutingagentCounter(remoteId);
        // Example: with two pipes open the count is 2; the first close gives 1 and changes nothing
        // else, and the second gives 0 and unregisters the agent.
        int count = counter.decrementAndGet();

        log.info("handlePipeClosed(Pipe)! count=" + count + "\n"
                + pipe);
        if (count <= 0) {
            // Locks the same counter object that handlePipeConnected holds while registering, so
            // registration and unregistration of one agent cannot interleave.
            synchronized (counter) {
                try {
                    boolean unregisted = getCentralserverService()
                            .unregisterRoutingagent(remoteId);
                    // Returning here also skips the counter removal below, so the entry stays in
                    // routingagentInfos.
                    if (!unregisted) {
                        return;
                    }

                    List participants = getCentralserverService()
                            .getParticipantsByRoutingAgentId(remoteId);
                    // Notifications are issued in the name of the local central server's routing
                    // agent.
                    DataListenerManager.Notification notification = ParticipantDataListenerManager
                            .getDataListenerSingleton()
                            .createNotifycation(
                                    getCentralserverService()
                                            .getLocalCentralserver()
                                            .toRoutingAgentId());
                    if (participants != null) {
                        for (Iterator iterator = participants.iterator(); iterator
                                .hasNext();) {
                            Participant participant = (Participant) iterator
                                    .next();
                            // Only participants that this call actually unregistered are added, so
                            // ids already gone are not announced again.
                            if (getCentralserverService()
                                    .unregisterParticipant(
                                            participant.toParticipantId())) {
                                notification.add(participant
                                        .toParticipantId());
                            }
                        }
                    } else {
                        log.warn("participants is null!\n" + pipe);
                    }
                    // An empty notification is never sent.
                    if (notification.size() > 0) {
                        notification.notifyListeners(
                                2,
                                pipe.getCloseEvent());
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }
            // Removing the counter makes the next connect of this agent start a fresh counter at
            // 0, so it registers again.
            routingagentInfos.remove(remoteId);
        }
    }

    public void handlePipeConnected(Pipe pipe) {
        RoutingAgentId remoteId = pipe.getRemoteRoutingAgentId();
        int waitCount = 0;

        // wait for a pending close handler of the same routing agent
        while (beingClosedPipeMap.containsKey(remoteId)) {
            log.warn("pipe closed listener being execcuted now!");
            waitCount++;
            WorkDistributor.sleep(100);

            if (waitCount > 20) {
                log
                        .warn("wait 2 seconds for pipe close end, it is timeout, break");
                beingClosedPipeMap.remove(remoteId);
                break;
            }
        }

        try {
            getCentralserverService().updateCurrentLoad(1);
            AtomicInteger counter = getRoutingagentCounter(remoteId);
            // getAndIncrement returns the value before the increment, so 0 means this is the
            // agent's first open pipe and the only one that registers it.
            int count = counter.getAndIncrement();

            log.info("handlePipeConnected! count=" + count + "\n"
                    + pipe);
            if (count == 0) {

                synchronized (counter) {

                    getCentralserverService().registerRoutingagent(
                            remoteId);
                }
            }
        } catch(Exception ex) {
            log.error(ex);
        }
    }

    /**
     * Subscribes to pipe status events from the routing agent, then starts the keep-alive loop on
     * a worker.
     */
    public void start() {
        InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton()
                .addPipeCommunicationStatusListener(this);
        
        startCentralServerKeepALive();
        
        log.info("===== Guardian starts.");
    }

    /**
     * a RoutingAgentId send out a presence export subscription request
     * so add it to the guardian delegate's subscription list.
     * and notify the rid if the pid was in this guardian's BST
     */
    public void addPresenceSubscription(RoutingAgentId rid,
            ParticipantId interestingPid) {

        // The guard skips building the debug string when debug output is off.
        if (DEBUG) {
            log.debug("addPresenceSubscription: " + rid.getName()
                    + ", pid=" + interestingPid.getName());
        }
        try {
            // Records that rid wants presence updates about interestingPid; errors are logged and
            // not passed to the caller.
            ParticipantDataListenerManager
                    .getDataListenerSingleton().addPair(
                            interestingPid, rid);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * check if this user is in this guardian's BST
     */
    public boolean isPresent(ParticipantId participantId) {
        // Presence is answered by the central server database, not by state held here.
        return getCentralserverService().isPresent(participantId);
    }

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    public void handleParticipantRegistered(RoutingAgentId routingAgentId,
            List participantIds) {

        log
                .info("enter method:handleParticipantRegistered(RoutingAgentId "
                        + routingAgentId.getName()
                        + ", List participantIds="
                        + StringUtil.toString(participantIds));

        if (DEBUG) {
            log.debug("handleParticipantRegistered:\n" + "raid="
                    + routingAgentId + ", pid="
                    + StringUtil.toString(participantIds));
        }

        // The stopwatch stops after the registration loop, so notification time is not part of the
        // measurement.
        StopWatch stopWatch = new StopWatch("ParticipantReg.1.1(handle)");
        stopWatch.begin();

        {
            DataListenerManager.Notification notification = ParticipantDataListenerManager
                    .getDataListenerSingleton().createNotifycation(
                            getCentralserverService()
                                    .getLocalCentralserver()
                                    .toRoutingAgentId());
            for (Iterator iterator = participantIds.iterator(); iterator
                    .hasNext();) {
                ParticipantId participantId = (ParticipantId) iterator
                        .next();
                // register returns true only when it changed something, and only those ids go into
                // the notification.
                if (getCentralserverService().register(
                        participantId, routingAgentId)) {
                    notification.add(participantId);
                }
            }
            stopWatch.end();

            if (notification.size() > 0) {
                notification.notifyListeners(
                        1,
                        2);
            }
        }
    }

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    public void handleParticipantRegistered(RoutingAgentId routingAgentId,
            ParticipantId participantId) {

        log
                .info("enter method:handleParticipantRegistered(RoutingAgentId "
                        + routingAgentId.getName()
                        + ", ParticipantId participantId="
                        + participantId.getName());
        // Wraps the single id in a one-element list and reuses the list version, so both overloads
        // behave the same.
        List pids = new ArrayList(1);
        pids.add(participantId);
        handleParticipantRegistered(routingAgentId, pids);
    }

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    public void handleParticipantUnRegistered(RoutingAgentId rid,
            List participantIds) {

        if (DEBUG) {
            log.debug("handleParticipantRegistered:\n" + "raid=" + rid
                    + ", pid=" + StringUtil.toString(participantIds));
        }

        DataListenerManager.Notification notification = ParticipantDataListenerManager
        .getDataListenerSingleton().createNotifycation(
                getCentralserverService().getLocalCentralserver()
                        .toRoutingAgentId());        
        for (Iterator iterator = participantIds.iterator();
            iterator
                    .hasNext();) {
            ParticipantId participantId = (ParticipantId) iterator
                    .next();
            // Only ids that were actually unregistered are announced; the rid argument plays no
            // part in the removal.
            if(getCentralserverService().unregisterParticipant(participantId)) {
                notification.add(participantId);
            }
        }
        
        if(notification.size() > 0) {
            notification.notifyListeners(2,
                3);
        }        
    }

    /**
     * if there is someone other who is interested in the participantId
     * publish this message to them.
     */
    public void handleParticipantUnRegistered(RoutingAgentId rid,
            ParticipantId participantId) {

        // Same one-element list wrapping as the single-id register method.
        List pids = new ArrayList(1);
        pids.add(participantId);
        handleParticipantUnRegistered(rid, pids);
    }

    /**
     * a RoutingAgentId cancels a presence export subscription
     * so remove it from the guardian delegate's subscription list.
     */
    public void removePresenceSubscription(RoutingAgentId rid,
            ParticipantId participant) {

        if (DEBUG) {
            log.debug("removePresenceSubscription: " + rid.getName()
                    + ", pid=" + participant.getName());
        }
        try {
            // Errors are logged and swallowed, so the caller cannot tell whether the pair was
            // removed.
            ParticipantDataListenerManager
                    .getDataListenerSingleton().removePair(participant,
                            rid);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    private void startCentralServerKeepALive() {
        try {            
            // The loop never returns on its own, so it must run on a worker thread and not block
            // start.
            Runnable runnable = new Runnable() {
                public void run() {
                    keepalive();
                }
            };
            
            WorkDistributor.getWorkDistributorSingleton().doWork(2,
                runnable);
        } catch(Exception ex) {
            log.error(ex);
        }
    }

    private void keepalive() {
        // With the default of 60000 ms the loop sleeps 58000 ms, 2 seconds less than the
        // configured interval.
        long interval = ResourceUtilities.getResourceInt("priritia4",
            "CentralServerKeepAliveInterval", 60000) 
                - 2000L;
        
        // Exceptions from sleep or keepAlive are discarded, and the loop goes on to the next
        // interval.
        while(!killServer) {
            try {
                Thread.sleep(interval);
                getCentralserverService().keepAlive();
            } catch(Exception ex){}
        }
    }
}
