/*
 * Connects a local file-system supplier to remote participants. File actions arriving over
 * channels are validated and handed to the supplier, and actions the supplier emits are sent back
 * over the matching channel. Channel events fill a table, keyed by local device name, of
 * DeviceInfo objects that hold channels keyed by source participant name and encryption flag;
 * addDevice must come first for a destination's channels to be kept. Each new source gets a
 * presence listener, and when that source goes offline its channels are closed, its session is
 * removed from the supplier, and its listener and security cache entry are dropped. Actions travel
 * as numbered message attributes, packed when they are Packable.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelListener;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.RemoveSessionRequest;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SingleDestinationDevice implements MessageListener, ChannelListener, PresenceListener, FileActionListener {
    private static final Log log =
        LogFactory.getLog(SingleDestinationDevice.class);
    /**
     * Read once when the class loads, so a later change to the log level does not switch these
     * debug lines on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    private final FileSystemInterface supplier;
    /**
     * Maps local device name to DeviceInfo; a concurrent map, so channel events, presence
     * callbacks and sends can read it while addDevice and removeDevice change it.
     */
    private final ConcurrentHashMap deviceInfoTable = new ConcurrentHashMap(10);
    /**
     * Sources that already have a presence listener; add returns true only for a new source, and
     * offline removes the source so that, when it returns, it is registered again.
     */
    private final Set sourceUsers = Collections.synchronizedSet(new HashSet(10));

    /**
     * The shared channel manager, fetched once in the constructor and used for every listener
     * registration here.
     */
    private ChannelManager channelManager;

    /**
     * Counts of created and destroyed channels, used only in log lines.
     */
    private AtomicInteger channelCreatedCount = new AtomicInteger();
    private AtomicInteger channelDestroyedCount = new AtomicInteger();

    /**
     * Subscribes to the supplier's outgoing file actions and to all channel events; listening for
     * a device's messages starts later, in addDevice.
     */
    public SingleDestinationDevice(FileSystemInterface supplier){
        channelManager = CommunicationFactory.getSingleton().getChannelManagerSingleton();
        this.supplier = supplier;
        this.supplier.addFileActionListener(this);
        channelManager.addChannelListener(this);
    }

    /**
     * Synchronized with removeDevice; a name already present is left as it is, so a repeated add
     * does not register a second message listener.
     */
    public synchronized void addDevice(LocalParticipant deviceLocalParticipant) {
        String deviceKey = deviceLocalParticipant.getParticipantId().getName();
        if ( ! deviceInfoTable.containsKey(deviceKey) ) {
            channelManager.addMessageListener(deviceLocalParticipant.getParticipantId(), this);
            DeviceInfo deviceInfo = new DeviceInfo( deviceLocalParticipant );
            deviceInfoTable.put(deviceKey, deviceInfo );
        }
    }

    /**
     * Closes the device's channels, then removes it and stops listening for its messages; an
     * unknown device is ignored.
     */
    public synchronized void removeDevice(LocalParticipant deviceLocalParticipant) {
        String deviceKey = deviceLocalParticipant.getParticipantId().getName();
        DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(deviceKey);
        if ( deviceInfo != null ) {
            deviceInfo.closeAllChannels();
            deviceInfoTable.remove(deviceKey);
            channelManager.removeMessageListener(deviceLocalParticipant.getParticipantId(), this);
        }
    }


    /**
     * Any failure of the LAN check counts as off the LAN, so the encryption rules still apply.
     */
    private boolean isOnLAN(Channel channel){
        assert (channel != null);
        assert (channel.getDestinations() != null);

        boolean channelOnLAN = false;
        try {
            channelOnLAN = channel.isOnLAN( channel.getSource() );
        } catch (Exception e) {
            log.error("Error: Could not determine whether channel was on LAN.");
        }
        return channelOnLAN;
    }

    /**
     * Device recieve messages this is the device that receives messages
     * from other devices
     *
     * @param message The message received
     * @param channel The channel where the message received
     */
    @Override
    public void receiveMessage(Message message, Channel channel) {
        // File actions are stored under consecutive index attributes "0", "1", ...
        List receiveActionList = new ArrayList();
        Object fileAction;
        // The loop stops at the first missing index: actions at "0", "1" and "2" give three
        // entries, while a gap after "1" drops everything beyond it.
        for ( int idx = 0; (fileAction = message.getAttribute(Integer.toString(idx))) != null; idx++ ) {
            if ( fileAction instanceof PackedClass ) {
                fileAction = ((PackedClass)fileAction).unpack();
            }
            receiveActionList.add(fileAction);
        }
        // A message with no "0" attribute carries no file actions and is ignored.
        if ( receiveActionList.size() == 0 )
            return;
        boolean channelEncrypted = channel.isEncrypted();
        String sourceParticipantName = channel.getSource().getName();
        SessionIdentifier sessionIdentifier = Common.getCommonSessionIdentifier(receiveActionList);
        if ( sessionIdentifier == null ) {
            log.error("Error: All messages must be from same session.");
            return;
        }
        // The session must belong to the channel's source: actions for session userA on a channel
        // from userB are rejected, which also lets receiveFileActions reply over the channel keyed
        // by that session name.
        if ( ! sourceParticipantName.equals(
            sessionIdentifier.getSessionName()) ) {
            log.error("Error: Session does not match Participant of channel source.");
            return;
        }
        String destinationName = Common.getCommonDestinationName(receiveActionList);
        if ( destinationName == null ) {
            log.error("Error: All messages must be for same destination device.");
            return;
        }
        // A LAN channel waives encryption: a list that needs encryption passes on an unencrypted
        // LAN channel but is rejected off the LAN.
        boolean channelOnLAN = isOnLAN(channel);
        boolean encryptionRequired = Common.requiresEncryption(receiveActionList);
        if ( channelOnLAN ) {
            encryptionRequired = false;
        }
        if (encryptionRequired && channelEncrypted == false) {
            log.error("Error: Unencrypted channel used to send message which requires encryption."+
                "channelOnLAN="+channelOnLAN+
                ",encryptionRequired="+encryptionRequired+
                ",channelEncrypted="+channelEncrypted);
            return;
        }

        // Only a batch that passed every check reaches the supplier, as one list.
        this.supplier.sendFileActions(receiveActionList);
        if (DEBUG) {
            log.debug("Sent Down " + receiveActionList.get(0));
        }
    }

    /**
     * handle exception
     *
     * @param exception
     */ @Override
    public void handleException(Exception exception) {
        log.error(exception);
    }


    /**
     * Sends a list of file actions to another device
     *
     * @param fileActionList the list of file actions to send
     */
    public void receiveFileActions(List fileActionList) {
        // Batches that mix sessions or destinations are rejected, because the batch becomes one
        // message on one channel.
        SessionIdentifier commonSessionIdentifier = Common.getCommonSessionIdentifier(fileActionList);
        if ( commonSessionIdentifier == null ) {
            log.error("Error: All messages must relate to same session");
            return;
        }
        String commonDestinationName = Common.getCommonDestinationName(fileActionList);
        if ( commonDestinationName == null ) {
            log.error("Error: All messages must relate to same device");
            return;
        }
        DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(commonDestinationName);
        if ( deviceInfo == null ) {
            log.error("Error: No channels have been setup for this device");
            return;
        }
        boolean encryptionRequired = Common.requiresEncryption(fileActionList);
        // The session name equals the source participant name checked in receiveMessage, so it
        // finds the channel that participant opened to this device.
        String sessionName = commonSessionIdentifier.getSessionName();
        Channel channel = deviceInfo.getChannel(sessionName, encryptionRequired);
        // When encryption is needed but the encrypted channel is on the LAN, the unencrypted
        // channel from the same source is used instead, matching the waiver in receiveMessage.
        if ( encryptionRequired ) {
            boolean deviceOnLAN = isOnLAN(channel);
            if ( deviceOnLAN ) {
                channel = deviceInfo.getChannel(sessionName, false);
            }
        }
        if ( channel == null ) {
            log.error("Error: No channel exists for destination: "+commonSessionIdentifier);
            return;
        }
        Message message = CommunicationFactory.getSingleton().createMessage();
        // Each action goes under its position as a string key, so three actions become "0", "1"
        // and "2", the layout receiveMessage reads; Packable actions are wrapped in PackedClass
        // first.
        int arrayIndex = 0;
        Iterator iter = fileActionList.iterator();
        while(iter.hasNext()) {
            Serializable action = (Serializable)iter.next();
            if ( action instanceof Packable ) {
                PackedClass packedAction = new PackedClass((Packable)action);
                message.addAttribute(Integer.toString(arrayIndex), packedAction);
            } else {
                message.addAttribute(Integer.toString(arrayIndex), action);
            }
            arrayIndex++;
        }
        ParticipantId source = channel.getSource();
        if (DEBUG) {
            log.debug("sending back to source : " + source.getName());
        }
        channel.sendMessage(message);
    }

    /**
     * Process a channel created event
     *
     * @param channel A newly created channel
     */
    public void channelCreated(Channel channel) {
        channelCreatedCount.incrementAndGet();
        log.info("channelCreated, "+channelCreatedCount.get());
        boolean needListen = false;
        // Set.add returns true only the first time a source is seen, so the presence listener is
        // scheduled once per source.
        if ( sourceUsers.add(channel.getSource()) ) {
            needListen = true;
        }
        Iterator it = channel.getDestinations().iterator();
        while ( it.hasNext() ) {
            ParticipantId destinationPid = (ParticipantId)it.next();
            String sourceParticipantName = channel.getSource().getName();
            boolean encrypted = channel.isEncrypted();
            // Channels to destinations that were not added through addDevice are not stored.
            if ( deviceInfoTable.containsKey(destinationPid.getName()) ) {
                DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(destinationPid.getName());
                Channel obsoleteChannel = null;
                // A channel already stored for the same source and encryption flag is closed
                // before the new one replaces it, so each slot holds one live channel.
                if ((obsoleteChannel=deviceInfo.getChannel(sourceParticipantName, encrypted))!=null) {
                    log.warn("close obsoleteChannel-dest:"+destinationPid.getName()+", source:"+sourceParticipantName+
                        ", channelId:"+channel.getChannelId());
                    obsoleteChannel.closeChannel();
                }
                deviceInfo.putChannel(sourceParticipantName, channel, encrypted);
                log.info("deviceInfoTable("+destinationPid.getName()+"), source:"+
                        sourceParticipantName+", channelId:"+channel.getChannelId());
            }
         }
         if (needListen) {
             final ParticipantId user = channel.getSource();
             Runnable runnable = new Runnable() {public void run() {
                 scheduleAddListener(user);
             }};
             // Presence registration, which may call offline, is handed to the WorkDistributor
             // singleton as a Runnable rather than run inside the channel event.
             WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable);
         }
    }

    /**
     * Process a channel destroyed event
     *
     * @param channel The channel destroyed
     */
    public void channelDestroyed(Channel channel) {
        channelDestroyedCount.incrementAndGet();
        log.info("channelDestroyed, "+channelDestroyedCount.get());
        // Removes the slot keyed by source name and encryption flag from each known destination,
        // the same key channelCreated used.
        Iterator it = channel.getDestinations().iterator();
        while ( it.hasNext() ) {
            ParticipantId pid = (ParticipantId)it.next();
            String sourceParticipantName = channel.getSource().getName();
            boolean encrypted = channel.isEncrypted();
            if ( deviceInfoTable.containsKey(pid.getName()) ) {
                DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(pid.getName());
                deviceInfo.removeChannel(sourceParticipantName, encrypted);
            }
         }
    }

    /**
     * Times the listener registration, then checks the current presence state, so a source that is
     * already offline is cleaned up at once instead of waiting for an event.
     */
    private void scheduleAddListener(ParticipantId participantId) {
        log.info("add Presence listener to " + participantId);
        PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        StopWatch stopWatch = new StopWatch("addPresenceListener");
        stopWatch.begin();
        presenceManager.addPresenceListener(this, participantId);
        if (stopWatch.getElapsedTime()>60) {
            stopWatch.end();
        }
        // 2 is the offline presence state
        if (presenceManager.isPresent(participantId) == 2) {
            offline(participantId);
        }
    }

    /**
     * Coming online needs no action; channels are recorded as they are created.
     */
    @Override
    public void online(ParticipantId presence) {
	}

    @Override
    public void offline(ParticipantId participantId) {
        // Closes that participant's channels on every device, then asks the supplier to remove the
        // participant's session.
        log.info("invoke singleDestinationDevice.offline:"+participantId);
        Iterator it = deviceInfoTable.values().iterator();
        while (it.hasNext()) {
            DeviceInfo deviceInfo = (DeviceInfo)it.next();
            deviceInfo.closeChannel(participantId.getName());
        }

        List receiveActionList = new ArrayList(1);
        RemoveSessionRequest request = new RemoveSessionRequest( new FileIdentifier(
            com.priritia.fileSystem.integration.ParticipantSessions.getSessionIdentifier(participantId),""));
        receiveActionList.add(request);
        this.supplier.sendFileActions(receiveActionList);

        // Only a source that had a listener is unsubscribed and has its security agent cache entry
        // cleared; removing it from sourceUsers lets a later channel from it register presence
        // again.
        if (sourceUsers.remove(participantId)) {
            PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
            presenceManager.removePresenceListener(this, participantId);
            CommunicationFactory.getSingleton().createSecurityAgent().removeCache(participantId);
        }
    }
}
