/*
 * Tracks, per file, whether a client is reading sequentially, and once a streak of consecutive
 * reads is long enough, asks a ReadAheadCalculator for extra data requests to issue ahead of the
 * client. Callers register each client read with prepareReadAhead, which starts a new streak, or
 * with updateConsecutiveReadCount, which extends it. Both record the predicted next offset and the
 * request's action ID, and isConsecutiveRead checks a new request against that prediction.
 * getFileDataReadAheadList produces read-ahead requests only while the threshold last reported by
 * the calculator is not positive. receivedResponse refreshes that threshold and retires action
 * IDs, and handleReadAheadTimeOut drops entries idle for over a minute.
 */
package com.priritia.fileSystem.implementations.e;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.implementations.singleDestination.SingleDestinationUser;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.util.CollectionUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileReadAheadManager {

    private static transient Logger log = LoggerFactory.getLogger(FileReadAheadManager.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * output in handleInfoResponse on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();    

    /**
     * Keyed by FileIdentifier through its equals and hashCode. Two identifier objects share one
     * entry only if they compare equal.
     */
    private ConcurrentMap readAheadHashMap = new ConcurrentHashMap();

    /**
     * Stays null with the no-argument constructor. It must be set through the setter before
     * getFileDataReadAheadList reaches the calculator, or before receivedResponse or sentRequest,
     * which call it unconditionally.
     */
    private ReadAheadCalculator readAheadCalculator = null;

    /**
     * The streak must exceed this value, so the eighth registered consecutive read (count 8 > 7)
     * is the first that enables read-ahead.
     */
    private static final int JUDGE_READ_AHEAD_NUMBER = 7;

    private static final long READ_AHEAD_TIME_OUT = 60 * 1000;   //  60 * 1 * 1000   1 mins

    public FileReadAheadManager() {
    }


    public FileReadAheadManager(SingleDestinationUser destinationUser) {
        readAheadCalculator = new ReadAheadCalculator(destinationUser);
    }

    public void setReadAheadCalculator(ReadAheadCalculator readAheadCalculator) {
        this.readAheadCalculator = readAheadCalculator;
    }

    /**
     * Each call also counts as one serviced request, decrementing the outstanding count. Returns
     * null for a null request, for a file seen here for the first time, while the streak is at
     * most seven, and while the stored threshold is positive.
     */
    public List getFileDataReadAheadList(GetFileDataRequest getFileDataRequest) {

        List result = null;

        if (null == getFileDataRequest) {
            return null;
        }

        FileIdentifier file = getFileDataRequest.getFile();

        ReadAheadInfo readAhead = (ReadAheadInfo) readAheadHashMap.get(file);

        if (readAhead == null) {
            readAhead = new ReadAheadInfo();
            readAhead.setPredictedNextOffset(getFileDataRequest);

            ReadAheadInfo previous =  (ReadAheadInfo) readAheadHashMap.putIfAbsent(file, readAhead);
            // If this call inserted the entry there is no history yet, so nothing is predicted. If
            // another thread inserted first, its entry is used instead and this one is discarded.
            if(previous == null) return null;
            readAhead = previous;
        }

        // Locks the per-file entry, so concurrent calls for the same file update counters, offsets
        // and threshold one at a time.
        synchronized (readAhead) {

            readAhead.reduceOutstandingReadCount();

            if (isConsecutiveReadEnoughTimes(readAhead)) {

                // no new read-ahead while the threshold from the calculator is still positive
                if (readAhead.getThreshold() > 0) {
                    return null;
                }

                // Zero means no read-ahead has been issued for this entry yet, so it starts right
                // after the current request. For example, offset 0 and size 100 give 100.
                if (readAhead.getNextReadAheadOffset() == 0) {
                    readAhead.setNextReadAheadOffset(getFileDataRequest.getFileOffset() + getFileDataRequest.getSize());
                }

                result = readAheadCalculator.getReadAheadRequests(getFileDataRequest, readAhead.getNextReadAheadOffset(), readAhead.getFileSize());

                if (result.size() > 0) {
                    // The next offset is computed from the current request, not from the previous
                    // read-ahead offset. For example, offset 0, size 100 and ten returned requests
                    // give 1000.
                    readAhead.addOutstandingReadCount(result.size());
                    // nextReadAheadOffset is pointing to right AFTER the current read-ahead
                    readAhead.setNextReadAheadOffset(getFileDataRequest.getFileOffset() + (long) result.size() * getFileDataRequest.getSize());
                }

                // The threshold is stored after issuing requests, so a positive value returned
                // here makes the following call return null before the calculator is asked again.
                int threshold = readAheadCalculator.getReadAheadThreshold(getFileDataRequest.getFile(), getFileDataRequest.allowUnsecuredTransmission());
                readAhead.setThreshold(threshold);

                if (result.size() > 0) {
                    log.info("------> Got ReadAhead list");
                }
            }

            return result;
        }
    }


    /**
     * Folds the read-ahead requests into one larger request that starts at the client's offset.
     * For example, a 100-byte request plus ten 100-byte read-aheads becomes one 1100-byte request
     * at the same offset.
     */
    public GetFileDataRequest getFileDataReadAheadRequest(GetFileDataRequest getFileDataRequest) {

        GetFileDataRequest request = getFileDataRequest;

        List readAheadList = getFileDataReadAheadList(getFileDataRequest);

        // With no read-ahead (null or empty list), the caller's own request object is returned
        // unchanged.
        if (readAheadList != null && !readAheadList.isEmpty()) {
            long offset = request.getFileOffset();
            int size = request.getSize();

            Iterator iter = readAheadList.iterator();
            while (iter.hasNext()) {
                GetFileDataRequest raReq = (GetFileDataRequest) iter.next();
                size += raReq.getSize();
            }

            request = new GetFileDataRequest(request.getFile(),
                    offset,
                    size,
                    request.getCurrentHash());
        }

        return request;
    }

    /**
     * Get-or-create: putIfAbsent makes racing callers end up with the same instance. A newly
     * created entry has a last request time of zero.
     */
    private ReadAheadInfo getReadAhead(FileIdentifier file) {
        ReadAheadInfo result =  (ReadAheadInfo) readAheadHashMap.get(file);
        if(result == null) {
            result = new ReadAheadInfo();
            ReadAheadInfo previous = (ReadAheadInfo) readAheadHashMap.putIfAbsent(file, result);
            if(previous != null) {
                return previous;
            }
        }

        return result;
    }


    public void receivedResponse(GetFileDataResponse getFileDataResponse) {

        // The calculator is told about every response, even for files that have no entry here.
        readAheadCalculator.ActionReceived(getFileDataResponse);

        FileIdentifier file = getFileDataResponse.getFile();

        ReadAheadInfo readAhead = (ReadAheadInfo) readAheadHashMap.get(file);
        if (readAhead != null) {

            int threshold = readAheadCalculator.getReadAheadThreshold(getFileDataResponse.getFile(), getFileDataResponse.allowUnsecuredTransmission());
            readAhead.setThreshold(threshold);

            // Once the ID is removed, isReadAheadResponse reports a later response with the same
            // ID as read-ahead.
            Integer actionId = new Integer(getFileDataResponse.getActionID());
            if(readAhead.containsAction(actionId))
                readAhead.removeActionId(actionId);
        }
    }


    /**
     * Only forwards to the calculator; per-file state is not touched.
     */
    public void sentRequest(GetFileDataRequest getFileDataRequest) {
        readAheadCalculator.actionSent(getFileDataRequest);
    }


    public void reset(FileIdentifier file) {
        if (readAheadHashMap.containsKey(file)) {
            readAheadHashMap.remove(file);
        }
    }

    public boolean isExitInLookup(FileIdentifier file) {
        return readAheadHashMap.containsKey(file) ;
    }

    protected void addToLookup(FileIdentifier file, ReadAheadInfo readAhead) {
         readAheadHashMap.put(file, readAhead);
    }

    protected ReadAheadInfo getReadAheadFromLookup(FileIdentifier file) {

        return (ReadAheadInfo) readAheadHashMap.get(file);
    }


    /**
     * Starts a fresh streak at zero, but keeps any outstanding count, threshold and next
     * read-ahead offset already held by the entry.
     */
    public void prepareReadAhead(GetFileDataRequest getFileDataRequest) {
        ReadAheadInfo readAhead = getReadAhead(getFileDataRequest.getFile());
        readAhead.setConsecutiveReadCount(0);
        readAhead.setLastClientReadRequestTime();
        readAhead.setPredictedNextOffset(getFileDataRequest);
        readAhead.addActionId(new Integer(getFileDataRequest.getActionID()));    
    }

    /**
     * Same bookkeeping as prepareReadAhead, except that the streak grows by one instead of
     * resetting.
     */
    public void updateConsecutiveReadCount(GetFileDataRequest getFileDataRequest) {
        ReadAheadInfo readAhead = getReadAhead(getFileDataRequest.getFile());
        readAhead.setLastClientReadRequestTime();
        readAhead.addConsecutiveReadCount();
        readAhead.setPredictedNextOffset(getFileDataRequest);
        readAhead.addActionId(new Integer(getFileDataRequest.getActionID()));
    }

    /**
     * For example, after a registered request at offset 0 with size 100, the predicted offset is
     * 100, so a request at 100 is consecutive. A file with no entry is never consecutive.
     */
    public boolean isConsecutiveRead(GetFileDataRequest getFileDataRequest) {

        ReadAheadInfo readAhead = (ReadAheadInfo) readAheadHashMap.get(getFileDataRequest.getFile());
        if (null == readAhead) {
            return false;
        }
        return getFileDataRequest.getFileOffset() == readAhead.getPredictedNextOffset();
    }

    public boolean isReadingAhead(FileIdentifier file) {
        ReadAheadInfo readAhead = (ReadAheadInfo) readAheadHashMap.get(file);
        if (null == readAhead) {
            return false;
        }
        return readAhead.getConsecutiveReadCount() > JUDGE_READ_AHEAD_NUMBER;
    }

    private boolean isConsecutiveReadEnoughTimes(ReadAheadInfo readAhead) {
        if (null != readAhead) {
            return readAhead.getConsecutiveReadCount() > JUDGE_READ_AHEAD_NUMBER;
        }
        return false;
    }

    /**
     * True for a response whose action ID was not registered through prepareReadAhead or
     * updateConsecutiveReadCount, or was already retired. Files with no entry always give false.
     */
    public boolean isReadAheadResponse(GetFileDataResponse getFileDataResponse) {

        ReadAheadInfo readAhead = (ReadAheadInfo) readAheadHashMap.get(getFileDataResponse.getFile());

        if (readAhead != null) {
            return !readAhead.containsAction(new Integer(getFileDataResponse.getActionID()));
        }

        return false;
    }

    /**
     * Collects expired keys first and removes them after the iteration finishes.
     */
    public void handleReadAheadTimeOut() {

        Iterator it = readAheadHashMap.entrySet().iterator();
        List readyForDelete = new ArrayList();
        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();
            ReadAheadInfo readAhead = (ReadAheadInfo) entry.getValue();

            if (null != readAhead) {
                // Entries created by getReadAhead or by getFileDataReadAheadList, and never
                // updated by a client read, keep a time of zero, so they exceed 60000 ms on the
                // first sweep.
                if ((System.currentTimeMillis() - readAhead.getLastClientReadRequestTime()) > READ_AHEAD_TIME_OUT ) {
                    readyForDelete.add(entry.getKey());
                } else {
                    continue;
                }
            }
        }
        if ( CollectionUtil.isEmpty(readyForDelete ) ) {
            return;
        }

        int size= readyForDelete.size();
        for (int i = 0; i < size; i++) {
            readAheadHashMap.remove(readyForDelete.get(i));
        }
    }

    /**
     * Creates the entry if needed. The stored size is what getFileDataReadAheadList later passes
     * to the calculator.
     */
    public void handleInfoResponse(GetFileInfoResponse infoResponse) {
        ReadAheadInfo readAhead = getReadAhead(infoResponse.getFile());
        if(DEBUG) {
            log.debug("-----> GOT File Info, file path: " + infoResponse.getFile().getPathName()
                    + " size: " + infoResponse.getSize());
        }
		readAhead.setFileSize(infoResponse.getSize());
	}

    /**
     * Returns 0 for a file with no info response yet, and creates an empty entry as a side effect.
     */
    public long getReadAheadFileSize(FileIdentifier fileId) {
		ReadAheadInfo readAhead = getReadAhead(fileId);
		return readAhead.getFileSize();
	}


    /**
     * A non-static inner class, so each instance needs an enclosing manager. All mutation happens
     * through the manager.
     */
    protected class ReadAheadInfo {

        /**
         * End offset (offset plus size) of the last registered client request.
         */
        private long predictedNextOffset = 0;
        private long nextReadAheadOffset = 0;

        // threshold reported by the calculator; read-ahead pauses while it is positive
        private int threshold = 0;
        private int consecutiveReadCount = 0;

        //outstanding read-ahead requests, decreases whenever a request is serviced
        private int outstandingReadCount = 0;

        /**
         * Stays 0 until prepareReadAhead or updateConsecutiveReadCount sets it.
         */
        private long lastClientReadRequestTime = 0;

        /**
         * Action IDs of registered client requests, removed as their responses arrive.
         */
        private Set actionIdSet = new HashSet();

        /**
         * Stays 0 until handleInfoResponse records a size.
         */
        private long fileSize = 0;
        
        public int getConsecutiveReadCount() {
            return this.consecutiveReadCount;
        }

        public long getNextReadAheadOffset() {
            return this.nextReadAheadOffset;
        }


        public void setNextReadAheadOffset(long readAheadOffset) {
            this.nextReadAheadOffset = readAheadOffset;
        }

        private void setConsecutiveReadCount(int consecutiveReadCount) {
            this.consecutiveReadCount = consecutiveReadCount;
        }

        public int getOutstandingReadCount() {
            return this.outstandingReadCount;
        }

        /**
         * Uses the same monitor as the manager's synchronized block, so the nested call simply
         * re-enters the lock.
         */
        private synchronized void reduceOutstandingReadCount() {
            if (outstandingReadCount > 0)
                outstandingReadCount--;
        }

        private void addOutstandingReadCount(int number) {
            this.outstandingReadCount += number;
        }

        private void addConsecutiveReadCount() {
           this.consecutiveReadCount++;
        }

        private void addActionId(Integer actionId) {
            this.actionIdSet.add(actionId);
        }

       public boolean containsAction(Integer actionId) {
           return this.actionIdSet.contains(actionId);
        }

        private boolean removeActionId(Integer actionId) {
            return this.actionIdSet.remove(actionId);
        }

       private long getPredictedNextOffset() {
            return this.predictedNextOffset;
        }

       /**
        * For example, offset 200 and size 100 predict 300.
        */
       private void setPredictedNextOffset(GetFileDataRequest getFileDataRequest) {
            this.predictedNextOffset = getFileDataRequest.getFileOffset() + getFileDataRequest.getSize();
        }

        private int getThreshold() {
            return this.threshold;
        }

        private void setThreshold(int threshold) {
            this.threshold = threshold;
        }

       private long getLastClientReadRequestTime() {
            return lastClientReadRequestTime;
        }

       private void setLastClientReadRequestTime() {
            this.lastClientReadRequestTime = System.currentTimeMillis();
        }

		private long getFileSize() {
			return fileSize;
		}

		private void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
    }
}
