/*
 * Tracks how often each client requests the page and tells the servlet whether to send a full
 * update, a secondary one, or none. isFrequentVisitsClient builds a key with getClientID. For a
 * new key it creates a ClientHolder in the shared static CLIENT_ID_MAP; for a known key it raises
 * the holder's count, last-access time and frequency, then compares the count with
 * version-dependent thresholds. clearClientIDMap has to be called from elsewhere to evict idle
 * entries. Until an entry is evicted its count keeps growing, so a client that keeps polling
 * drifts from primary to secondary to no updates.
 */
package lorlelin.webTop.server;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.servlet.util.RequestParams;

/**
 * keep map of all clients accessing webpage and their frequencies
 * when client is in fast loop, send appropriate info to the servlet 
 */
public class ClientFrequency {
    private static Log log = LogFactory.getLog(VersionInfo2.class);

    /**
     * Return codes of isFrequentVisitsClient: primary for a first or low-count visit, secondary
     * once the count reaches the backup threshold, and none once it reaches the no-location
     * threshold.
     */
    public static final int REQUIRE_UPDATE_PRIMARY = 0;
    public static final int REQUIRE_UPDATE_SECONDARY = 1;
    public static final int NO_UPDATE_REQUIRED = 2;

    /**
     * These are visit counts, not rates; they apply to clients newer than CLIENT_3_6_VERSIONID, so
     * counts from 30 to 49 give a secondary update and 50 or more give none.
     */
    public static final long BACKUP_LOCATION_RATE_THRESHOLD = 30;
    public static final long NO_LOCATION_RATE_THRESHOLD = 50;
    /**
     * Higher limits apply when the client's version ID is at or below CLIENT_3_6_VERSIONID, which
     * includes requests with no currentVersionID because those read as -1.
     */
    public static final long BACKUP_LOCATION_RATE_THRESHOLD_3_6_VERSION = 60;
    public static final long NO_LOCATION_RATE_THRESHOLD_3_6_VERSION = 100;
    public static final int CLIENT_3_6_VERSIONID = 1086;

    /**
     * Minimum age of an entry's first access before clearClientIDMap may remove it.
     */
    public static final long CLEAR_MAP_INTERVAL = 1000 * 60 * 5;    // 5 minutes

    /**
     * Minimum idle time since the last access before clearClientIDMap may remove an entry; an
     * entry first seen 6 minutes ago but hit 2 seconds ago is kept.
     */
    public static final long MAX_ACCESS_INTERVAL = 5000;

    /**
     * Shared by all requests, keyed by the string from getClientID and mapping to ClientHolder;
     * being public and static, any code can read or change its entries.
     */
    public static ConcurrentHashMap CLIENT_ID_MAP = new ConcurrentHashMap();

    public static ConcurrentHashMap getClientIDMap() {
        return CLIENT_ID_MAP;
    }

    /**
     * Removes clients whose first access is older than CLEAR_MAP_INTERVAL
     * and whose last access is older than MAX_ACCESS_INTERVAL.
     */
    public static void clearClientIDMap() {
//		 get current timestamp
        long currentSystemTime = System.currentTimeMillis();

        ClientHolder holder = null;

        // Entries are removed through the map, not the iterator; the backport ConcurrentHashMap's
        // iterators tolerate that, where a plain HashMap's iterator would throw
        // ConcurrentModificationException.
        Iterator it = CLIENT_ID_MAP.entrySet().iterator();
        Map.Entry entry;
        String clientID;
        long accessTime;
        long lastUpdateTime;

        while(it.hasNext()) {

            // get first ClientHolder and check when there was an access
            entry = (Map.Entry)it.next();
            clientID = (String)entry.getKey();
            holder = (ClientHolder)entry.getValue();

            accessTime = holder.getM_timestamp();
            lastUpdateTime = holder.getM_lastUpdateTimestamp();

            // Both conditions must hold: 10 minutes after the first access, with the last hit 3
            // seconds ago, the entry stays; once 5 seconds pass with no hit, it goes.
            if (currentSystemTime - accessTime > CLEAR_MAP_INTERVAL && currentSystemTime - lastUpdateTime > MAX_ACCESS_INTERVAL) {
                try {
                    CLIENT_ID_MAP.remove(clientID);
                } catch (Exception e) {
                    log.error("could not remove client holder info from map! ", e);
                }
            }
        }
    }

