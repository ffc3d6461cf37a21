/*
 * Keeps receive statistics for each communication channel and uses them to decide how many
 * follow-on block reads to send with a file data request. ActionReceived feeds each
 * GetFileDataResponse into calculateLineStats, which keeps a rolling average of bytes per second
 * for the channel, and then lowers the channel's bytes in flight. getReadAheadRequests turns that
 * average into extra GetFileDataRequests, and getReadAheadThreshold compares bytes in flight
 * against it. Every lookup resolves the channel the same way: user by session name, then channel
 * by device name and by whether the action needs a secure link, then ChannelData by channel id. A
 * channel gets no read aheads until it has a nonzero average, which needs two responses at least
 * one second apart.
 */
package com.priritia.fileSystem.implementations.e;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.implementations.singleDestination.UserInfo;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The ReadAheadCalculator determines how many read ahead requests
 * to send along with a GetData request, based on line speed and
 * timing.
 */

public class ReadAheadCalculator {

    /**
     * Statistics for one channel; created in calculateLineStats on the first response seen for
     * that channel.
     */
    private class ChannelData {
         /**
          * Ring buffer index into lineSamples; it wraps to 0 after MAXSAMPLES, so it points at the
          * oldest sample once the buffer is full.
          */
         int nextSample = 0;
         int numberRequests = 0;
         int avgRcvLineSpeed = 0;
         int totalThroughPut = 0;
         int currentLineSpeed = 0;
         long bytesRcvSinceLast = 0;
         /**
          * Time in milliseconds when the current one-second measuring window began; 0 means no
          * window has started yet.
          */
         long lastLoggedRcv = 0;
         /**
          * Raised by getReadAheadRequests and lowered by each response's size in ActionReceived,
          * never going below 0.
          */
         long bytesInFlight = 0;
         float avgRtt = 0;
         Map timeLastRequestMap = new ConcurrentHashMap();
         /**
          * Up to MAXSAMPLES per-window throughput values; totalThroughPut is always their sum, so
          * the average needs no rescan.
          */
         List lineSamples = new ArrayList(MAXSAMPLES);
    }

    private static final int MAXSAMPLES = 20;
    /**
     * Size of each read-ahead request, and the divisor that turns byte rates into block counts.
     */
    private static final int READBLOCKSIZE = 65535;   // read block size to use for read aheads
    private static final int MINBLOCKSIZE = 256;   // read block size
    /**
     * Upper limit on the number of read aheads computed for one request.
     */
    private static final int MAXREQUESTS = 512;


    private static final Logger log = LoggerFactory.getLogger(ReadAheadCalculator.class);

    private SingleDestinationUser destinationUser;
    /**
     * Keyed by channel id; this is the map the other methods read.
     */
    private Map channelDataLookup = new ConcurrentHashMap();
    /**
     * Filled in calculateLineStats under both the channel source and its first destination.
     */
    private Map channelDataLookupByParticipant = new ConcurrentHashMap();
    /**
     * Most recent per-window throughput; kept as a field, so it is shared by all channels.
     */
    private int throughputBytesPerSec = 0;

    public ReadAheadCalculator(SingleDestinationUser destinationUser) {
        this.destinationUser = destinationUser;
    }

