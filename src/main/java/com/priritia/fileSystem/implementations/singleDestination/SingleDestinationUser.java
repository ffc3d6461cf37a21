/*
 * Routes file actions between local listeners and remote devices, one channel pair per user
 * session and device, and turns device presence changes into change notifications. Outgoing lists
 * enter through sendFileActions, which checks for a common session and destination, queues local
 * watch handling, then gets or creates the device's channel under a per-device lock and packs the
 * actions into attributes indexed "0", "1", and so on. receiveMessage reverses this, keeps only
 * actions whose path names the sending device, and passes them to every registered
 * FileActionListener. online and offline push the device's watches onto sequencers that emit
 * Online or Offline notifications. addUser must run for a session before its actions can be sent
 * or received.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.channel.ConnectionTypeChangeListener;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.TimeoutChangeNotification;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.JobSequencer;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.Collections;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jfree.util.Log;

import lorlelin.webTop.client.AuthenticationInfo;

/**
 * One instance acts as message listener, connection-type listener, presence listener and file
 * system at once. It registers for connection-type changes itself in the constructor, and
 * registers for messages once per user in addUser.
 */
public class SingleDestinationUser implements MessageListener, ConnectionTypeChangeListener,
                PresenceListener, FileSystemInterface {
    private static final Logger LOGGER = LoggerFactory
                    .getLogger(SingleDestinationUser.class);
    /**
     * Read once at class load, so changing the logger level later does not switch this class's
     * debug output on or off.
     */
    private static final boolean DEBUG = LOGGER.isDebugEnabled();
    /**
     * Resource name for the four timeouts below; createChannel reads its encryption flag from the
     * same resource by repeating the literal.
     */
    public static final String FILE_SYSTEM_RES_NAME = "priritia4";
    /**
     * These are read once at class load from the "priritia4" resource. The listed defaults apply
     * when a key is absent.
     */
    public static final long HTTP_RELAY_TIMEOUT = ResourceUtilities.getResourceInt(
                    FILE_SYSTEM_RES_NAME, "synch_manager_http_relay_timeout", 40000);
    /**
     * getTimeout returns this value for connection type 2.
     */
    public static final long TCP_RELAY_TIMEOUT = ResourceUtilities.getResourceInt(
                    FILE_SYSTEM_RES_NAME, "synch_manager_tcp_relay_timeout", 30000);
    /**
     * getTimeout returns this value for connection types 3 and 5.
     */
    public static final long LAN_TIMEOUT = ResourceUtilities.getResourceInt(FILE_SYSTEM_RES_NAME,
                    "synch_manager_lan_timeout", 10000);
    /**
     * getTimeout returns this value for connection types 4 and 6.
     */
    public static final long WAN_TIMEOUT = ResourceUtilities.getResourceInt(FILE_SYSTEM_RES_NAME,
                    "synch_manager_wan_timeout", 20000);

    /**
     * addFileActionListener and removeFileActionListener change this under its own lock, but
     * sendToAllListeners reads it by index without taking that lock.
     */
    private final List listenerList = Collections
                    .synchronizedList(new CopyOnWriteArrayList());

    // monitor this object
    private final List onlineStatusDevicesList = new ArrayList();

    /**
     * When true, online and offline record device names in onlineStatusDevicesList and drop a
     * repeated online or offline event for the same device. It starts false and nothing in this
     * class sets it, so every presence event is queued.
     */
    private boolean filterExtraNotification = false;

    /**
     * Maps a user participant name, taken from addUser, to its UserInfo. sendFileActions and
     * receiveMessage look entries up by session name, so the two names must be the same for a
     * user's actions to be routed.
     */
    private final ConcurrentHashMap userInfoTable = new ConcurrentHashMap();

    /**
     * Maps session name plus device name to a ParticipantId that serves only as a monitor, so
     * sends to one device are serialized.
     */
    private final ConcurrentHashMap userDeviceMap = new ConcurrentHashMap();

    /**
     * Static, yet every constructor assigns it again from WatchMaker.getInstance().
     */
    private static WatchMaker watchMaker = null;

    /**
     * Turns each Watch from online() into an OnlineChangeNotification batch, off the presence
     * thread.
     */
    private JobSequencer onlineQueue;

    /**
     * Turns each Watch from offline() into an OfflineChangeNotification batch and then closes that
     * device's channels.
     */
    private JobSequencer offlineQueue;

    /**
     * Registers and unregisters watches for outgoing action lists, so sendFileActions does not
     * wait for the watch bookkeeping.
     */
    private JobSequencer localHandleQueue;

    /**
     * Capacity handed to each of the three sequencers built in initQueue.
     */
    private static final int DEFAULT_MESSAGE_QUEUE_MAX_SIZE = 500;

    /**
     * Starts true; shutdown and startup toggle it. Only sendFileActions checks it, so incoming
     * messages and presence events are still handled after shutdown.
     */
    private AtomicBoolean isActive = new AtomicBoolean(true);

    /**
     * Builds the sequencers before registering with the participant manager. Message listening is
     * set up per user in addUser, not here.
     */
    public SingleDestinationUser() {
        // Every instance shares the one static watchMaker, which online, offline and the local
        // queue read.
        watchMaker = WatchMaker.getInstance();
        initQueue();

        ParticipantManager participantManager = CommunicationFactory.getSingleton()
                        .getParticipantManagerSingleton();
        participantManager.addConnectionTypeChangeListener(this);
    }

    /**
     * Closes the channel held for the destination's name in every user's UserInfo. A later
     * sendFileActions to that device then finds no channel and creates a fresh pair.
     */
    public void removeObsoleteChannel(ParticipantId destination) {
        Iterator iterator = userInfoTable.values().iterator();
        while (iterator.hasNext()) {
            UserInfo userinfo = (UserInfo) iterator.next();
            userinfo.closeChannel(destination.getName());
        }
    }

    /**
     * Each job body catches its own exception and logs it, so a failing job is reported here
     * instead of reaching the sequencer.
     */
    private void initQueue() {
        onlineQueue = new JobSequencer(DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1) {
            public void processJob(Object job) {
                try {
                    processOnlineEvent((Watch) job);
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        };
        offlineQueue = new JobSequencer(DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1) {
            public void processJob(Object job) {
                try {
                    processOfflineEvent((Watch) job);
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        };
        localHandleQueue = new JobSequencer(DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1) {
            public void processJob(Object job) {
                try {
                    handleLocalFileActions((List) job);
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        };
    }

    /**
     * Builds one OnlineChangeNotification per watch request, keeping the request's file and action
     * id. All of them reach listeners as a single list, so a watch with three requests yields one
     * three-item batch.
     */
    private void processOnlineEvent(Watch watch) {
        try {
            if (DEBUG) {
                LOGGER.debug("processOnlineEvent:" + watch);
            }
            AddChangeNotificationRequest[] watchRequestArray = watch.findAllWatchRequests();
            // A watch with no requests sends nothing, so listeners never get an empty batch.
            if (watchRequestArray == null || watchRequestArray.length == 0) {
                return;
            }
            int watchRequestArrayLength = watchRequestArray.length;
            List onlineChangeNotificationList = new ArrayList(watchRequestArrayLength);

            for (int i = 0; i < watchRequestArrayLength; i++) {
                AddChangeNotificationRequest request = watchRequestArray[i];

                FileIdentifier fileId = request.getFile();
                int actionId = request.getActionID();

                OnlineChangeNotification onlineChangeNotification =
                                new OnlineChangeNotification(fileId, actionId);
                onlineChangeNotificationList.add(onlineChangeNotification);
            }
            sendToAllListeners(onlineChangeNotificationList);
        } catch (Exception exception) {
            LOGGER.error("[processChangeNotificationLists] error:", exception);
        }
    }

    /**
     * Mirrors processOnlineEvent with OfflineChangeNotification. Listeners are notified before the
     * device's channels are closed, and a listener exception skips the channel cleanup because
     * both share the same try block.
     */
    private void processOfflineEvent(Watch watch) {
        try {
            if (DEBUG) {
                LOGGER.debug("processOfflineEvent:" + watch);
            }
            AddChangeNotificationRequest[] watchRequestArray = watch.findAllWatchRequests();
            if (watchRequestArray == null || watchRequestArray.length == 0) {
                return;
            }
            int watchRequestArrayLength = watchRequestArray.length;
            List offlineChangeNotificationList = new ArrayList(watchRequestArrayLength);

            for (int i = 0; i < watchRequestArrayLength; i++) {
                AddChangeNotificationRequest request = watchRequestArray[i];

                FileIdentifier fileId = request.getFile();
                int actionId = request.getActionID();

                OfflineChangeNotification offlineChangeNotification =
                                new OfflineChangeNotification(fileId, actionId);
                offlineChangeNotificationList.add(offlineChangeNotification);
            }
            sendToAllListeners(offlineChangeNotificationList);
            // fire off the channel clean up
            removeObsoleteChannel(watch.getDeviceParticipantId());
        } catch (Exception exception) {
            LOGGER.error("[processChangeNotificationLists] error:", exception);
        }
    }

    /**
     * Queues each watch on the named device as a separate job, so every watch becomes its own
     * notification batch. The assert only runs when assertions are enabled; otherwise a null id
     * throws inside the try and is logged.
     */
    public void online(ParticipantId participantId) {
        // make sure things are good and tidy
        assert participantId != null;

        LOGGER.info("[online] info: \"" + participantId.getName() + "\" is online");

        try {
            String deviceName = participantId.getName();
            // The check and the add share one lock on the list, so two concurrent online events
            // for a device cannot both pass when filtering is on.
            if (filterExtraNotification) {
                synchronized (onlineStatusDevicesList) {
                    if (onlineStatusDevicesList.contains(deviceName)) {
                        if (DEBUG) {
                            LOGGER.debug(deviceName + " is aready online");
                        }
                        return;
                    }
                    onlineStatusDevicesList.add(deviceName);
                }
            }
            // queue every watch on this device for online notification
            List list = watchMaker.getList(deviceName);
            // Devices nobody watches only produce a debug line.
            if (list.size() > 0) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Watch watch = (Watch) iterator.next();
                    if (DEBUG) {
                        LOGGER.debug("queue online watch:" + watch);
                    }
                    onlineQueue.addJob(watch);
                }
            } else {
                if (DEBUG) {
                    LOGGER.debug("no body watch online on " + deviceName);
                }
            }

        } catch (Exception exception) {
            LOGGER.error("[online] error:", exception);
        }
    }

    /**
     * Mirror of online: queues each of the device's watches for offline notification and, with
     * filtering on, drops an offline event for a device not recorded as online.
     */
    public void offline(ParticipantId participantId) {
        // make sure things are good and tidy
        assert participantId != null;

        LOGGER.info("[offline] info: \"" + participantId.getName() + "\" is offline");

        try {
            String deviceName = participantId.getName();
            if (filterExtraNotification) {
                synchronized (onlineStatusDevicesList) {
                    // The check and the remove share one lock, so of two concurrent offline events
                    // for a device only one proceeds.
                    if (!onlineStatusDevicesList.contains(deviceName)) {
                        if (DEBUG) {
                            LOGGER.debug(deviceName + " is aready offline");
                        }
                        return;
                    }
                    onlineStatusDevicesList.remove(deviceName);
                }
            }
            // queue every watch on this device for offline notification
            List list = watchMaker.getList(deviceName);
            if (list.size() > 0) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Watch watch = (Watch) iterator.next();
                    if (DEBUG) {
                        LOGGER.debug("queue offline watch:" + watch);
                    }
                    offlineQueue.addJob(watch);
                }
            } else {
                if (DEBUG) {
                    LOGGER.debug("no body watch offline on " + deviceName);
                }
            }

        } catch (Exception exception) {
            LOGGER.error("[offline] error:", exception);
        }
    }

    /**
     * Add requests create watches and remove requests drop them, both owned by this instance;
     * every other action type in the list is ignored. The try wraps the whole loop, so one failure
     * leaves the rest of the list unprocessed, and only the exception message is logged.
     */
    private void handleLocalFileActions(List fileActionList) {
        try {
            Iterator iterator = fileActionList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof AddChangeNotificationRequest) {
                    watchMaker.addWatch((AddChangeNotificationRequest) object, this);
                } else if (object instanceof RemoveChangeNotificationRequest) {
                    watchMaker.removeWatch((RemoveChangeNotificationRequest) object, this);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("[handleLocalFileActions] could not handle change notification "
                            + "request \"" + exception.getMessage() + "\"");
        }
    }

    /**
     * Asks the channel whether its first destination is on the LAN. Any exception yields false, so
     * sendFileActions then keeps the encrypted channel.
     */
    private boolean isOnLAN(Channel channel) {
        // check arguments
        assert channel != null;
        assert channel.getDestinations() != null;

        try {
            // can we go to LAN?
            return channel.isOnLAN((ParticipantId) channel.getDestinations().get(0));
        } catch (Exception exception) {
            LOGGER.error("[isOnLAN] error: \"" + exception.getMessage() + "\"");
        }
        return false;
    }

    /**
     * Use this method to add a new user to the message server. A user must be added before the
     * user can send or receive messages.
     * 
     * @param userLocalParticipant the user to be added.
     */
    public void addUser(LocalParticipant userLocalParticipant, List deviceParticipantIdList) {
        // For a key not seen before, this instance is registered as message listener for that
        // participant. For a known key the listener already exists, so only the UserInfo is
        // replaced.
        assert userLocalParticipant != null;
        assert deviceParticipantIdList != null;

        try {
            String userKey = userLocalParticipant.getParticipantId().getName();

            // The key is the participant's name, which sendFileActions later matches against the
            // session name of incoming action lists.
            if (userInfoTable.containsKey(userKey)) {
                // Obtain the old deviceParticipantIdList
                UserInfo userInfo = (UserInfo) userInfoTable.get(userKey);
                List oldDeviceParticipantIdList = userInfo.getDeviceParticipantIdList();
                int deviceParticipantIdListSize = oldDeviceParticipantIdList.size();

                for (int i = 0; i < deviceParticipantIdListSize; i++) {
                    ParticipantId oldDeviceParticipantId =
                                    (ParticipantId) oldDeviceParticipantIdList.get(i);
                    if (!deviceParticipantIdList.contains(oldDeviceParticipantId)) {
                    }
                }
            } else {
                ChannelManager channelManager = CommunicationFactory.getSingleton()
                                .getChannelManagerSingleton();
                channelManager.addMessageListener(userLocalParticipant.getParticipantId(), this);
            }

            // Add the new user info to the map. It will override the old map.
            UserInfo userInfo = new UserInfo(userLocalParticipant, deviceParticipantIdList);
            // if already exist then this call will override previous one
            userInfoTable.put(userKey, userInfo);
        } catch (Exception exception) {
            LOGGER.error("[addUser] error: \"" + exception.getMessage() + "\"");
            exception.printStackTrace();
        }
    }

    /**
     * Use this method to remove an existing user from the message server. After removing a user, it
     * can no longer send or receive messages.
     * 
     * @param userLocalParticipant the user to be removed.
     */
    public void removeUser(LocalParticipant userLocalParticipant) {
        // Closes the user's channels and drops its device locks before removing the table entry
        // and the listener. For an unknown user, getUserInfo returns null, the resulting exception
        // is caught and logged, and no listener is removed.
        assert userLocalParticipant != null;
        assert userLocalParticipant.getParticipantId() != null;

        try {
            String userKey = userLocalParticipant.getParticipantId().getName();

            // close all sockets connect to device of the user
            UserInfo userInfo = (UserInfo) userInfoTable.get(userKey);
            userInfo.closeAllChannels();
            removeUserDevice(userKey, userInfo.getDeviceParticipantIdList());

            // Remove the user info from the map.
            userInfoTable.remove(userKey);
            ChannelManager channelManager = CommunicationFactory.getSingleton()
                            .getChannelManagerSingleton();
            channelManager.removeMessageListener(userLocalParticipant.getParticipantId(), this);
        } catch (Exception exception) {
            LOGGER.error("[removeUser] error: \"" + exception.getMessage() + "\"");
        }
    }

    /**
     * No duplicate check, so a listener added twice receives every batch twice.
     */
    public void addFileActionListener(FileActionListener fileActionListener) {
        // check arguments
        assert fileActionListener != null;

        synchronized (listenerList) {
            listenerList.add(fileActionListener);
        }
        return;
    }

    /**
     * Removes one occurrence; the contains check makes removing an unknown listener a no-op.
     */
    public void removeFileActionListener(FileActionListener fileActionListener) {
        // check arguments
        assert fileActionListener != null;

        synchronized (listenerList) {
            if (listenerList.contains(fileActionListener)) {
                listenerList.remove(fileActionListener);
            }
        }
    }

    /**
     * Listeners run on the caller's thread and all receive the same list instance. A listener that
     * throws stops delivery to the ones after it, and the exception goes back to the caller.
     */
    private void sendToAllListeners(List fileActionList) {
        assert fileActionList != null;
        for (int index = 0; index < listenerList.size(); index++) {
            FileActionListener fileActionListener = (FileActionListener) listenerList.get(index);
            fileActionListener.receiveFileActions(fileActionList);
        }
    }

    /**
     * Matches only a list with exactly one GetChildListRequest whose path is "/". A two-item list
     * that contains a root request is not matched and goes through normal routing.
     */
    private static boolean isRootListRequest(List fileActionList) {
        // check arguments
        assert fileActionList != null;

        if ((fileActionList.size() == 1) && (fileActionList.get(0) instanceof GetChildListRequest)) {
            GetChildListRequest getChildListRequest = (GetChildListRequest) fileActionList.get(0);
            FileIdentifier fileId = getChildListRequest.getFile();
            String pathName = fileId.getPathName();
            return pathName.equals("/");
        }
        return false;
    }

    /**
     * Returns null when no user was added under this name; callers in this class either check for
     * null or let the exception propagate.
     */
    public UserInfo getUserInfo(String sessionName) {
        return (UserInfo) userInfoTable.get(sessionName);
    }

    /**
     * Throws if the session has no UserInfo. put replaces any lock object already stored under the
     * same key.
     */
    public void addUserDevice(String sessionName, ParticipantId deviceparticipantId) {
        UserInfo userInfo = (UserInfo) userInfoTable.get(sessionName);
        userInfo.addUserDevice(deviceparticipantId);

        // the stored id serves as the per-device lock in sendFileActions
        userDeviceMap.put(sessionName + deviceparticipantId.getName(), new ParticipantId(
                        deviceparticipantId.getName()));
    }

    /**
     * Throws if the session has no UserInfo. Drops the device from the user and removes its lock
     * entry.
     */
    public void removeUserDevice(String sessionName, ParticipantId deviceparticipantId) {
        UserInfo userInfo = (UserInfo) userInfoTable.get(sessionName);
        userInfo.removeUserDevice(deviceparticipantId);
        // drop the per-device lock object
        userDeviceMap.remove(sessionName + deviceparticipantId.getName());
    }

    /**
     * Copies the ids into a set first, so a device listed twice is handled once (as far as
     * ParticipantId equality allows). The loop also then no longer reads the list it was given,
     * which removeUser takes from the same UserInfo this loop modifies.
     */
    private void removeUserDevice(String sessionName, List deviceparticipantIds) {
        UserInfo userInfo = (UserInfo) userInfoTable.get(sessionName);

        Set deviceparticipantIdSet = new HashSet();
        Iterator i = deviceparticipantIds.iterator();
        while (i.hasNext()) {
            deviceparticipantIdSet.add(i.next());
        }

        i = deviceparticipantIdSet.iterator();

        while (i.hasNext()) {
            ParticipantId deviceparticipantId = (ParticipantId) i.next();
            userInfo.removeUserDevice(deviceparticipantId);

            // drop the per-device lock object
            userDeviceMap.remove(sessionName + deviceparticipantId.getName());
        }
        deviceparticipantIdSet.clear();
    }

    /**
     * Answers a root listing without contacting any device: one directory entry per device of the
     * session's user, at "/" followed by the ParticipantId's string form, all using the request's
     * action id. With two devices the response holds two entries. An unknown session throws back
     * to sendFileActions.
     */
    private List getRootListResponse(List fileActionList) {
        GetChildListRequest request = (GetChildListRequest) fileActionList.get(0);
        SessionIdentifier sessionId = request.getFile().getSession();
        int actionID = request.getActionID();

        UserInfo userInfo = getUserInfo(sessionId.getSessionName());

        List deviceParticipantIdList = userInfo.getDeviceParticipantIdList();
        ArrayList resultList = new ArrayList(deviceParticipantIdList.size());
        for (int index = 0; index < deviceParticipantIdList.size(); index++) {
            ParticipantId participantId = (ParticipantId) deviceParticipantIdList.get(index);
            String childPathName = "/" + participantId;
            FileIdentifier childId = new FileIdentifier(sessionId, childPathName);
            GetFileInfoResponse getFileInfoResponse =
                            new GetFileInfoResponse(childId, actionID, null, 0);
            getFileInfoResponse.setDirectory(true);
            resultList.add(getFileInfoResponse);
        }
        GetChildListResponse getChildListResponse =
                        new GetChildListResponse(request.getFile(), request.getActionID(),
                                        resultList, 0);
        List fileActionResponse = new ArrayList(1);
        fileActionResponse.add(getChildListResponse);
        return fileActionResponse;
    }

    /**
     * Creates two channels to the device and stores one in each slot. The encrypted slot uses the
     * three-argument factory call only when EnableEncryptedChannel is true; otherwise it gets a
     * second plain channel. The flag is read again from the resource on every call. Any failure is
     * logged as a warning, and sendFileActions then finds a null channel.
     */
    private void createChannel(UserInfo userInfo, ParticipantId destinationParticipant) {
        try {
            boolean enableEncryptedChannel =
                            ResourceUtilities.getResourceBoolean("priritia4",
                                            "EnableEncryptedChannel", false);

            Channel encryptedChannel =
                            enableEncryptedChannel ? CommunicationFactory.getSingleton()
                                            .createChannel(userInfo.getUserLocalParticipant(),
                                                            destinationParticipant,
                                                            1)
                                            : CommunicationFactory.getSingleton().createChannel(
                                                            userInfo.getUserLocalParticipant(),
                                                            destinationParticipant);

            Channel unencryptedChannel =
                            CommunicationFactory.getSingleton().createChannel(
                                            userInfo.getUserLocalParticipant(), destinationParticipant);

            // The boolean picks the slot that getChannel later selects with the same flag.
            userInfo.putChannel(destinationParticipant.getName(), encryptedChannel, true);
            userInfo.putChannel(destinationParticipant.getName(), unencryptedChannel, false);

            // Open channel with fake message
            if (enableEncryptedChannel) {
                // Each channel gets a one-attribute message right away, so the connection opens
                // before real actions are sent.
                Message message = CommunicationFactory.getSingleton().createMessage();
                message.addAttribute("Ping", "Pang");
                encryptedChannel.sendMessage(message);
            }
            Message message = CommunicationFactory.getSingleton().createMessage();
            message.addAttribute("Ping", "Pang");
            unencryptedChannel.sendMessage(message);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    /**
     * Checks run in a fixed order: shutdown, root shortcut, common session, known user, common
     * destination, destination among the user's devices. Only the last two failures send error
     * responses to listeners; the earlier ones are only logged. After validation the list goes to
     * the watch queue, then to the device's channel.
     */
    public void sendFileActions(List fileActionList) {
        if (!isActive.get()) {
            LOGGER.info("[sendFileActions]  SingleDestinationUser was shutdown.");
            return;
        }

        // check the fileActionList, if it's root, return the response directly
        if (isRootListRequest(fileActionList)) {
            // A root listing is answered before session validation, so it never reaches a device.
            sendToAllListeners(getRootListResponse(fileActionList));
            return;
        }

        // check for the common session id
        SessionIdentifier sessionId = Common.getCommonSessionIdentifier(fileActionList);
        // Lists spanning several sessions are only logged; listeners get no response for them.
        if (sessionId == null) {
            LOGGER.error("[sendFileActions] error: fileActionList does not have common session"
                            + " identifier");
            return;
        }
        String sessionName = sessionId.getSessionName();
        // get the user info for that fileActionList
        UserInfo userInfo = getUserInfo(sessionName);
        if (userInfo == null) {
            LOGGER.error("[sendFileActions] error: no userInfo found for session name \""
                            + sessionName + "\"");
            return;
        }

        // check to see whether all of the fileActions have a common destination device name
        String destinationName = Common.getCommonDestinationName(fileActionList);
        if (destinationName == null) {
            String errorMsg =
                            "[sendFileActions]: fileActionList does not have common "
                                            + "destination name";
            LOGGER.error(errorMsg);
            // Each action gets an error ConfirmationResponse, so listeners waiting on an action id
            // still hear back.
            sendToAllListeners(getErrorResponse(fileActionList, errorMsg));
            return;
        }

        // validate that deviceParticipantIdList to verify the destination.
        List deviceParticipantIdList = userInfo.getDeviceParticipantIdList();
        if (!validateDeviceParticipantId(deviceParticipantIdList, destinationName)) {
            // destination device name does not exist in deviceParticipantIdList.
            String errorMsg =
                            "[sendFileActions]: destination does not exist in the user"
                                            + " participant list";
            LOGGER.error(errorMsg);
            sendToAllListeners(getErrorResponse(fileActionList, errorMsg));
            return;
        }

        ParticipantId destinationParticipant = new ParticipantId(destinationName);

        // local watch handling runs in parallel to the sending below
        localHandleQueue.addJob(fileActionList);

        // Selects which channel slot is read below; a LAN destination can later change this to the
        // plain channel.
        boolean encryptionRequired = Common.requiresEncryption(fileActionList);
        Channel channel = null;

        // Only one send action per device at a time, so that actions reach the
        // device in order; the device id stored in userDeviceMap is the lock.
        Object newDevice = new ParticipantId(destinationName);
        // putIfAbsent is atomic, so concurrent senders to one device get the same lock object even
        // when addUserDevice never ran.
        Object originalDevice = userDeviceMap.putIfAbsent(
                        sessionName + destinationParticipant.getName(), newDevice);
        // A null return means this call stored newDevice, which then becomes the lock.
        if (originalDevice == null) {
            originalDevice = newDevice;
        }
        // The lock object is registered by addUserDevice, or created here on first use.
        // Its key is the session name joined directly to the device name, e.g. "s1" + "D42" gives
        // "s1D42". Holding it lets only one sender at a time look up or create the channels for
        // that device.
        synchronized (originalDevice) {
            // obtain, and if none, create the channel
            channel = userInfo.getChannel(destinationName, encryptionRequired);
            // createChannel fills both slots; the requested one is read again afterwards and is
            // still null if creation failed.
            if (channel == null) {
                LOGGER.info("\nthere is no channel, create channel in sendFileActions: to "
                                + destinationParticipant);
                StopWatch stopWatch = new StopWatch("createChannel");
                stopWatch.begin();
                createChannel(userInfo, destinationParticipant);
                stopWatch.end();
                channel = encryptionRequired ?
                                userInfo.getChannel(destinationName, true)
                                : userInfo.getChannel(destinationName, false);
            }
        }

        // check if we can use non-encrypted channel here
        if (encryptionRequired) {
            // On the LAN the plain channel is used even for actions that need encryption.
            if (isOnLAN(channel)) {
                // if on LAN, then u can use non-encrypted channel
                channel = userInfo.getChannel(destinationName, false);
            }
        }
        // Send out the messages.
        Message message = CommunicationFactory.getSingleton().createMessage();

        // Actions go under consecutive keys "0", "1", "2" in list order. receiveMessage reads from
        // "0" until the first missing key, so the keys must stay contiguous. Packable actions are
        // wrapped in PackedClass and unwrapped on receipt.
        int arrayIndex = 0;
        for (Iterator iter = fileActionList.iterator(); iter.hasNext();) {
            Serializable action = (Serializable) iter.next();
            if (action instanceof Packable) {
                PackedClass packedAction = new PackedClass((Packable) action);
                message.addAttribute(Integer.toString(arrayIndex), packedAction);
            } else {
                message.addAttribute(Integer.toString(arrayIndex), action);
            }
            arrayIndex++;
        }

        // With no channel the message is dropped after logging, and listeners get no response.
        if (channel == null) {
            LOGGER.error("[sendFileActions] channel is null!");
        } else {
            channel.sendMessage(message);
        }
    }

    /**
     * Runs on the shared WorkDistributor, asks for the device's active connection type and
     * forwards it to notifyConnTypeChange, so the caller does not wait on the participant manager.
     */
    private void queryConnectionType(final ParticipantId onlinePid) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    ParticipantManager participantManager = CommunicationFactory.getSingleton()
                                    .getParticipantManagerSingleton();
                    int connType = participantManager.getActiveConnectionType(onlinePid);
                    notifyConnTypeChange(connType, onlinePid);
                } catch (Exception e) {
                    LOGGER.error("[online] Fail to notify connection type change:", e);
                }
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable);
    }

    /**
     * The sender is the channel's first destination. An action is kept only if path component 0 of
     * its file equals the sender's name. For example, on a channel from "D42", a path starting
     * with "D42" is kept and one starting with "D7" is logged and dropped. Reading stops at the
     * first missing index.
     */
    public void receiveMessage(Message message, Channel channel) {

        List receiveActionList = new ArrayList();

        SessionIdentifier sessionID = null;
        ParticipantId participantId = (ParticipantId) (channel.getDestinations()).get(0);
        String participantName = participantId.getName();

        int idx = 0;
        Object fileAction;
        while ((fileAction = message.getAttribute(Integer.toString(idx))) != null) {
            if (fileAction instanceof PackedClass) {
                fileAction = ((PackedClass) fileAction).unpack();
            }

            FileIdentifier fileId = ((PririTiaFileAction) fileAction).getFile();
            sessionID = fileId.getSession();

            String claimedSource = Common.getPathComponentFromFileId(fileId, 0);
            if (participantName.equals(claimedSource)) {
                receiveActionList.add(fileAction);
            } else {
                LOGGER.error("[receiveMessage] error: claimed device source: " + claimedSource
                                + " does not match channel source: " + participantName);
            }
            idx++;
        }

        // No accepted actions means nothing to deliver and no session checks.
        if (receiveActionList.size() == 0) {
            return;
        }

        // check for the common session id
        SessionIdentifier sessionId = Common.getCommonSessionIdentifier(receiveActionList);

        // Mixed sessions or unknown users drop the whole batch after logging; no reply goes back
        // to the device.
        if (sessionId == null) {
            LOGGER.error("[sendFileActions] error: fileActionList does not have common session"
                            + " identifier");
            return;
        }
        String sessionName = sessionId.getSessionName();
        // get the user info for that fileActionList
        UserInfo userInfo = getUserInfo(sessionName);
        if (userInfo == null) {
            LOGGER.error("[sendFileActions] error: no userInfo found for session name \""
                            + sessionName + "\"");
            return;
        }

        sendToAllListeners(receiveActionList);
    }

    /**
     * Delivers one TimeoutChangeNotification off the caller's thread through the shared
     * WorkDistributor.
     */
    private void sendTimeoutNotification(final FileIdentifier fileId, final long timeout) {

        Runnable run = new Runnable() {
            public void run() {
                TimeoutChangeNotification notification =
                                new TimeoutChangeNotification(fileId, timeout);
                List fileActionList = new ArrayList();
                fileActionList.add(notification);
                sendToAllListeners(fileActionList);
            }

        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, run);
    }

    /**
     * Returns the device's active connection type. On any exception it returns 1, which getTimeout
     * maps to HTTP_RELAY_TIMEOUT.
     */
    private static int getConnType(String destinationName) {

        ParticipantId destinationParticipant = new ParticipantId(destinationName);
        ParticipantManager participantManager = CommunicationFactory.getSingleton()
                        .getParticipantManagerSingleton();
        try {
            return participantManager.getActiveConnectionType(destinationParticipant);
        } catch (Exception e) {
            Log.info("Fail to get connection pipe type, " + e.getClass());
            return 1;
        }
    }

    /**
     * Builds one ConfirmationResponse per input action, with the same file and action id and a new
     * PririTiaException carrying errorMsg. The list grows past its initial capacity of 1 as
     * needed.
     */
    private List getErrorResponse(List fileActionList, String errorMsg) {
        // send error response messages when the fileAction list does
        // not have common source or destination
        List errorResponseList = new ArrayList(1);
        for (int i = 0; i < fileActionList.size(); i++) {
            PririTiaFileAction pririTiaFileAction = (PririTiaFileAction) fileActionList.get(i);
            AbstractResponse response =
                            new ConfirmationResponse(pririTiaFileAction.getFile(), pririTiaFileAction
                                            .getActionID(), 1,
                                            new PririTiaException(errorMsg));
            errorResponseList.add(response);
        }
        return errorResponseList;
    }

    /**
     * Exact, case-sensitive name match; an empty device list always fails.
     */
    private boolean validateDeviceParticipantId(List deviceParticipantIdList, String destinationName) {
        for (int i = 0; i < deviceParticipantIdList.size(); i++) {
            ParticipantId participantId = (ParticipantId) deviceParticipantIdList.get(i);
            if (participantId.getName().equals(destinationName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only names starting with "D", ignoring case, are handled, so "d42" passes and "U1" is
     * ignored. The session comes from the authenticated local participant; with none, no
     * notification is sent. For example, type 3 for "D42" sends a notification for "/D42" with
     * LAN_TIMEOUT, 10000 by default.
     */
    public void notifyConnTypeChange(int connectionType, ParticipantId pid) {

        String participantName = pid.getName();
        if (!StringUtils.startsWithIgnoreCase(participantName, "D")) {
            if (DEBUG) {
                LOGGER.debug("Invalid device name: " + participantName);
            }
            return;
        }

        LocalParticipant userParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
        SessionIdentifier sessionID = null;
        if (userParticipant != null) {
            sessionID = com.priritia.fileSystem.integration.ParticipantSessions
                            .getSessionIdentifier(userParticipant.getParticipantId());
            long timeout = getTimeout(connectionType);

            if (DEBUG) {
                LOGGER.debug("notify " + participantName + " session: " + sessionID + " timeout: "
                                + timeout);
            }
            FileIdentifier fileId =
                            new FileIdentifier(sessionID, "/" + participantName);

            sendTimeoutNotification(fileId, timeout);
        }
    }

    /**
     * Types outside 1 to 6, such as 0 or 7, fall back to HTTP_RELAY_TIMEOUT, 40000 by default.
     */
    private long getTimeout(int connectionType) {
        switch (connectionType) {
            case 1:
                return HTTP_RELAY_TIMEOUT;
            case 2:
                return TCP_RELAY_TIMEOUT;
            case 3:
            case 5:
                return LAN_TIMEOUT;
            case 4:
            case 6:
                return WAN_TIMEOUT;
            default:
                return HTTP_RELAY_TIMEOUT;
        }
    }

    /**
     * Logs only the message; no stack trace and no action is taken.
     */
    public void handleException(Exception exception) {
        LOGGER.error("[handleException] error: \"" + exception.getMessage() + "\"");
    }

    /**
     * Only clears the flag: queues, channels, users and listeners stay as they are, and startup
     * can turn sending back on.
     */
    public void shutdown() {
        isActive.set(false);
        LOGGER.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~shutdown SingleDestinationUser.");
    }

    /**
     * Turns sending back on; nothing is rebuilt, since shutdown released nothing.
     */
    public void startup() {
        isActive.set(true);
        LOGGER.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~startup SingleDestinationUser.");
    }

    /**
     * Returns the live map, so a caller's changes alter which sessions can be routed.
     */
    public Map getUserInfoTable() {
        return this.userInfoTable;
    }
}