    /**
     * 
     * @param request
     * @return REQUIRE_UPDATE_PRIMARY, REQUIRE_UPDATE_SECONDARY or NO_UPDATE_REQUIRED,
     *         depending on how many times the client has hit the server
     */
    public static int isFrequentVisitsClient(HttpServletRequest request) {
        /*
         * clientID is of the form IP:nodeID
         * 
         * For each client ID we store how many times it visits the page, the timestamps
         * and a frequency (visits / seconds since first access)
         */
        int clientVersionID = RequestParams.getParameterInt("currentVersionID",  -1, request);

        String clientID = getClientID(request);
        long currentSystemTime = System.currentTimeMillis();
        ClientHolder holder = null;

        // A client is identified only by its address plus nodeID, so requests with the same pair
        // share one counter.
        if (CLIENT_ID_MAP.containsKey(clientID)) {
            // get holder info
            holder = (ClientHolder)CLIENT_ID_MAP.get(clientID);

            // increase counter and last update timestamp
            holder.setM_count(holder.getM_count() + 1);
            // The count is raised before the thresholds are read, so the current request is
            // included.
            holder.setM_lastUpdateTimestamp(currentSystemTime);

            // get current count, frequency and timestamp value
            int count = holder.getM_count();
            long firstAccessTime = holder.getM_timestamp();
            int result = 0;

            // set frequency
            try {
                // Whole seconds since the first access are integer-divided into the count, so 10
                // visits over 4500 ms give 10 / 4 = 2. Under one second the divisor is 0, the long
                // division throws ArithmeticException, and the catch stores 0.
                result = Math.round(count / ((currentSystemTime - firstAccessTime) / 1000));
            } catch (Exception e) {
                result = 0;
            }

            // The frequency is only stored; the decision below uses the raw count.
            holder.setM_frequency(result);

//			 check version info to set workload limits
            if (clientVersionID <= CLIENT_3_6_VERSIONID) {
                // For an old client, counts 60 to 99 return secondary, 100 or more return no
                // update, and counts below 60 fall through to primary.
                if (count >= BACKUP_LOCATION_RATE_THRESHOLD_3_6_VERSION && count < NO_LOCATION_RATE_THRESHOLD_3_6_VERSION) {
                    return REQUIRE_UPDATE_SECONDARY;
                }
                if (count >= NO_LOCATION_RATE_THRESHOLD_3_6_VERSION) {
                    return NO_UPDATE_REQUIRED;
                }
            } else {
                // For newer clients, counts 30 to 49 return secondary, 50 or more return no
                // update, and 2 to 29 fall through to primary.
                if (count >= BACKUP_LOCATION_RATE_THRESHOLD && count < NO_LOCATION_RATE_THRESHOLD) {
                    return REQUIRE_UPDATE_SECONDARY;
                }
                if (count >= NO_LOCATION_RATE_THRESHOLD) {
                    return NO_UPDATE_REQUIRED;
                }
            }

        } else {
            // first time accessing page create holder
            holder = new ClientHolder();

            // set current time timestamp and frequency
            holder.setM_timestamp(currentSystemTime);
            // Both timestamps start equal, so the new entry is subject to both age checks in
            // clearClientIDMap from the start.
            holder.setM_lastUpdateTimestamp(currentSystemTime);
            holder.setM_count(1);
            // isFrequentVisitsClient never reads this stored version; it reads the request
            // parameter again on every call.
            holder.setVid(RequestParams.getParameterInt("currentVersionID", -1, request));

            // put client ID in map    
            try {
                CLIENT_ID_MAP.put(clientID, holder);
            } catch (Exception e) {
                log.error("could not put client holder info into map! ", e);
            }
        }
        // Reached on a first visit and whenever an existing client's count is below its backup
        // threshold.
        return REQUIRE_UPDATE_PRIMARY;
    }

    /**
     * Takes the client address from the first of x-forwarded-for, Proxy-Client-IP and
     * WL-Proxy-Client-IP that is present, non-empty and not "unknown", and otherwise from the
     * socket's remote address. It then appends ":" and the nodeID; a missing nodeID becomes "-1",
     * giving "<address>:-1".
     */
    public static String getClientID(HttpServletRequest request) {
//		 try to get IP address from request
        String id = request.getHeader("x-forwarded-for");

        String nodeId = String.valueOf(RequestParams.getParameterInt("nodeID", -1, request));

        if (id == null || id.length() == 0 || "unknown".equalsIgnoreCase(id)) {
            id = request.getHeader("Proxy-Client-IP");
        }

        if (id == null || id.length() == 0 || "unknown".equalsIgnoreCase(id)) {
            id = request.getHeader("WL-Proxy-Client-IP");
        }

        if (id == null || id.length() == 0 || "unknown".equalsIgnoreCase(id)) {
            id = request.getRemoteAddr();
        }

        // Only when no address is found at all is the key the bare nodeID.
        if (id == null || id.length() == 0) {
            id = nodeId;
        } else {
            id = id + ":" + nodeId;
        }

        return id;
    }

    /**
     * Implementation for client holder info
     */
    public static class ClientHolder {
        // number of times client hit server
        private int m_count;

        // timestamp when first access was made
        private long m_staringTimestamp;

        // timestamp of when client last accessed server
        private long m_lastUpdateTimestamp;

        // frequency client accesses server
        private int m_frequency;

        // client's last known version info id
        private int m_versionInfoId;

        public ClientHolder() {
            // empty constructor
        }

        public int getM_frequency() {
            return m_frequency;
        }

        /**
         * Returns the value just stored, unlike the other setters.
         */
        public int setM_frequency(int frequency) {
            return m_frequency = frequency;
        }

        public long getM_timestamp() {
            return m_staringTimestamp;
        }

        public void setM_timestamp(long m_timestamp) {
            this.m_staringTimestamp = m_timestamp;
        }

        public long getM_lastUpdateTimestamp() {
            return m_lastUpdateTimestamp;
        }

        public void setM_lastUpdateTimestamp(long m_lastUpdateTimestamp) {
            this.m_lastUpdateTimestamp = m_lastUpdateTimestamp;
        }

        public int getM_count() {
            return m_count;
        }

        public void setM_count(int m_count) {
            this.m_count = m_count;
        }

        public int getVID() {
            return m_versionInfoId;
        }

        public void setVid(int vid) {
            this.m_versionInfoId = vid;
        }
    }

}
