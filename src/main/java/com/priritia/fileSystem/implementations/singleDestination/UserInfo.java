/*
 * Holds one user's communication state: the local participant, a caller-supplied list of device
 * participant ids, and two Hashtables that map a user session id to a Channel, one for encrypted
 * and one for unencrypted channels. Channels are registered with putChannel and looked up with
 * getChannel. They leave the tables in three ways: closed and dropped per session, closed in bulk,
 * or dropped by channel id without being closed. Four static counters, shared by every instance,
 * tally encrypted puts, removals from each table and bulk clears, and are read through the static
 * getters.
 */
package com.priritia.fileSystem.implementations.singleDestination;

import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfo.class);

    private final LocalParticipant userLocalParticipant;
    /**
     * Static, so the counts add up across all UserInfo instances and are never reset here.
     */
    private static final AtomicInteger clearTableCount = new AtomicInteger(0);
    private static final AtomicInteger putChannelCount = new AtomicInteger(0);
    private static final AtomicInteger removeEncryptedChannelCount = new AtomicInteger(0);
    private static final AtomicInteger removeUnencryptedChannelCount = new AtomicInteger(0);
    /**
     * Stored as given, not copied. addUserDevice and removeUserDevice change the caller's list, so
     * it must be mutable.
     */
    private final List deviceParticipantIdList;

    /**
     * Hashtable rejects null keys and values, so a null session id or channel throws
     * NullPointerException in get, put and remove.
     */
    private final Hashtable encryptedChannelTable = new Hashtable(10);
    private final Hashtable unencryptedChannelTable = new Hashtable(10);

    public UserInfo(
            LocalParticipant userLocalParticipant,
            List deviceParticipantIdList){
        this.userLocalParticipant = userLocalParticipant;
        this.deviceParticipantIdList = deviceParticipantIdList;
    }

    public void addUserDevice(ParticipantId participantId){
        // Keeps the list free of duplicates by equals, so adding an id already present does
        // nothing.
        if (!this.deviceParticipantIdList.contains(participantId)) {
            this.deviceParticipantIdList.add(participantId);
        }
    }

    public void removeUserDevice(ParticipantId participantId){
        this.deviceParticipantIdList.remove(participantId);
    }

    public LocalParticipant getUserLocalParticipant(){
        return this.userLocalParticipant;
    }

    public List getDeviceParticipantIdList(){
        return this.deviceParticipantIdList;
    }

    public Channel getChannel(Object userSessionId, boolean isEncrypted){
        if (isEncrypted){
            return (Channel) this.encryptedChannelTable.get(userSessionId);
        }else{
            return (Channel) this.unencryptedChannelTable.get(userSessionId);
        }
    }

    public void putChannel(Object userSessionId, Channel channel, boolean isEncrypted){
        if (isEncrypted){
            this.encryptedChannelTable.put(userSessionId, channel);
            // Only encrypted puts are counted; unencrypted puts leave every counter unchanged.
            putChannelCount.incrementAndGet();
        }else{
            this.unencryptedChannelTable.put(userSessionId, channel);
        }
    }

    /**
     * Closes the unencrypted channel first, then the encrypted one; a session with neither is a
     * no-op.
     */
    public void closeChannel(Object userSessionId){
        this.closeChannel(userSessionId, false);
        this.closeChannel(userSessionId, true);
    }

    public void closeChannel(Object userSessionId, boolean encrypted){
        Channel channel;

        if (encrypted){
            channel = (Channel) this.encryptedChannelTable.get(userSessionId);
        }else{
            channel = (Channel) this.unencryptedChannelTable.get(userSessionId);
        }

        // A missing entry leaves the table and counters untouched. Otherwise the channel is closed
        // before its entry is removed, and the matching removal counter goes up by one.
        if (channel != null){
            LOGGER.info(channel.getChannelId() + " channel is destroyed");
            channel.closeChannel();

            if (encrypted){
                this.encryptedChannelTable.remove(userSessionId);
                removeEncryptedChannelCount.incrementAndGet();
            }else{
                this.unencryptedChannelTable.remove(userSessionId);
                removeUnencryptedChannelCount.incrementAndGet();
            }
            channel = null;
        }
    }

    public void closeChannel(Channel channel){
        channel.closeChannel();
        channel = null;
    }

    /**
     * Closes every channel in both tables and counts each as a removal, then clears both tables
     * and bumps clearTableCount once. Example: two encrypted and one unencrypted channel add 2, 1
     * and 1 to the encrypted-removal, unencrypted-removal and clear counters.
     */
    public void closeAllChannels(){
        Enumeration changedTableKeys = this.encryptedChannelTable.keys();
        Object key;
        while(changedTableKeys.hasMoreElements()){
            key = changedTableKeys.nextElement();
            this.closeChannel((Channel) this.encryptedChannelTable.get(key));
            removeEncryptedChannelCount.incrementAndGet();
        }
        changedTableKeys = this.unencryptedChannelTable.keys();
        while(changedTableKeys.hasMoreElements()){
            key = changedTableKeys.nextElement();
            this.closeChannel((Channel) this.unencryptedChannelTable.get(key));
            removeUnencryptedChannelCount.incrementAndGet();
        }

        this.encryptedChannelTable.clear();
        this.unencryptedChannelTable.clear();
        clearTableCount.incrementAndGet();
    }

    /**
     * Drops the first entry in each table whose channel id equals the given one, compared
     * null-safely by StringUtils.equals, without closing the channel. At most one entry per table
     * is removed, and the break stops the enumeration right after the table changes.
     */
    public void removeChannel(Channel channel){
        Enumeration changedTableKeys = this.encryptedChannelTable.keys();
        Object key;
        while(changedTableKeys.hasMoreElements()){
            key = changedTableKeys.nextElement();
            Channel cChannel = (Channel) this.encryptedChannelTable.get(key);
            if ( StringUtils.equals(cChannel.getChannelId(), channel.getChannelId()) ){
                this.encryptedChannelTable.remove(key);
                removeEncryptedChannelCount.incrementAndGet();
                break;
            }
        }
        changedTableKeys = this.unencryptedChannelTable.keys();
        while(changedTableKeys.hasMoreElements()){
            key = changedTableKeys.nextElement();
            Channel cChannel = (Channel) this.unencryptedChannelTable.get(key);
            if ( StringUtils.equals(cChannel.getChannelId(), channel.getChannelId()) ){
                this.unencryptedChannelTable.remove(key);
                removeUnencryptedChannelCount.incrementAndGet();
                break;
            }
        }
    }

    public static int getClearTableCount() {
        return clearTableCount.get();
    }

    public static int getPutChannelCount() {
        return putChannelCount.get();
    }

    public static int getRemoveEncryptedChannelCount() {
        return removeEncryptedChannelCount.get();
    }

    public static int getRemoveUnencryptedChannelCount() {
        return removeUnencryptedChannelCount.get();
    }
}