    /**
     * Builds the read ahead requests that follow the given request,
     * sized by the channel's average receive rate.
     */
    public List getReadAheadRequests(GetFileDataRequest fileDataRequest, long nextOffset, long fileSize) {
        // Stays empty if the user, channel or ChannelData cannot be found or the average rate is
        // still 0.
        List readAheadRequests = new LinkedList();
        UserInfo userInfo = destinationUser.getUserInfo(fileDataRequest.getFile().getSession().getSessionName());
        if (userInfo != null) {
            Channel channel = userInfo.getChannel(getDeviceFromFileId(fileDataRequest.getFile()), !fileDataRequest.allowUnsecuredTransmission());
            if (channel != null) {
                ChannelData channelData = (ChannelData) channelDataLookup.get(channel.getChannelId());
                if (channelData != null) {
                    float rcvRate = channelData.avgRcvLineSpeed; //use instead of RTT
                    log.info("------> ReadAhead, rcvRate: " + (int) rcvRate);
                    if (rcvRate > 0 ) {
                        // One block per full block of average bytes per second, plus one; for
                        // example 200000 bytes/sec gives 3 + 1 = 4 requests.
                        channelData.numberRequests = ((int)(rcvRate / READBLOCKSIZE)) + 1;
                        if (channelData.numberRequests > MAXREQUESTS) {
                            channelData.numberRequests =  MAXREQUESTS;
                        }

                        // The first read ahead starts one block past nextOffset, and the loop
                        // stops once an offset reaches the file size; with nextOffset 0 and
                        // fileSize 200000 the offsets are 65535, 131070 and 196605, and 262140
                        // ends the loop.
                        for (int i = 1; i <= channelData.numberRequests; i++) {
                            nextOffset = nextOffset + READBLOCKSIZE;
                            if (nextOffset >= fileSize) {
                                break;
                            }
                            GetFileDataRequest readAheadRequest =  new GetFileDataRequest(fileDataRequest.getFile(), nextOffset, READBLOCKSIZE, fileDataRequest.getCurrentHash());
                            readAheadRequests.add(readAheadRequest);
                        }
                        channelData.bytesInFlight = channelData.bytesInFlight + READBLOCKSIZE;
                        log.info("------> ReadAhead: number of requests: " + channelData.numberRequests);
                    }
                }
            }
        }
        return readAheadRequests;
    }

    public int getReadAheadThreshold(FileIdentifier fileId, boolean allowUnsecuredTransmission) {
        int threshold = 0;
        UserInfo userInfo = destinationUser.getUserInfo(fileId.getSession().getSessionName());
        if (userInfo != null) {
            Channel channel = userInfo.getChannel(getDeviceFromFileId(fileId), !allowUnsecuredTransmission);
            if (channel != null) {
                ChannelData channelData = (ChannelData) channelDataLookup.get(channel.getChannelId());
                if (channelData != null) {
                    // Blocks in flight beyond one second's worth of average receive rate; for
                    // example 327675 in flight and an average of 131070 gives 196605 / 65535 = 3.
                    threshold = (int)((channelData.bytesInFlight - channelData.avgRcvLineSpeed) / READBLOCKSIZE) ;
                }
            }
        }
        // Clamped so callers never see a negative threshold, for instance while in-flight bytes
        // are below the average rate.
        threshold = threshold > 0 ? threshold : 0;
        log.info("------> ReadAhead threshold: " + threshold);
        return threshold;
    }

    public void actionSent(PririTiaFileAction action) {

    }

    public void ActionReceived(GetFileDataResponse dataResponse) {

        // Runs first so the channel's ChannelData exists, and its statistics include this
        // response, before the in-flight count is adjusted.
        calculateLineStats(dataResponse);

        UserInfo userInfo = destinationUser.getUserInfo(dataResponse.getFile().getSession().getSessionName());
        if (userInfo != null) {
            Channel channel = userInfo.getChannel(getDeviceFromFileId(dataResponse.getFile()), !dataResponse.allowUnsecuredTransmission());
            if (channel != null) {
                ChannelData channelData = (ChannelData) channelDataLookup.get(channel.getChannelId());
                if (channelData != null) {
                    // Locks on the ChannelData so concurrent responses do not lose updates to
                    // bytesInFlight.
                    synchronized (channelData) {
                        if (dataResponse.getSize() <= channelData.bytesInFlight) {
                            channelData.bytesInFlight = channelData.bytesInFlight - dataResponse.getSize();
                        }
                        else {
                            channelData.bytesInFlight = 0;
                        }
                    }
                }
            }
        }
    }

    public void handleException(Exception exception) {

    }

