/*
 * Answers central-server discovery requests, over GET or POST, with a one-line plain-text query
 * string. doGet builds a per-client key from the uniqueMark parameter, the remote IP and optional
 * user and node ids, then picks the first answer that applies. A client whose version is older
 * than the configured server version gets "no-server=1". A client whose AccessClientRecord in
 * accessClientMap shows too many closely spaced requests gets a fixed wait. Otherwise, if the
 * AccessGuard per-second gate admits the request, CentralserverService supplies the answer, and if
 * not, the client gets a random wait. Static counters record admitted and refused requests, and
 * the static getters turn them into per-second rates for whoever polls them.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.server.ServerLayerConstants;
import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * CentralServerDiscoveryServlet is used to find centralServer
 */
@SuppressWarnings("unchecked")
public class CentralServerDiscoveryServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(CentralServerDiscoveryServlet.class);

    /**
     * The debug level is read once at class load, so changing the logger level later does not
     * switch the debug output below on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * server version (from resourceFile)
     */
    private static final Version SERVER_VERSION = new Version(ResourceUtilities.getResourceString("priritia4", "version", "4.0"));

    /**
     * a flag indicating if check client version
     */
    private static final boolean CHECK_SERVER_VERSION = ResourceUtilities.getResourceBoolean("priritia4", "check_server_version", true);

    /**
     * maximum count of accesses permitted per second
     */
    private static final int MAX_COUNT = ResourceUtilities.getResourceInt("priritia4", "MaxAccessesPerSecond", 8);

    /**
     * time range (ms) in which a repeated access by the same client increases its cycling count
     */
    private static final long MAX_ACCESS_TIMEOUT = ResourceUtilities.getResourceLong("priritia4", "MaxAccessesTimeout", 300000);

    /**
     * frequent access waiting time
     */
    private static final long FREQUENT_ACCESS_WAITING_TIME = ResourceUtilities.getResourceLong("priritia4", "FrequentAccessWaitingTime",
            120);

    /**
     * max cycling count
     */
    private static final int MAX_CYCLING_COUNT = ResourceUtilities.getResourceInt("priritia4", "MaxCyclingCount", 5);

    /**
     * Comma-separated server names handed to CentralserverService for beta clients; the empty
     * default makes BetaServerFinder.getBetaServerList return null.
     */
    private static final String BETA_SERVER_LIST = ResourceUtilities.getResourceString("priritia4", "BETA_SERVER_LIST",
        "");

    /**
     * record clients access information to central server
     */
    private static final WeakHashMap accessClientMap = new WeakHashMap();

    /**
     * Object used to control how many clients could access this server
     */
    private static final AccessGuard accessGuard = new AccessGuard();

    /**
     * Each servlet instance has its own generator, seeded from the clock, and generateTimeout is
     * its only user.
     */
    private final Random random = new Random(System.currentTimeMillis());

    /**
     * for request count from clients
     */
    private static final AtomicInteger accessClientCount = new AtomicInteger();

    /**
     * for refused clients count
     */
    private static final AtomicInteger refusedClientCountPerSecond = new AtomicInteger();

    /**
     * for refused clients count
     */
    private static final AtomicInteger refusedClientCount = new AtomicInteger();

    /**
     * Width of the random wait range, so that generateTimeout yields 5 through
     * WAITING_SERVER_MAX_TIME inclusive; for a maximum of 30 this is 26, nextInt gives 0..25, and
     * adding 5 gives 5..30.
     */
    private static int timeoutRange = (ServerLayerConstants.WAITING_SERVER_MAX_TIME - 5) + 1;

    /**
     * record last update client count
     */
    private static long lastUpdateAccessClientCount = System.currentTimeMillis();

    /**
     * Start of the interval measured by getRefusedClientCountPerSecond; every call moves it to the
     * time of that call.
     */
    private static long lastUpdateRefusedClientCount = System.currentTimeMillis();

    /**
     * set max accesses count permitted per second
     */
    public static void setMaxAccessesPerSecond(int maxCount) {
        // AccessGuard stores zero or a negative value as 1, so the gate admits at least one
        // counted request per span.
        accessGuard.setMaxCount(maxCount);
    }

    /**
     * get max accesses count permitted per second
     */
    public static int getMaxAccessesPerSecond() {
        return accessGuard.getMaxCount();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // POST is answered exactly like GET, so the parameters may come from the URL or from a
        // form body.
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        StopWatch totalWatch = new StopWatch("DiscoveryCentralServer");
        totalWatch.begin();
        // Label for the stopwatch; later assignments win, so nodeId replaces userId and
        // scalability replaces both.
        String endStr = "";
        try {
            // The no-cache headers and an Expires date in the past keep proxies and clients from
            // reusing an earlier discovery answer.
            response.setContentType("text/plain");
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);

            PrintWriter out = response.getWriter();
            String remoteIp = request.getRemoteAddr();
            String clientVersionStr = request.getParameter("version");
            // A missing uniqueMark parameter is joined as the text "null", so all such clients
            // from one IP share a key; the service receives this mark without the user or node
            // suffix.
            String uniqueMark = request.getParameter("uniqueMark") + "-" + remoteIp;
            String accessUniqueMark = uniqueMark;
            String userId = request.getParameter("userItemId");
            // isNumeric accepts digits only, so an empty, signed or non-numeric id is treated as
            // absent.
            Long userItemId = StringUtils.isNotEmpty(userId) && StringUtils.isNumeric(userId) ? new Long(userId) : null;
            if (userItemId != null) {
                endStr = "userId=" + userItemId;
                // The tracking key gains "-U<id>" and "-N<id>" suffixes, e.g. "m1-<ip>-U7-N3", so
                // the same client under another user or node gets its own AccessClientRecord.
                accessUniqueMark = accessUniqueMark + "-U" + userItemId.toString();
            }

            String nodeIdStr = request.getParameter("nodeId");
            Long nodeId = StringUtils.isNotEmpty(nodeIdStr) && StringUtils.isNumeric(nodeIdStr) ? new Long(nodeIdStr) : null;
            if (nodeId != null) {
                endStr = "nodeId=" + nodeId;
                accessUniqueMark = accessUniqueMark + "-N" + nodeId.toString();
            }

            AccessClientRecord accessClientRecord;
            synchronized (accessClientMap) {
                // A null result means this key has no record, because it was never added or has
                // since been removed.
                accessClientRecord = (AccessClientRecord) accessClientMap.get(accessUniqueMark);
                if (DEBUG) {
                    log.debug(" size of accessClientMap=" + accessClientMap.size());
                }
            }

            String queryString;

            // A version containing "beta" in any letter case marks the client as beta and is cut
            // at that word, so "4.1beta2" becomes "4.1" before the version check.
            String[] betaServerList = BetaServerFinder.getBetaServerList();
            final boolean isBetaServer = BetaServerFinder.getIsBetaServer(clientVersionStr);
            if (isBetaServer) {
                clientVersionStr = BetaServerFinder.getClientVersionStr(clientVersionStr);
            }

            // The order of checks matters: checkAcessTimeExceedLimit runs only for clients that
            // pass the version check, and it runs before the gate, so a request later refused as
            // busy still advances the client's cycling count.
            if (!checkVersion(clientVersionStr)) {
                // server version incompatiale with client
                queryString = "no-server=1";
            }
            else if ((accessClientRecord != null) && accessClientRecord.checkAcessTimeExceedLimit()) {
                // unique user(client) access too frequently in a short time range
            	queryString = "waiting-server-time=" + FREQUENT_ACCESS_WAITING_TIME;
            	// remove frequent access client from the map
            	accessClientMap.remove(accessUniqueMark);
            	// Once the limit is hit the record is dropped, so the client's next successful
            	// request starts a fresh record with a count of zero.
            	log.warn(accessUniqueMark + " exceed cycling count limit. ");
            }
            else if (accessGuard.canAccess()) {
                StopWatch accessGuardWatch = new StopWatch("DiscoveryCentralServer.assignCS");
                accessGuardWatch.begin();
                try {
                    if (DEBUG) {
                        log.debug(">>>>>>>>>>>>>>>>> Remote client IP= " + remoteIp + ", version=" + clientVersionStr);
                    }

                    String scalability = request.getParameter("scalability");
                    if (StringUtils.isNotEmpty(scalability)) {
                        // A non-empty scalability parameter sends a null uniqueMark to the service
                        // and skips the record bookkeeping further down.
                        uniqueMark = null;
                        endStr = "scalability";
                    }

                    String serverNo = request.getParameter("serverNo");
                    // Optional explicit central server number; input that is not all digits is
                    // passed as null.
                    Integer centralserverNo = StringUtils.isNotEmpty(serverNo) && StringUtils.isNumeric(serverNo) ? new Integer(serverNo) : null;

                    StopWatch watch = new StopWatch("DiscoveryCentralServer.getqueryString");
                    watch.begin();

                    CentralserverService serverService = CentralserverServiceImpl.getCentralserverServiceSingleton();

                    queryString = serverService.getQueryString(uniqueMark, userItemId, nodeId, centralserverNo, betaServerList, isBetaServer);

                    watch.end(endStr);

                    // Only answers that assign a node (they contain "ParticipantId") affect
                    // tracking. A new client gets a record stamped now with a count of zero. An
                    // existing record whose count was just reset to zero, because its last request
                    // was more than MAX_ACCESS_TIMEOUT ago, is removed, so only runs of closely
                    // spaced requests stay tracked.
                    if (uniqueMark != null && queryString.indexOf("ParticipantId") >= 0) {
                        // if client trying to request a new node(query string not null and "ParticipantId" inside the queryString)
                        
                        if (accessClientRecord == null) {
                            // first time query and succeed
                            log.warn(" add " + accessUniqueMark + " to accessClientMap");
                            synchronized (accessClientMap) {
                                accessClientMap.put(accessUniqueMark, new AccessClientRecord(uniqueMark));
                            }
                        }
                        else if (accessClientRecord.getCyclingCount() == 0) {
                            // this unique user already existed in the accessClientMap and
                            // cycling count is zero, indicating its a frequent access,
                            // not a cycling count, so remove it from the map
                            log.info(" remove " + accessUniqueMark + " from accessClientMap due to zero cycling count");
                            synchronized (accessClientMap) {
                                accessClientMap.remove(accessUniqueMark);
                            }
                        }

                    }

                    // Counted only when getQueryString returns normally; an exception from the
                    // service leaves doGet without counting the request.
                    accessClientCount.incrementAndGet();
                }
                finally {
                    accessGuardWatch.end();
                }
            }
            else {

                // Refused clients are told to retry after a random number of seconds, which
                // spreads their retries apart.
                queryString = "waiting-server-time=" + generateTimeout();

                log.warn(">>>>>>>>>>>>>>>>> Server is busy! Response " + remoteIp + "'s queryString: " + queryString + ", version="
                        + clientVersionStr);

                // refusedClientCount grows for the life of the class, while the per-second counter
                // is cleared each time its getter is polled.
                refusedClientCount.incrementAndGet();
                refusedClientCountPerSecond.incrementAndGet();
            }

            // Whichever branch chose it, the body is the bare query string with no trailing
            // newline.
            out.print(queryString);

            out.flush();

        }
        finally {
            totalWatch.end(endStr);
        }

    }

    /**
     * generate a timeout for client to wait in order to decrease flash crowd
     */
    private int generateTimeout() {
        return random.nextInt(timeoutRange) + 5;
    }

    public static int getAccessClientCount() {
        // Takes and clears the admitted count, then divides it by the seconds since the previous
        // call and rounds; 45 requests over 15000 ms give 45 / 15.0 = 3.
        int count = accessClientCount.getAndSet(0);
        long currentTime = System.currentTimeMillis();
        int result = (int) Math.round(count / ((currentTime - lastUpdateAccessClientCount) / 1000.0));
        lastUpdateAccessClientCount = currentTime;
        return result;
    }

    public static int getRefusedClientCountPerSecond() {
        // Same calculation for refused requests, with its own timestamp, so polling one rate does
        // not disturb the other.
        int count = refusedClientCountPerSecond.getAndSet(0);
        long currentTime = System.currentTimeMillis();
        int result = (int) Math.round(count / ((currentTime - lastUpdateRefusedClientCount) / 1000.0));
        lastUpdateRefusedClientCount = currentTime;
        return result;
    }

    public static int getRefusedClientCount() {
        return refusedClientCount.get();
    }

    private boolean checkVersion(String versionStr) {
        // With checking turned off, every version passes, even a missing one.
        if (!CHECK_SERVER_VERSION) {
            return true;
        }

        // A missing or empty version fails, and the client receives "no-server=1".
        if (StringUtils.isEmpty(versionStr)) {
            return false;
        }
        Version clientVersion = new Version(versionStr);
        // The client must be equal to or newer than the server version: against "4.0", "4.0.1"
        // passes and "3.9" fails.
        return clientVersion.compareTo(SERVER_VERSION) >= 0;
    }

    /**
     * This is used to help with the version comparison.
     */
    private static class Version implements Comparable {
        /** for one version string */
        private int[] fields;

        /**
         * Splits on dots, and StringUtils.split drops empty parts, so "4.1." reads as 4.1; a part
         * that is not a whole number counts as 0, so "3.0.29f" reads as 3.0.0.
         */
        public Version(String text) {
            String[] strings = StringUtils.split(text, ".");
            fields = new int[strings.length];

            for (int i = 0; i < strings.length; i++) {
                try {
                    fields[i] = Integer.parseInt(strings[i]);
                }
                catch (NumberFormatException e) { // some version parts may be non-numbers, such as; "3.0.29f"
                    fields[i] = 0;
                }
            }
        }

        public int compareTo(Object other) {
            if (!(other instanceof Version)) {
                throw new IllegalArgumentException();
            }
            Version that = (Version) other;

            // compare each field until there is a difference
            int result = 0;
            int minSize = Math.min(this.fields.length, that.fields.length);
            for (int i = 0; i < minSize; i++) {
                // The first unequal field decides the order; checkVersion uses only the sign of
                // the difference.
                result = this.fields[i] - that.fields[i];
                if (result != 0) {
                    break;
                }
            }

            // if they all match, differing array lenth determines order
            if (result == 0) {
                // With an equal shared prefix, the longer version is the newer one, so "4.0.0"
                // ranks above "4.0".
                result = this.fields.length - that.fields.length;
            }

            return result;
        }
    }

    /**
     * This class is used to record unique client's access information
     * those clients which access frequently to this server.
     *
     */
    private static class AccessClientRecord {
        /**
         * cyclingCount holds the number of consecutive closely spaced requests, and timeStamp
         * holds the time of the last check, starting at creation.
         */
        private int cyclingCount = 0;

        private long timeStamp = System.currentTimeMillis();

        private String uniqueId;

        public AccessClientRecord(String uniqueId){
            this.uniqueId= uniqueId;
        }

        /**
         * count an access within MAX_ACCESS_TIMEOUT of the previous one as a cycle and
         * check if the cycling count has reached MAX_CYCLING_COUNT
         */
        public synchronized boolean checkAcessTimeExceedLimit() {
            long currentTimeMillis = System.currentTimeMillis();
            // Every check moves timeStamp, so each gap is measured from the previous request
            // rather than from the first one.
            if (currentTimeMillis - timeStamp < MAX_ACCESS_TIMEOUT) {
                cyclingCount++;
                log.warn(" increase cycling count to : " + cyclingCount + " for " + uniqueId);                
            }
            else {
                log.warn(" reset cycling count to 0 for " + uniqueId);
                cyclingCount = 0;
            }
            timeStamp = currentTimeMillis;
            // With the default limits, five requests that each come under five minutes after the
            // one before raise the count from 0 to 5, and the fifth returns true; a longer gap
            // resets the count to 0.
            return cyclingCount == MAX_CYCLING_COUNT;
        }

        public synchronized int getCyclingCount() {
            // Synchronized, so a request thread sees updates that checkAcessTimeExceedLimit made
            // in another thread.
            return cyclingCount;
        }

    }

    /**
     * This class is used as a gate for clients to access this server
     */
    private static class AccessGuard {
        /**
         * Start of the current one-second span; it moves only when a request arrives after the
         * span has passed.
         */
        private long lastAcessTime = System.currentTimeMillis();

        private int countPerSecond = 0;

        private final long SPAN;

        /**
         * Number of counted requests admitted per span; it is never below 1.
         */
        private int COUNT;

        public AccessGuard() {
            SPAN = 1000;
            COUNT = MAX_COUNT > 0 ? MAX_COUNT : 1;
        }

        /**
         * set count permitted in every time span
         */
        public void setMaxCount(int maxCount) {
            COUNT = maxCount > 0 ? maxCount : 1;
        }

        /**
         * get max count permitted
         */
        public int getMaxCount() {
            return COUNT;
        }

        /**
         * Reports whether now lies within SPAN of the span start and, if not, starts a new span at
         * now; the nested lock is the same one canAccess already holds.
         */
        private boolean isInSpan() {
            long currentTime = System.currentTimeMillis();
            boolean result;
            synchronized (this) {
                result = (currentTime - lastAcessTime <= SPAN);
                if (!result) {
                    lastAcessTime = currentTime;
                }
            }

            return result;
        }

        public synchronized boolean canAccess() {
            StopWatch stopWatch = new StopWatch("DiscoveryCentralServer.checkAccess");
            stopWatch.begin();
            boolean result;

            try {
                /*
                 * Within the current time span, refuse the request once the access count
                 * exceeds the permitted count; a new span resets the count
                 */
                if (isInSpan()) {
                    // With COUNT 8, the request that opens a span passes with the count reset to
                    // 0. The next 8 requests in that span raise the count to 1..8 and pass, and
                    // the 9th makes it 9 and is refused, as is every later one until the span
                    // ends.
                    countPerSecond++;
                    log.debug(">>>>>>>>>>>>>>>>> countPerSecond=" + countPerSecond);
                    result = countPerSecond <= COUNT;
                }
                else {
                    result = true;
                    countPerSecond = 0;
                }
            }
            finally {
                stopWatch.end();
            }

            return result;
        }
    }



    /**
     * Static helpers for beta routing that read only BETA_SERVER_LIST or the raw client version
     * and keep no state.
     */
    private static class BetaServerFinder{


        /*
        * @return the configured beta server list, or null if none
        * */
        static String[] getBetaServerList(){
            String[] testBetaServerList = null;
            if(BETA_SERVER_LIST.length() > 0)
            {
                // The entries are used exactly as written between the commas, spaces included.
                testBetaServerList = BETA_SERVER_LIST.split(",");
            }
            return testBetaServerList;
        }

        static boolean getIsBetaServer(String clientVersionStr){
            // Null-safe and case-insensitive, so "4.1Beta" and "4.1BETA" both count as beta.
            if(clientVersionStr != null && clientVersionStr.toUpperCase().indexOf("BETA") != -1 ){
                return true;
            }
            return false;
        }

        static String getClientVersionStr(String clientVersionStr ){
            if(clientVersionStr != null){
                int betaIndex = clientVersionStr.toUpperCase().indexOf("BETA");
                if(betaIndex != -1){
                    // Keeps only the text before the marker, so "4.1.beta" becomes "4.1.", which
                    // Version reads as 4.1.
                    return clientVersionStr.substring(0,betaIndex);
                }
                else
                    return clientVersionStr;
            }
            return clientVersionStr;
        }


    }

}
