/*
 * Bridges a local file-system supplier and remote participants over channels, overriding the
 * parent device with its own device table, its own source list and a fixed session. Channel events
 * fill a per-device table of channels keyed by source participant name and encryption flag. A
 * destination's channels are recorded only if addDevice has already run for it, since events for
 * unknown destinations are ignored. Incoming messages carry a list of file actions under the
 * FileMessage attribute; they are checked for one session, one destination and encryption, then
 * unpacked and passed to the supplier. Outgoing actions from the supplier take the reverse path,
 * packed into one list attribute and sent over the channel chosen by the constructor's session
 * name.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.priritiaFileAction.RemoveSessionRequest;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MockSingleDestinationDevice extends SingleDestinationDevice {

    /**
     * Session whose name selects the outgoing channel in receiveFileActions, whatever session the
     * actions being sent carry.
     */
    private SessionIdentifier sessionID;

    private static transient Logger log = LoggerFactory.getLogger(MockSingleDestinationDevice.class);

    /**
     * The file system that receives unpacked incoming actions and whose outgoing actions arrive
     * through receiveFileActions.
     */
    private final FileSystemInterface supplier;
    /**
     * Maps a local device's participant name to its DeviceInfo, which holds the channels reaching
     * that device; every method here reads this table.
     */
    private final ConcurrentHashMap deviceInfoTable = new ConcurrentHashMap(10);
    /**
     * Channel sources already seen, so a presence listener is scheduled only on the first channel
     * from each source.
     */
    private final List<ParticipantId> sourceUsers = new ArrayList<>(10);


    /**
     * Registers for file actions from the supplier and for events from the shared channel manager,
     * after the parent constructor has run.
     */
    public MockSingleDestinationDevice(FileSystemInterface supplier, SessionIdentifier session ){
        super(supplier);
        this.supplier = supplier;
        this.supplier.addFileActionListener(this);
        CommunicationFactory factory = CommunicationFactory.getSingleton();
        ChannelManager channelManager = factory.getChannelManagerSingleton();
        channelManager.addChannelListener(this);
        sessionID = session;
    }

    /**
     * Synchronized with removeDevice so a name is keyed at most once; a second add of the same
     * name is ignored and keeps the original DeviceInfo and listener.
     */
    public synchronized void addDevice(LocalParticipant deviceLocalParticipant) {
        String deviceKey = deviceLocalParticipant.getParticipantId().getName();
        if ( ! deviceInfoTable.containsKey(deviceKey) ) {
            ChannelManager channelManager =
                CommunicationFactory.getSingleton().getChannelManagerSingleton();
            channelManager.addMessageListener(deviceLocalParticipant.getParticipantId(), this);
            DeviceInfo deviceInfo = new DeviceInfo( deviceLocalParticipant );
            deviceInfoTable.put(deviceKey, deviceInfo );
        }
    }

    /**
     * Closes the device's channels before dropping it from the table and unsubscribing from its
     * messages; removing an unknown device does nothing.
     */
    public synchronized void removeDevice(LocalParticipant deviceLocalParticipant) {
        String deviceKey = deviceLocalParticipant.getParticipantId().getName();
        DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(deviceKey);
        if ( deviceInfo != null ) {
            deviceInfo.closeAllChannels();
            deviceInfoTable.remove(deviceKey);
            ChannelManager channelManager =
                CommunicationFactory.getSingleton().getChannelManagerSingleton();
            channelManager.removeMessageListener(deviceLocalParticipant.getParticipantId(), this);
        }
    }


    /**
     * Any exception from the LAN check is logged and counted as not on the LAN, so encryption
     * checks stay in force.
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
        // A message without the FileMessage attribute is not meant for this device and is dropped
        // without logging.
        Object object = message.getAttribute("FileMessage");
        if ( object == null )
          return;
        if ( ! ( object instanceof List ) ) {
            log.error("message.getAttribute(FileMessage) returns a "+ object.getClass()+". Expect a List.");
            return;
        }
        List fileActionList = (List)object;
        boolean channelEncrypted = channel.isEncrypted();
        String sourceParticipantName = channel.getSource().getName();
        // A null result means the actions do not share one session, and the whole list is
        // rejected.
        SessionIdentifier sessionIdentifier = Common.getCommonSessionIdentifier(fileActionList);
        if ( sessionIdentifier == null ) {
            log.error("Error: All messages must be from same session.");
            return;
        }
        // The session must belong to the channel's source, so actions for session userA arriving
        // on a channel from userB are dropped.
        if ( ! sourceParticipantName.equals(
            sessionIdentifier.getSessionName()) ) {
            log.error("Error: Session does not match Participant of channel source.");
            return;
        }
        String destinationName = Common.getCommonDestinationName(fileActionList);
        if ( destinationName == null ) {
            log.error("Error: All messages must be for same destination device.");
            return;
        }
        // On the local network encryption is waived: an encryption-requiring list passes on an
        // unencrypted LAN channel, while the same list off the LAN is rejected.
        boolean channelOnLAN = isOnLAN(channel);
        boolean encryptionRequired = Common.requiresEncryption(fileActionList);
        if ( channelOnLAN ) {
            encryptionRequired = false;
        }
        if (encryptionRequired && channelEncrypted == false) {
            log.error("Error: Unencrypted channel used to send message which requires encryption.");
            return;
        }
        List receiveActionList = new ArrayList();
        // Packed actions are unpacked so the supplier receives the action objects themselves;
        // other entries pass through unchanged.
        for ( int i = 0; i < fileActionList.size(); i++ ) {
            Object fileAction = fileActionList.get(i);
            if ( fileAction instanceof PackedClass ) {
                fileAction = ((PackedClass)fileAction).unpack();
            }
            receiveActionList.add(fileAction);
        }
        this.supplier.sendFileActions(receiveActionList);
        // Only the first action of the batch is logged.
        log.debug("Sent Down " + fileActionList.get(0));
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
     * Process a channel created event
     *
     * @param channel A newly created channel
     */
    public void channelCreated(Channel channel) {
        // Checking the source against sourceUsers means presence is registered once per source,
        // not once per channel.
        boolean needListen = false;
        if ( ! sourceUsers.contains(channel.getSource()) ) {
            sourceUsers.add(channel.getSource());
            needListen = true;
        }
        Iterator it = channel.getDestinations().iterator();
        while ( it.hasNext() ) {
            ParticipantId destinationPid = (ParticipantId)it.next();
            String sourceParticipantName = channel.getSource().getName();
            boolean encrypted = channel.isEncrypted();
            // Only destinations added through addDevice get the channel; a channel to an unknown
            // destination is not recorded.
            if ( deviceInfoTable.containsKey(destinationPid.getName()) ) {
                DeviceInfo deviceInfo = (DeviceInfo)deviceInfoTable.get(destinationPid.getName());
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
             // The presence registration is handed to the WorkDistributor singleton as a Runnable
             // instead of running inside this channel event.
             WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable, 60*1000L);
         }
    }

    /**
     * Process a channel destroyed event
     *
     * @param channel The channel destroyed
     */
    public void channelDestroyed(Channel channel) {
        // Removes the entry keyed by source name and encryption flag from each known destination,
        // the same key channelCreated stored it under.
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

    private void scheduleAddListener(ParticipantId participantId) {
        log.info("add Presence listener to " + participantId);
        CommunicationFactory.getSingleton().getPresenceManagerSingleton().addPresenceListener(this, participantId);
    }

    /**
     * Coming online needs no action; channels are recorded as they are created.
     */
    @Override
    public void online(ParticipantId presence) {
	}

    @Override
    public void offline(ParticipantId participantId) {
        // Closes channels from the departed participant on every device, then asks the supplier to
        // drop that participant's session.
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
    }


    /**
     * Sends a list of file actions to another device
     *
     * @param fileActionList the list of file actions to send
     */
    public void receiveFileActions(List fileActionList) {
        // Batches that mix sessions or destinations are rejected, because one message goes over
        // one channel to one device.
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
        // The channel is looked up by this device's fixed session name and the encryption need;
        // when encryption is needed but that channel is on the LAN, the unencrypted channel is
        // used instead.
        Channel channel = deviceInfo.getChannel(sessionID.getSessionName(), encryptionRequired);
        if ( encryptionRequired ) {
            boolean deviceOnLAN = isOnLAN(channel);
            if ( deviceOnLAN ) {
                channel = deviceInfo.getChannel(sessionID.getSessionName(), false);
            }
        }
        if ( channel == null ) {
            log.error("Error: No channel exists for destination: "+commonSessionIdentifier);
            return;
        }

        // Packable actions are wrapped in PackedClass, which receiveMessage on the other side
        // unpacks; each element must be Serializable or the cast throws.
        List sendActionList = new ArrayList();
        Iterator iter = fileActionList.iterator();
        while(iter.hasNext()) {
            Serializable action = (Serializable)iter.next();
            if ( action instanceof Packable ) {
                PackedClass packedAction = new PackedClass((Packable)action);
                sendActionList.add(packedAction);
            } else {
                sendActionList.add(action);
            }
        }
        Message message = CommunicationFactory.getSingleton().createMessage();
        // All actions travel in a single list attribute, the format receiveMessage reads back.
        message.addAttribute("FileMessage", (Serializable)sendActionList);
        ParticipantId source = channel.getSource();
        log.debug("sending back to source : " + source.getName());
        channel.sendMessage(message);
    }
}