    protected void calculateLineStats(GetFileDataResponse action) {
        try {
            UserInfo userInfo = destinationUser.getUserInfo(action.getFile().getSession().getSessionName());
            if (userInfo == null) {
                return;
            }
            Channel channel = userInfo.getChannel(getDeviceFromFileId(action.getFile()), !action.allowUnsecuredTransmission());
            if (channel == null) {
                return;
            }

            ParticipantId dest = null;
            // The first destination is the only one used as a lookup key; a channel with none gets
            // no statistics.
            List destinations = channel.getDestinations();
            if (destinations != null && !destinations.isEmpty()) {
                dest = (ParticipantId) destinations.get(0);
            }
            else {
                log.error("Channel has no destinations!!!");
                return;
            }


            ChannelData channelData = (ChannelData) channelDataLookup.get(channel.getChannelId());
            if (channelData == null) {
                channelData = new ChannelData();
                channelDataLookup.put(channel.getChannelId(), channelData);
                channelDataLookupByParticipant.put(channel.getSource(), channelData);
                channelDataLookupByParticipant.put(dest, channelData);
            }
            channelData.bytesRcvSinceLast = channelData.bytesRcvSinceLast + action.getSize();
            // A sample is taken only when a window has started and at least one second has passed;
            // otherwise the bytes keep adding up in bytesRcvSinceLast.
            if ((channelData.lastLoggedRcv > 0) && ((System.currentTimeMillis() - channelData.lastLoggedRcv) >= 1000)) {
                // Whole seconds only, for example 2500 ms gives 2, so 300000 bytes in that window
                // gives 150000 bytes/sec.
                int elapsedSecs = (int) (System.currentTimeMillis() - channelData.lastLoggedRcv) / 1000;
                throughputBytesPerSec = (int) ((float) channelData.bytesRcvSinceLast / elapsedSecs);

                channelData.bytesRcvSinceLast = 0;
                channelData.lastLoggedRcv = System.currentTimeMillis();

                if (channelData.nextSample == MAXSAMPLES) {
                    channelData.nextSample = 0;
                }

                // When the buffer is full, the sample at nextSample is the oldest; it is taken out
                // of the running total before being overwritten.
                if (channelData.lineSamples.size() == MAXSAMPLES) {
                    //Adjust the running average
                    Integer lastHistorySample = (Integer) channelData.lineSamples.get(channelData.nextSample);
                    channelData.totalThroughPut = channelData.totalThroughPut - lastHistorySample.intValue();
                    channelData.lineSamples.set(channelData.nextSample, new Integer(throughputBytesPerSec));
                }
                else {
                    channelData.lineSamples.add(new Integer(throughputBytesPerSec));
                }
                channelData.totalThroughPut = channelData.totalThroughPut + throughputBytesPerSec;
                channelData.currentLineSpeed = throughputBytesPerSec;
                channelData.nextSample++;
                // Averages over the samples actually held, so the first windows count fully
                // instead of being diluted by empty slots.
                channelData.avgRcvLineSpeed = (int) ((float)channelData.totalThroughPut/ channelData.lineSamples.size());

                log.info("-----> Read Ahead, current Speed: " +  throughputBytesPerSec + " bytes/sec, average rcv rate: " + channelData.avgRcvLineSpeed + " bytes/sec  samples: " + channelData.lineSamples.size() );
                // Seconds per block at the average rate; float division means a zero average gives
                // infinity rather than an exception.
                channelData.avgRtt = (float)READBLOCKSIZE / channelData.avgRcvLineSpeed;

            }
            else {
                // initialize
                if (channelData.lastLoggedRcv == 0) {
                    channelData.lastLoggedRcv = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            // Failures are printed and swallowed, so a bad response never stops ActionReceived
            // from going on to adjust bytesInFlight.
            ex.printStackTrace();
        }


    }

    /**
     * Returns the name of the top-level path entry under the root, or null when it has none.
     */
    protected String getDeviceFromFileId(FileIdentifier fileId) {
        String device = null;
        FileIdentifier fid = fileId;
        // Climbs parents until the parent's path is at most one character, leaving fid at the
        // top-level entry; for /dev1/dir/file whose parents are /dev1/dir, /dev1 and /, it stops
        // at /dev1.
        while (!(fid.getParent().getPathName().length() <= 1)) {
            fid = fid.getParent();
        }
        String pathName = fid.getPathName();
        if (pathName.length() > 1) {
            final int index = pathName.lastIndexOf('/');
            // Only a top-level path whose single slash is its first character, such as /dev1,
            // yields a device, here dev1.
            if (index == 0) { // this will return the device or space
                device = pathName.substring(index + 1);
            }
        }
        return device;
    }
}
