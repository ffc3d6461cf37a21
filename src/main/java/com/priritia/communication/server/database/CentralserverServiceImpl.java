/*
 * Keeps the database view of central servers, the routing agents mapped to them and their
 * participants, and picks which central servers a client should connect to. The single instance
 * comes from the static accessor and must be opened first so that the local server row exists.
 * After that, keepAlive, updateCurrentLoad, close and the register methods write against that row.
 * Routing agent and participant records are cached in two concurrent maps whose entries load
 * through background work and fall back to database lookups. Each database action runs inside a
 * SessionTemplate, which wraps one session and transaction and turns Hibernate failures into a
 * null result.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.ServerLayerConstants;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The constructor is private, so instances come only from getCentralserverServiceSingleton.
 */
public class CentralserverServiceImpl implements CentralserverService
{

    private static final transient Logger log = LoggerFactory.getLogger(CentralserverServiceImpl.class);
    /**
     * Evaluated once when the class loads, so every DEBUG guard below keeps the level seen at that
     * moment even if the logger level changes later.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Milliseconds after which a uniqueMark entry in queryClinets counts as stale; the default
     * 60000 is one minute, read from the priritia4 resources.
     */
    public static final long CACHE_TIMEOUT = ResourceUtilities.getResourceLong("priritia4", "IpCacheTimeout", 60000);

    /**
     * Lower clamp for the waiting time reported when only full servers are alive; getQueryString
     * raises any smaller count to this value.
     */
    private static final transient int WAITING_SERVER_MIN_TIME = 5;
    private static final transient int WAITING_SERVER_MAX_TIME = ServerLayerConstants.WAITING_SERVER_MAX_TIME;

    /**
     * Upper bound on how many central servers one getQueryString reply lists; the default is 1.
     */
    private static final transient int NUMBER_CENTRAL_SERVER_CONNECTION = ResourceUtilities
            .getResourceInt("priritia4",
                    "NUMBER_CENTRAL_SERVER_CONNECTION", 1);

    /**
     * When true, getQueryString remembers which server each uniqueMark was given and prefers that
     * server on the next request.
     */
    private static final transient boolean ENABLE_CHECK_IP = ResourceUtilities.getResourceBoolean("priritia4", "EnableCheckIp", true);

    /**
     * Pool activity percentage above which keepAlive writes active = -1, which removes this server
     * from every query that requires active = 1; the default is 98.
     */
    private static final transient int MAX_POOL_USE_PERCRNT = ResourceUtilities
            .getResourceInt("priritia4", "MAX_POOL_USE_PERCRNT", 98);

    /**
     * Width of the random pick among the least-loaded servers in getQueryString; with the default
     * 5 and eight candidates, the start index is drawn from 0 to 4.
     */
    private static final transient int CENTRAL_SERVER_SPREAD_FACTOR = ResourceUtilities
            .getResourceInt("priritia4", "CENTRAL_SERVER_SPREAD_FACTOR", 5);
    /**
     * Built lazily as "RA-" plus the local host name and shared by the class; access goes through
     * the synchronized getServerRoutingAgentId.
     */
    private static String localRoutingAgentIdName;

    /**
     * Keep-alive interval as a quoted 'HH:mm:ss' literal pasted into the HQL timediff checks. The
     * default 60000 ms becomes '00:01:00', so a server whose lastUpdate is older than one minute
     * no longer counts as alive.
     */
    private final String interval;

    /**
     * Tables whose soft-deleted rows (deleted = 1) cleanDatabase purges.
     */
    private static final String[] cleaningTables =
    { "participantchangelistener", "routingagentchangelistener", "centralserverroutingagentmap" };

    private final DatabaseAgentImpl dba;
    private static CentralserverService centralserverService;

    /**
     * Maps RoutingAgentId to a Container whose value loads in the background; a key here marks the
     * agent as registered with this server.
     */
    private final ConcurrentMap routingagents = new ConcurrentHashMap();
    /**
     * Uses the same scheme as routingagents, keyed by ParticipantId and holding Participant values
     * whose routing agent reference is cleared when they load.
     */
    private final ConcurrentMap participants = new ConcurrentHashMap();

    /**
     * Maps uniqueMark to a ClientCache recording which central server that client was last given,
     * so repeat requests can reuse it.
     */
    private final ConcurrentMap queryClinets = new ConcurrentHashMap();

    /**
     * Running total of this server's load; updateCurrentLoad adds each delta here and writes the
     * sum to the database.
     */
    private final AtomicInteger currentLoad = new AtomicInteger(0);

    /**
     * Row for this server, set by open(); every method that reads its routing agent id needs
     * open() to have run first.
     */
    private Centralserver localCentralserver;

    /**
     * One-element list holding this server's routing agent id; open builds it, and
     * findCentralserversByClientRoutingAgentId hands this same list instance to its callers.
     */
    private List localServerRaIds;

    /**
     * Seeded from the clock and used only for the spread pick in getQueryString.
     */
    private Random random;

    /**
     * Counts consecutive requests answered with a waiting time; it is reset to 0 whenever
     * getQueryString returns real servers.
     */
    private AtomicInteger waitingClients;

    /**
     * Creates the instance on the first call; the class lock makes concurrent first calls share
     * that one instance.
     */
    public static synchronized CentralserverService getCentralserverServiceSingleton()
    {
        if (centralserverService == null)
        {
            centralserverService = new CentralserverServiceImpl();
        }
        return centralserverService;
    }

    private CentralserverServiceImpl()
    {
        // The cast ties this service to the concrete agent, whose openSession and closeSession
        // SessionTemplate relies on.
        dba = (DatabaseAgentImpl) DatabaseAgentImpl.getDatabaseAgentSingleton();

        random = new Random(System.currentTimeMillis());
        waitingClients = new AtomicInteger(0);

        // Keep-alive interval in milliseconds, default 60000; it is formatted below into the
        // literal that every liveness check uses.
        long i = ResourceUtilities.getResourceLong("priritia4", "CentralServerKeepAliveInterval", 60 * 1000);
        interval = new StringBuffer().append("'").append(DurationFormatUtils.formatDuration(i, "HH:mm:ss")).append("'").toString();
    }

    public Centralserver getLocalCentralserver()
    {
        return localCentralserver;
    }

    /**
     * Returns the row for serverId only if it is active and was refreshed within the keep-alive
     * interval, otherwise null; only the first matching row is used.
     */
    public Centralserver getAliveCentralserver(String serverId)
    {
        Centralserver centralserver = null;

        String hql = new StringBuffer().append("FROM Centralserver cs ").append("WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(
                interval).append(" AND cs.routingagentId = ?").toString();
        List list = find(hql, new Object[]
        { serverId });
        if (!CollectionUtil.isEmpty(list))
        {
            centralserver = (Centralserver) list.get(0);
        }

        return centralserver;
    }

    /**
     * Works like getAliveCentralserver but also requires currentLoad below maxLoad, so a full
     * server yields null. getQueryString uses this to check that a cached choice is still usable.
     */
    public Centralserver getAliveCentralserverWithCurrentLoad(String serverId)
    {
        Centralserver centralserver = null;

        String hql = new StringBuffer().append("FROM Centralserver cs ").append("WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(
                interval).append(" AND cs.currentLoad < cs.maxLoad").append(" AND cs.routingagentId = ?").toString();

        List list = find(hql, new Object[]
        { serverId });
        if (!CollectionUtil.isEmpty(list))
        {
            centralserver = (Centralserver) list.get(0);
        }

        return centralserver;
    }

    /**
     * Looks up by routing agent id regardless of activity or age; returns null when no row
     * matches.
     */
    public Centralserver getCentralserverByRoutingAgentId(String serverId)
    {
        Centralserver centralserver = null;

        String hql = new StringBuffer().append("FROM Centralserver cs ").append("WHERE cs.routingagentId = ?").toString();
        List list = find(hql, new Object[]
        { serverId });
        if (!CollectionUtil.isEmpty(list))
        {
            centralserver = (Centralserver) list.get(0);
        }

        return centralserver;
    }

    /**
     * Returns alive servers ordered by load ratio, least loaded first. No load cap is applied, so
     * full servers are included.
     */
    public List getAllAliveCentralservers()
    {
        String hql = new StringBuffer().append("FROM Centralserver cs ").append("WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(
                interval).append(" ORDER BY (cs.currentLoad / cs.maxLoad) ASC").toString();

        return find(hql, null);
    }

    /**
     * Returns every server row with a non-empty routing agent id and init string, alive or not,
     * least loaded first.
     */
    public List getAllCentralservers()
    {
        String hql = new StringBuffer().append("FROM Centralserver cs ")
                .append(
                        "WHERE cs.routingagentId != '' AND cs.routingagentId IS NOT NULL AND cs.initString != ''")
                .append(" AND cs.initString IS NOT NULL").append(" ORDER BY (cs.currentLoad / cs.maxLoad) ASC").toString();

        return find(hql, null);
    }

    /**
     * Fetches by primary key inside an existing session, so the caller can change the returned
     * object and save it in the same transaction.
     */
    private Centralserver get(final String routingagentId, final Session session)
    {
        return (Centralserver) session.get(Centralserver.class, routingagentId);
    }

    /**
     * Standalone lookup that opens its own session; returns null when the row is missing or the
     * transaction fails.
     */
    public Centralserver get(final String routingagentId)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                return get(routingagentId, session);
            }
        };
        return (Centralserver) template.execute();
    }

    /**
     * Heartbeat that refreshes lastUpdate so liveness checks keep seeing this server, and sets
     * active to 1, or to -1 under heavy pool use. It needs open() to have set localCentralserver.
     */
    public void keepAlive()
    {
        new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                int active = 1;
                // Example: with the default limit 98, an activity of 99 percent writes active =
                // -1. Alive queries then skip this server until a later beat sees 98 or less.
                int percent = WorkDistributor.getWorkDistributorSingleton().getActivePercentage(1);
                if (percent > MAX_POOL_USE_PERCRNT) active = -1;

                String hql = new StringBuffer().append("UPDATE Centralserver cs SET ").append("cs.lastUpdate = now(),")
                        .append("cs.active = ?").append(" WHERE cs.routingagentId = ?").toString();

                Query query = session.createQuery(hql);
                query.setInteger(0, active);
                query.setString(1, localCentralserver.getRoutingagentId());
                query.executeUpdate();
                return null;
            }
        }.execute();
    }

    /**
     * Drops every uniqueMark entry older than CACHE_TIMEOUT; the concurrent map lets the iterator
     * remove entries while other threads keep adding.
     */
    public void clearCache()
    {
        for (Iterator iterator = queryClinets.values().iterator(); iterator.hasNext();)
        {
            ClientCache cache = (ClientCache) iterator.next();
            if (cache.isTimeout())
            {
                if (DEBUG)
                    log.debug(new StringBuffer().append(cache.serverId).append(" is removed from cache.").toString());
                iterator.remove();
            }
        }
    }

    /**
     * Runs an HQL query with positional parameters bound in array order from index 0; a null array
     * means no parameters. Returns null if Hibernate throws, because SessionTemplate reports
     * failure that way.
     */
    private List find(final String hql, final Object[] params)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                Query query = session.createQuery(hql);
                if (params != null)
                {
                    for (int i = 0; i < params.length; i++)
                    {
                        query.setParameter(i, params[i]);
                    }
                }
                return query.list();
            }
        };
        return (List) template.execute();
    }

    /**
     * Finds the owner of a node with native SQL that joins useritem to node on OWNERID; returns
     * null when the node is unknown or no owner row matches.
     */
    private UserItem findUserByNodeId(final Long nodeId)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                UserItem userItem = null;
                String sql = "SELECT u.* FROM useritem u INNER JOIN node n ON u.USERITEMID = n.OWNERID WHERE n.NODEID = :nodeId";
                SQLQuery query = session.createSQLQuery(sql).addEntity("u", UserItem.class);
                query.setParameter("nodeId", nodeId);
                List list = query.list();
                if (!CollectionUtil.isEmpty(list))
                {
                    userItem = (UserItem) list.get(0);
                }
                return userItem;
            }
        };
        return (UserItem) template.execute();
    }

    /**
     * Overload with no host-name values, so betaServerFilterStr must contain no placeholders when
     * it is used.
     */
    private List getCentralserversByParticipantIds(List participants, String betaServerFilterStr)
    {
        return getCentralserversByParticipantIds(participants, betaServerFilterStr, new ArrayList());
    }

    /**
     * Returns alive, non-full servers that host the routing agents of the given participants,
     * least loaded first. Participants without a routing agent or marked deleted are skipped; if
     * none remain, no query runs and the list stays empty.
     */
    private List getCentralserversByParticipantIds(List participants, String betaServerFilterStr, List betaServerParams)
    {
        List centralservers = new ArrayList(NUMBER_CENTRAL_SERVER_CONNECTION);

        Participant participant = null;
        StringBuffer raIds = new StringBuffer();
        List params = new ArrayList();
        boolean isFirst = true;
        for (Iterator iterator = participants.iterator(); iterator.hasNext();)
        {
            participant = (Participant) iterator.next();
            if (participant.getRoutingagent() == null || participant.getDeleted()) continue;

            // Builds one placeholder per kept participant: with three participants of which one is
            // deleted, raIds becomes "?, ?" and params holds the two routing agent ids.
            if (isFirst)
                isFirst = false;
            else
                raIds.append(", ");
            raIds.append("?");
            params.add(participant.getRoutingagent().getRoutingagentId());
        }

        if (raIds.length() > 0)
        {
            String hql = new StringBuffer().append("FROM Centralserver cs ")
                    .append("INNER JOIN cs.routingagentIds raId ").append("WHERE raId IN (").append(
                            raIds.toString()).append(") AND cs.active = 1 ").append(
                            "AND timediff(now(), cs.lastUpdate) < ").append(interval).append(betaServerFilterStr)
                    .append(" AND cs.currentLoad < cs.maxLoad").append(
                            " ORDER BY (cs.currentLoad / cs.maxLoad) * 1000 ASC").toString();

            if (DEBUG)
                log.debug(new StringBuffer().append("getCentralserversByParticipantIds hql=").append(hql).toString());

            // Host-name values go after the routing agent ids because betaServerFilterStr follows
            // the IN list in the HQL, and positional binding follows that order.
            if (betaServerParams != null)
                params.addAll(betaServerParams);
            centralservers.addAll(find(hql, params.toArray()));
        }
        return centralservers;
    }

    /**
     * Builds the reply telling a client which central servers to use. The steps run in order, most
     * of them only while nothing has been chosen: an explicit server number, the server cached for
     * uniqueMark, servers already hosting the user's participants, then a random pick among the
     * least loaded. The reply is one toQueryString line per server, "waiting-server-time=N" when
     * only full servers are alive, or "no-server=1" when none are.
     */
    public String getQueryString(String uniqueMark, Long userItemId, Long nodeId,
            Integer centralserverNo, String[] centralserverList, boolean isBetaServer)
    {
        if (DEBUG)
            log.debug(new StringBuffer().append("uniqueMark=").append(uniqueMark).append(", userItemId=").append(
                    userItemId).append(", nodeId=").append(nodeId).append(", centralserverNo=").append(
                    centralserverNo).toString());

        // The filter and its values are built once and shared by every query below, so all of them
        // honour the same host-name list.
        String betaServerFilterStr = getBetaServerFilteringQuery(isBetaServer, centralserverList);
        List betaServerParams = getBetaServerFilteringParams(centralserverList);

        StopWatch stopWatch1 = new StopWatch("getQueryString1.1");

        stopWatch1.begin();
        StringBuffer buffer = new StringBuffer();

        int numCentralServerConnection = NUMBER_CENTRAL_SERVER_CONNECTION;
        List centralservers = new ArrayList(numCentralServerConnection);
        // centralserverNo counts from 1 over alive servers sorted by host name, ignoring load. A
        // value of 2 selects index 1, the second host, and a number beyond the alive count selects
        // nothing.
        if (centralservers.isEmpty() && ((centralserverNo != null) && (centralserverNo.intValue() > 0)))
        {
            int index = centralserverNo.intValue() - 1;

            String hql = new StringBuffer().append("FROM Centralserver cs ").append(
                    "WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(interval).append(
                    betaServerFilterStr).append(" ORDER BY cs.hostName ASC").toString();
            List list = find(hql, betaServerParams.toArray());

            if (list.size() > index)
            {
                centralservers.add(list.get(index));
            }
        }
        stopWatch1.end();

        // Reuses the server previously given to this uniqueMark, provided it is still alive and
        // not full; reading it through getServerId also refreshes the entry's timestamp.
        if (ENABLE_CHECK_IP && StringUtils.isNotEmpty(uniqueMark) && queryClinets.containsKey(uniqueMark))
        {
            StopWatch stopWatch2 = new StopWatch("getQueryString1.2");
            stopWatch2.begin();
            try
            {
                ClientCache cache = (ClientCache) queryClinets.get(uniqueMark);
                Centralserver centralserver = getAliveCentralserverWithCurrentLoad(cache.getServerId());
                if (centralserver != null)
                {
                    centralservers.add(centralserver);
                    if (DEBUG)
                        log.debug(new StringBuffer().append("Get central server[").append(
                                centralserver.getHostName()).append("] from cache. ").append(
                                System.currentTimeMillis() - cache.lastUpdateTime).toString());

                    if (cache.isTimeout())
                    {
                        queryClinets.remove(uniqueMark);
                    }
                }
            } finally
            {
                stopWatch2.end();
            }

        }

        // When the node's owner is found, its id replaces userItemId.
        if (centralservers.isEmpty() && (nodeId != null))
        {
            UserItem user = findUserByNodeId(nodeId);
            if (user != null)
                userItemId = user.getUserItemId();
        }

        // Prefers servers that already host this user's participants.
        if (centralservers.isEmpty() && (userItemId != null))
        {
            StopWatch stopWatch3 = new StopWatch("getQueryString1.3");
            stopWatch3.begin();
            try
            {
                // A user's participant ids start with "U", the id and a dash, so userItemId 42
                // gives the LIKE pattern "U42-%".
                String participantIdPart = new StringBuffer().append("U").append(userItemId).append("-%")
                        .toString();
                String hql = "FROM Participant WHERE deleted = 0 AND routingagentid IS NOT NULL AND participantId LIKE ?";

                StopWatch stopWatch131 = new StopWatch(new StringBuffer().append(
                        "getQueryString1.3.1.userItemId.").append(userItemId).toString());
                stopWatch131.begin();
                List participants = find(hql, new Object[]
                { participantIdPart });
                stopWatch131.end();

                if (!CollectionUtil.isEmpty(participants))
                {
                    centralservers.addAll(getCentralserversByParticipantIds(participants,
                            betaServerFilterStr, betaServerParams));
                }

                // Fallback that looks up the participants created for the user's other nodes,
                // skipping the node making this request, and uses their servers.
                if (centralservers.isEmpty())
                {
                    String hql1 = "from NodeItem n where n.ownerId = ?";
                    List nodes = find(hql1, new Object[]
                    { userItemId });
                    if (!CollectionUtil.isEmpty(nodes))
                    {
                        participants.clear();
                        StringBuffer pids = new StringBuffer();
                        List pidNames = new ArrayList();
                        boolean isFirst = true;
                        for (Iterator iterator = nodes.iterator(); iterator.hasNext();)
                        {
                            NodeItem node = (NodeItem) iterator.next();
                            if (node.getNodeId().equals(nodeId)) continue;
                            // Each node's participant id comes from CommunicationUtility, and its
                            // name is matched against the participantId column below.
                            ParticipantId pid = CommunicationUtility.generateNodeParticipantId(node.getNodeId());
                            if (isFirst)
                                isFirst = false;
                            else
                                pids.append(", ");
                            pids.append("?");
                            pidNames.add(pid.getName());
                        }

                        if (pids.length() > 0)
                        {
                            String sql = new StringBuffer().append("FROM Participant ").append(
                                    "WHERE deleted = 0 AND routingagentid IS NOT NULL AND ")
                                    .append("participantId IN (").append(pids.toString()).append(")")
                                    .toString();
                            participants = find(sql, pidNames.toArray());
                        }

                        if (!CollectionUtil.isEmpty(participants))
                        {
                            centralservers.addAll(getCentralserversByParticipantIds(participants,
                                    betaServerFilterStr, betaServerParams));
                        }
                    }
                }
            } finally
            {
                stopWatch3.end();
            }
        }

        if (DEBUG)
        {
            log.debug(new StringBuffer().append("uniqueMark=").append(uniqueMark).append(", userItemId=").append(
                    userItemId).append(", nodeId=").append(nodeId).toString());
            log.debug(new StringBuffer().append("centralservers=").append(StringUtil.toString(centralservers)).toString());
        }

        // Tops the list up to numCentralServerConnection from alive, non-full servers, least
        // loaded first, starting at a random position so that clients spread over the top few.
        if (centralservers.size() < numCentralServerConnection)
        {
            StopWatch stopWatch4 = new StopWatch("getQueryString1.4");
            stopWatch4.begin();

            try
            {
                String hql = new StringBuffer().append("FROM Centralserver cs ").append(
                        "WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(interval).append(
                        betaServerFilterStr).append(" AND cs.currentLoad < cs.maxLoad").append(
                        " ORDER BY (cs.currentLoad / cs.maxLoad) * 1000 ASC").toString();
                List list = find(hql, betaServerParams.toArray());
                if (list.size() > 0)
                {
                    // Example: five candidates and spread factor 5 give range 5. Drawing 2 skips
                    // the two least loaded and takes servers from the third onward until the limit
                    // is met, never adding one already chosen.
                    int range = (CENTRAL_SERVER_SPREAD_FACTOR <= list.size()) ? CENTRAL_SERVER_SPREAD_FACTOR
                            : list.size();
                    int selectedCentralServerIndex = random.nextInt(range);
                    log.info(new StringBuffer().append("===> Selected central server index = ").append(
                            selectedCentralServerIndex).toString());

                    Centralserver cs = null;
                    int count = 0;
                    for (Iterator iterator = list.iterator(); iterator.hasNext();)
                    {
                        cs = (Centralserver) iterator.next();
                        if (centralservers.size() >= numCentralServerConnection) break;

                        if (count >= selectedCentralServerIndex && !centralservers.contains(cs))
                            centralservers.add(cs);
                        count++;
                    }
                }
            } finally
            {
                stopWatch4.end();
            }

        }

        if (DEBUG)
            log.debug(new StringBuffer().append("centralservers=").append(StringUtil.toString(centralservers)).toString());

        StopWatch stopWatch5 = new StopWatch("getQueryString1.5");
        stopWatch5.begin();
        // The reply lists at most numCentralServerConnection servers, even if earlier steps
        // gathered more.
        int size = centralservers.size();
        if (size > numCentralServerConnection)
            size = numCentralServerConnection;
        // With nothing selected, checks whether full servers exist, to choose between asking the
        // client to wait and reporting that no server exists.
        if (size <= 0)
        {
            String hql = new StringBuffer().append("FROM Centralserver cs ").append(
                    "WHERE cs.active = 1 AND timediff(now(), cs.lastUpdate) < ").append(interval).append(
                    betaServerFilterStr).append(" AND cs.currentLoad >= cs.maxLoad").append(
                    " ORDER BY (cs.currentLoad / cs.maxLoad) ASC").toString();
            List busyServers = find(hql, betaServerParams.toArray());
            if (busyServers.size() > 0)
            {
                // Each such request raises the shared counter, so the suggested wait grows with
                // the number of clients turned away in a row. Counts 1 to 4 all give 5, and count
                // 10 gives 10 unless WAITING_SERVER_MAX_TIME is lower.
                int waitiingTime = waitingClients.incrementAndGet();
                if (waitiingTime < 5)
                {
                    waitiingTime = WAITING_SERVER_MIN_TIME;
                }
                if (waitiingTime > WAITING_SERVER_MAX_TIME)
                {
                    waitiingTime = WAITING_SERVER_MAX_TIME;
                }
                buffer.append("waiting-server-time").append("=").append(waitiingTime);
            }
            else
            {
                log.warn(new StringBuffer().append("no-server! interval=").append(interval).append(
                        "\nuniqueMark=").append(uniqueMark).append(", userItemId=").append(userItemId).append(
                        ", nodeId=").append(nodeId).toString());
                buffer.append("no-server").append("=1");
            }
        }
        else
        {
            // Finding servers ends the waiting streak.
            waitingClients.set(0);
            Centralserver centralserver = null;
            for (int index = 0; index < size; index++)
            {
                centralserver = (Centralserver) centralservers.get(index);
                if (index > 0)
                    buffer.append('\n');

                buffer.append(centralserver.toQueryString());

                // Only the first listed server is recorded for a uniqueMark, and an existing entry
                // is never replaced here.
                if (ENABLE_CHECK_IP && StringUtils.isNotEmpty(uniqueMark) && !queryClinets.containsKey(uniqueMark))
                {
                    queryClinets.put(uniqueMark, new ClientCache(centralserver.getRoutingagentId()));
                }

            }
        }
        stopWatch5.end();
        return buffer.toString();
    }

    /**
     * Built once and cached; the same string is the primary key of this server's Centralserver
     * row.
     */
    public static synchronized String getServerRoutingAgentId()
    {
        if (localRoutingAgentIdName == null)
        {
            localRoutingAgentIdName = new StringBuffer().append("RA-").append(CommunicationUtility.getLocalHostName()).toString();
        }
        return localRoutingAgentIdName;
    }

    /**
     * Creates this server's row with max load 10000, pipe type 1, the host name set to the local
     * IP and the init string "ip:port" using ServerDiscoveryPort (default 9900). The row starts
     * with active 0, so alive queries skip it until it is activated.
     */
    private Centralserver register(final String routingagentId, Session session)
    {
        Centralserver centralserver = new Centralserver();
        centralserver.setRoutingagentId(routingagentId);
        centralserver.setMaxLoad(10000);
        centralserver.setPipeType(1);

        String localIp = CommunicationUtility.getLocalIP();
        int localPort = ResourceUtilities.getResourceInt("priritia4", "ServerDiscoveryPort", 9900);

        centralserver.setHostName(localIp);
        centralserver.setInitString(new StringBuffer().append(localIp).append(":").append(localPort).toString());

        centralserver.setActive(0);

        session.saveOrUpdate(centralserver);
        return centralserver;
    }

    /**
     * Resets a server row to load 0, lastUpdate now and active from the flag, then deletes every
     * routing agent mapping that points at this server.
     */
    private void clean(Centralserver centralserver, boolean openging, Session session)
    {
        centralserver.setCurrentLoad(0);
        centralserver.setLastUpdate(new Date());
        centralserver.setActive(openging ? (byte) 1 : (byte) 0);
        session.saveOrUpdate(centralserver);

        String sql = new StringBuffer().append("DELETE FROM centralserverroutingagentmap WHERE csRaId = ?")
                .toString();

        SQLQuery query = session.createSQLQuery(sql);
        query.setString(0, centralserver.getRoutingagentId());
        int rows = query.executeUpdate();

        if (DEBUG)
            log.debug(new StringBuffer().append("Removed centralserverroutingagentmap rows: ").append(rows).toString());
    }

    /**
     * Loads or creates the local server row and must run before any method that uses
     * localCentralserver. An existing row is cleaned and left inactive, and synchronized
     * serializes concurrent calls.
     */
    public synchronized Centralserver open() throws Exception
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String routingAgentId = getServerRoutingAgentId();

                localCentralserver = get(routingAgentId, session);
                if (localCentralserver == null)
                {
                    localCentralserver = register(routingAgentId, session);
                }
                else
                {
                    clean(localCentralserver, false, session);
                }
                return localCentralserver;
            }
        };
        template.execute();
        // Built after the transaction, from whichever row open loaded or created.
        localServerRaIds = new ArrayList(1);
        localServerRaIds.add(localCentralserver.toRoutingAgentId());

        return localCentralserver;
    }

    /**
     * Sets the local row to active = 1, making it eligible for alive queries; keepAlive rewrites
     * the flag on every beat afterwards.
     */
    public void startCentralServer()
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                Centralserver centralserver = get(getServerRoutingAgentId(), session);
                centralserver.setActive(1);
                session.saveOrUpdate(centralserver);
                return centralserver;
            }
        };
        template.execute();
    }

    /**
     * Reloads the local row in a fresh session and cleans it to inactive, clearing its mappings;
     * the elapsed time is logged at info level.
     */
    public void close()
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                Centralserver centralserver = get(localCentralserver.getRoutingagentId(), session);
                clean(centralserver, false, session);
                return null;
            }
        };
        StopWatch stopWatch = new StopWatch("Connection server close");
        stopWatch.begin();
        template.execute();
        stopWatch.end();
        log.info(new StringBuffer().append("close server: ").append(stopWatch).toString());
    }

    /**
     * Adds update to the in-memory total and stores the new absolute value with a fresh
     * lastUpdate; deltas of +3 then -1 write 3 and then 2.
     */
    public void updateCurrentLoad(final int update)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String hql = new StringBuffer().append("UPDATE Centralserver cs SET ").append(
                        "cs.currentLoad = :update, ").append("cs.lastUpdate = now()").append(
                        " WHERE cs.routingagentId = :csRaId").toString();

                Query query = session.createQuery(hql);
                query.setInteger("update", currentLoad.addAndGet(update));
                query.setString("csRaId", localCentralserver.getRoutingagentId());
                query.executeUpdate();

                return null;
            }
        };
        StopWatch stopWatch = new StopWatch("CentralServerService updateCurrentLoad");
        stopWatch.begin();
        template.execute();
        stopWatch.end();
    }

    /**
     * Caches the routing agent, makes sure its row exists and maps it to this server. Returns true
     * only when the agent was already in the cache, and the database steps run either way.
     */
    public boolean registerRoutingagent(final RoutingAgentId routingAgentId)
    {
        StopWatch stopWatch = new StopWatch("ParticipantReg.1.1.1.1(Routingagent)");
        stopWatch.begin();

        // putIfAbsent keeps one Container per id even under concurrent registration, and the
        // following get fetches whichever Container won.
        Container raContainer = (Container) routingagents.putIfAbsent(routingAgentId, new Container());
        boolean result = raContainer != null;

        raContainer = (Container) routingagents.get(routingAgentId);
        // Only the first setWork on a Container schedules the load, and getValue waits for its
        // result, so this call blocks until the row is found or created.
        raContainer.setWork(new Callable()
        {
            public Object call() throws Exception
            {
                return dba.findOrCreateRoutingagent(routingAgentId);
            }
        });
        Routingagent routingagent = (Routingagent) raContainer.getValue();
        if (routingagent == null)
        {
            log.warn(new StringBuffer().append("insert routing agent failed: ").append(
                    routingAgentId.getName()).toString());
        }

        new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                // MySQL upsert: a new mapping row is inserted as live, and an existing one is
                // revived (deleted = 0) and moved to this server.
                String sql = "INSERT INTO centralserverroutingagentmap"
                        + " (routingagentId, csRaId, deleted) VALUES"
                        + " (:routingagentId, :csRaId, 0)"
                        + " ON DUPLICATE KEY UPDATE deleted = 0,csRaId=:csRaIdNew";

                SQLQuery sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("routingagentId", routingAgentId.getName());
                sqlQuery.setString("csRaId", localCentralserver.getRoutingagentId());
                sqlQuery.setString("csRaIdNew", localCentralserver.getRoutingagentId());
                sqlQuery.executeUpdate();
                return null;
            }
        }.execute();

        if (DEBUG)
            log.debug(new StringBuffer().append("\nregisterRoutingagent <").append(routingAgentId).append(">: ").append(
                    stopWatch).toString());
        stopWatch.end();

        return result;
    }

    public boolean unregisterRoutingagent(final RoutingAgentId routingAgentId)
    {
        // Removes the cache entry, then soft-deletes the agent's mapping to this server and its
        // rows in both listener tables. Returns true only when the transaction commits, since a
        // failed SessionTemplate yields null.
        Container raContainer = (Container) routingagents.remove(routingAgentId);
        Routingagent routingagent = raContainer == null ? null : (Routingagent) raContainer.getValue();

        boolean result = false;

        StopWatch stopWatch = new StopWatch("unregisterRoutingagent");
        stopWatch.begin();
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String sql = "UPDATE centralserverroutingagentmap"
                        + " SET deleted = 1"
                        + " WHERE routingagentId = :routingagentId AND csRaId = :csRaId";
                SQLQuery sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("routingagentId", routingAgentId.getName());
                sqlQuery.setString("csRaId", localCentralserver.getRoutingagentId());
                sqlQuery.executeUpdate();

                sql = "UPDATE participantchangelistener SET deleted = 1"
                        + " WHERE listenerRaId = :listenerRaId";
                sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("listenerRaId", routingAgentId.getName());
                sqlQuery.executeUpdate();

                sql = "UPDATE routingagentchangelistener SET deleted = 1"
                        + " WHERE listenerRaId = :listenerRaId";
                sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("listenerRaId", routingAgentId.getName());
                sqlQuery.executeUpdate();

                return Boolean.TRUE;
            }
        };
        Boolean ok = (Boolean) template.execute();
        result = (ok == null) ? false : ok.booleanValue();
        stopWatch.end();
        if (DEBUG)
            log.debug(new StringBuffer().append("\nunregisterRoutingagent <").append(routingAgentId).append(">: ").append(
                    stopWatch.toString()).toString());

        if (!result)
            log.info(new StringBuffer().append("== unregister routingAgent offline notification is not setn : ").append(routingAgentId.getName()).toString());
        return result;
    }

    /**
     * Checks the cache first, waiting on any pending load, and falls back to dba when the agent is
     * not cached or its load yielded nothing.
     */
    public Routingagent findRoutingagent(RoutingAgentId routingAgentId)
    {
        Container raContainer = (Container) routingagents.get(routingAgentId);
        Routingagent routingagent = raContainer == null ? null : (Routingagent) raContainer.getValue();
        if (routingagent == null)
        {
            routingagent = dba.findRoutingagentById(routingAgentId);
        }
        return routingagent;
    }

    /**
     * A routing agent cached and loaded here is served by this server alone, so the shared
     * localServerRaIds list is returned; otherwise the database mapping decides.
     */
    public List findCentralserversByClientRoutingAgentId(RoutingAgentId routingAgentId)
    {
        Container raContainer = (Container) routingagents.get(routingAgentId);
        Routingagent routingagent = raContainer == null ? null : (Routingagent) raContainer.getValue();

        if (routingagent == null)
            return findServersByClient(routingAgentId);
        else
        {
            return localServerRaIds;
        }
    }

    /**
     * Reads the server ids linked to the routing agent row and wraps each one as a RoutingAgentId;
     * returns null when the row is missing, has no ids or the transaction fails.
     */
    private List findServersByClient(final RoutingAgentId routingAgentId)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                List serverRaIds = null;
                Routingagent routingagent = (Routingagent) session.get(Routingagent.class, routingAgentId.getName());
                if ((routingagent != null) && !CollectionUtil.isEmpty(routingagent.getCentralserverIds()))
                {
                    serverRaIds = new ArrayList(routingagent.getCentralserverIds().size());
                    for (Iterator iterator = routingagent.getCentralserverIds().iterator(); iterator.hasNext();)
                    {
                        String serverId = (String) iterator.next();
                        serverRaIds.add(new RoutingAgentId(serverId));
                    }
                }
                return serverRaIds;
            }
        };
        return (List) template.execute();
    }

    /**
     * Uses the same caching pattern as registerRoutingagent but writes nothing to the database and
     * does not wait for the background load. Returns true only if the participant was already
     * cached.
     */
    public boolean registerParticipant(final ParticipantId participantId)
    {
        StopWatch stopWatch = new StopWatch("ParticipantReg.1.1.1.2(Participant)");
        stopWatch.begin();
        Container pContainer = (Container) participants.putIfAbsent(participantId, new Container());
        boolean result = pContainer != null;

        pContainer = (Container) participants.get(participantId);
        pContainer.setWork(new Callable()
        {
            public Object call() throws Exception
            {
                Participant participant = dba.findOrCreateParticipant(participantId);
                // The cached participant starts detached from any routing agent; register attaches
                // one afterwards.
                participant.setRoutingagent(null);
                return participant;
            }
        });
        stopWatch.end();

        return result;
    }

    /**
     * Drops the cache entry and clears the routing agent column of the participant row. When a row
     * changed, it also removes the cached participant from its routing agent's participant set.
     * Returns true only when the update touched at least one row.
     */
    public boolean unregisterParticipant(final ParticipantId participantId)
    {
        boolean result = false;

        Container pContainer = (Container) participants.remove(participantId);
        Participant participant = pContainer == null ? null : (Participant) pContainer.getValue();

        if ((participantId != null) || (participant != null))
        {
            StopWatch stopWatch = new StopWatch("unregisterParticipant");
            stopWatch.begin();
            SessionTemplate template = new SessionTemplate()
            {
                public Object process(Session session) throws HibernateException
                {
                    String sql = "UPDATE participant"
                            + " SET routingagentId = NULL"
                            + " WHERE participantId = :participantId";

                    SQLQuery sqlQuery = session.createSQLQuery(sql);
                    sqlQuery.setString("participantId", participantId.getName());
                    return new Integer(sqlQuery.executeUpdate());
                }
            };
            result = ((Integer) template.execute()).intValue() > 0;
            stopWatch.end();
            if (DEBUG)
                log.debug(new StringBuffer().append("\nunregisterParticipant <").append(participantId).append(
                        ">: ").append(stopWatch).toString());

            if (result && participant != null)
            {
                Routingagent routingagent = participant.getRoutingagent();

                if (routingagent != null)
                {
                    routingagent.getParticipants().remove(participant);
                }
            }
        }

        return result;
    }

    /**
     * Checks the cache first; otherwise loads through dba and, as registerParticipant does, strips
     * the routing agent reference before returning.
     */
    public Participant findParticipant(ParticipantId participantId)
    {
        Container pContainer = (Container) participants.get(participantId);
        Participant participant = pContainer == null ? null : (Participant) pContainer.getValue();

        if (participant == null)
        {
            participant = dba.findParticipant(participantId);
            if (participant != null)
            {
                participant.setRoutingagent(null);
            }
        }
        return participant;
    }

    /**
     * Copies the agent's participants while the session is still open, so the collection is read
     * inside the transaction; returns null when the agent row is missing.
     */
    public List getParticipantsByRoutingAgentId(final RoutingAgentId routingAgentId)
    {
        SessionTemplate template = new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                List result = null;
                Routingagent routingagent = (Routingagent) session.get(Routingagent.class, routingAgentId.getName());
                log.info(">>>>> - get participants for routing agent id : " + routingAgentId.getName());
                if (routingagent != null)
                {
                    result = new ArrayList();

                    Participant participant = null;
                    for (Iterator iterator = routingagent.getParticipants().iterator(); iterator.hasNext();)
                    {
                        participant = (Participant) iterator.next();
                        result.add(participant);
                    }
                }
                return result;
            }
        };
        return (List) template.execute();
    }

    /**
     * Registers both ends, waits for their cached records and links them in memory. It then points
     * the participant row at the routing agent with deleted cleared, and returns true when that
     * update matched at least one row.
     */
    public boolean register(ParticipantId participantId, RoutingAgentId routingAgentId)
    {
        int count = 0;
        StopWatch watch = new StopWatch("ParticipantReg.1.1.1(register)");
        watch.begin();

        registerRoutingagent(routingAgentId);
        registerParticipant(participantId);

        // These lookups block until the background loads started by the two register calls finish.
        Routingagent routingagent = findRoutingagent(routingAgentId);
        Participant participant = findParticipant(participantId);

        boolean noRoutingAgent = (participant.getRoutingagent() == null);

        // The in-memory link goes both ways, so a later unregisterParticipant can remove the
        // participant from this agent's set.
        routingagent.getParticipants().add(participant);
        participant.setRoutingagent(routingagent);

        final ParticipantId pid = participantId;
        final RoutingAgentId raid = routingAgentId;

        StopWatch updateWatch = new StopWatch("ParticipantReg.1.1.1.3(updateParticipant)");
        updateWatch.begin();
        boolean updated = ((Integer) new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String sql = "UPDATE participant p"
                        + " SET p.routingagentId = :routingagentId, p.deleted = 0"
                        + " WHERE p.participantId = :participantId";
                SQLQuery query = session.createSQLQuery(sql);
                query.setString("routingagentId", raid.getName());
                query.setString("participantId", pid.getName());
                return new Integer(query.executeUpdate());
            }
        }.execute()).intValue() > 0;
        updateWatch.end();
        watch.end();

        if (DEBUG)
            log.debug(new StringBuffer().append("\nregister <").append(participantId).append(", ").append(
                    routingAgentId).append(">: ").append(watch.toString()).toString());
        return (updated);
    }

    /**
     * A loaded cache entry counts as present without touching the database. Otherwise the
     * participant is online when its routing agent has a live mapping row (deleted = 0) on any
     * server.
     */
    public boolean isPresent(ParticipantId participantId)
    {
        Container container = (Container) participants.get(participantId);
        Participant participant = container == null ? null : (Participant) container.getValue();
        if (participant != null)
        {
            return true;
        }

        boolean online = false;
        StopWatch watch = new StopWatch("isPresent:participantId");
        watch.begin();

        final ParticipantId pid = participantId;
        Boolean presentResult = (Boolean) new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String sql = "SELECT * FROM centralserverroutingagentmap csRaMap"
                        + " INNER JOIN participant p"
                        + " ON p.routingagentId = csRaMap.routingagentId"
                        + " WHERE p.participantId = :participantId AND csRaMap.deleted = 0";
                SQLQuery sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("participantId", pid.getName());
                return new Boolean(!sqlQuery.list().isEmpty());
            }
        }.execute();
        if (presentResult != null)
            online = presentResult.booleanValue();
        log.info(new StringBuffer().append("=== isPresent, ").append(participantId.getName()).append(
                online ? " ON-LINE" : " OFF-LINE").toString());

        watch.end();
        if (DEBUG)
            log.debug(new StringBuffer().append("\nisPresent <").append(participantId).append(">: ").append(watch).append(
                    " ---").toString());
        return (online);
    }

    /**
     * Checks only that a key exists; the background load behind it may still be running or may
     * have failed.
     */
    public boolean isPresentInCache(RoutingAgentId routingAgentId)
    {
        return (routingAgentId == null) ? false : routingagents.containsKey(routingAgentId);
    }

    public boolean isPresentInCache(ParticipantId participantId)
    {
        // Null is answered false before it reaches the concurrent map, which does not accept null
        // keys.
        return (participantId == null) ? false : participants.containsKey(participantId);
    }

    /**
     * Uses the same cache shortcut as the participant variant; otherwise the agent is online when
     * at least one live mapping row exists for it on any server.
     */
    public boolean isPresent(RoutingAgentId routingAgentId)
    {
        Container container = (Container) routingagents.get(routingAgentId);
        Routingagent routingagent = container == null ? null : (Routingagent) container.getValue();
        if (routingagent != null)
        {
            return true;
        }

        boolean online = false;
        StopWatch watch = new StopWatch("isPresent:routingAgentId");
        watch.begin();

        final RoutingAgentId raid = routingAgentId;
        Boolean presentResult = (Boolean) new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String sql = "SELECT count(*) FROM centralserverroutingagentmap csRaMap"
                        + " WHERE csRaMap.routingagentId = :routingagentId AND csRaMap.deleted = 0";
                SQLQuery sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setString("routingagentId", raid.getName());
                // count(*) always yields one row, so the counted value decides
                List rows = sqlQuery.list();
                return new Boolean(!rows.isEmpty() && rows.get(0) != null && ((Number) rows.get(0)).intValue() > 0);
            }
        }.execute();
        if (presentResult != null)
            online = presentResult.booleanValue();

        watch.end();
        if (DEBUG)
            log.debug(new StringBuffer().append("\nisPresent <").append(routingAgentId).append(">: ").append(
                    watch.toString()).toString());
        return (online);
    }

    /**
     * Empties the uniqueMark cache, purges soft-deleted rows from cleaningTables, and then removes
     * soft-deleted participants whose lastUpdate difference, taken as a number, exceeds the bound
     * below. All of these deletes share one transaction.
     */
    public void cleanDatabase()
    {
        log.info(new StringBuffer().append("Start clean database: ").append(cleaningTables.length).toString());
        StopWatch watch = new StopWatch("cleanDatabase");
        watch.begin();

        queryClinets.clear();

        new SessionTemplate()
        {
            public Object process(Session session) throws HibernateException
            {
                String sqlTemple = "DELETE FROM [TABLE] WHERE deleted = 1";
                for (int i = 0; i < cleaningTables.length; i++)
                {
                    // The [TABLE] marker is replaced by each name from the cleaningTables array in
                    // turn.
                    String sql = StringUtils.replace(sqlTemple, "[TABLE]", cleaningTables[i]);
                    SQLQuery sqlQuery = session.createSQLQuery(sql);
                    int updates = sqlQuery.executeUpdate();
                    log.info(new StringBuffer().append(sql).append("\nupdated rows: ").append(updates).toString());
                }

                // 24 * 60 * 60 = 86400 is bound to the single placeholder. This local variable
                // shadows the interval field, so the keep-alive literal plays no part here.
                int interval = 24 * 60 * 60;
                String sql = "DELETE FROM participant WHERE deleted = 1"
                        + " AND (timediff(CURRENT_TIMESTAMP, lastUpdate) + 0) > ?";
                SQLQuery sqlQuery = session.createSQLQuery(sql);
                sqlQuery.setInteger(0, interval);
                int updates = sqlQuery.executeUpdate();
                log.info(new StringBuffer().append(sql).append("\nupdated rows: ").append(updates).toString());
                return null;
            }
        }.execute();
        watch.end();
        if (DEBUG)
            log.debug(new StringBuffer().append("\ncleanDatabase: ").append(watch).toString());
    }

    /**
     * Finds the server mapped to a client routing agent through the routingagentIds collection;
     * returns the first match or null.
     */
    public Centralserver findCentralserverByRoutingAgentId(String routingAgentId)
    {
        Centralserver centralserver = null;
        List list = find("FROM Centralserver cs INNER JOIN cs.routingagentIds rid WHERE rid = ?",
                new Object[]
                { routingAgentId });
        if (!CollectionUtil.isEmpty(list))
        {
            centralserver = (Centralserver) list.get(0);
        }

        return centralserver;
    }

    /**
     * Builds the host-name clause for getQueryString: with betaServer true only the listed hosts
     * qualify, otherwise the listed hosts are excluded. Two names give " AND cs.hostName IN (?,?)
     * ", and no names give "", which means no filtering.
     */
    private String getBetaServerFilteringQuery(boolean betaServer, String[] serverNames)
    {
        if (serverNames == null || serverNames.length == 0)
            return "";

        StringBuffer buffer = new StringBuffer();

        if (betaServer)
        {
            buffer.append(" AND cs.hostName IN (");
        }
        else
        {
            buffer.append(" AND cs.hostName NOT IN (");
        }

        for (int i = 0; i < serverNames.length; i++)
        {
            if (i > 0)
            {
                buffer.append(",");
            }
            buffer.append("?");
        }

        buffer.append(") ");

        return buffer.toString();
    }

    /**
     * Supplies values for those placeholders in the same order, each one trimmed, so " hostA "
     * binds as "hostA"; null yields an empty list.
     */
    private List getBetaServerFilteringParams(String[] serverNames)
    {
        List params = new ArrayList();
        if (serverNames != null)
        {
            for (int i = 0; i < serverNames.length; i++)
            {
                params.add(serverNames[i].trim());
            }
        }
        return params;
    }

    /**
     * Remembers the server given to one client and when that entry was last used.
     */
    private static class ClientCache
    {
        private final String serverId;
        private long lastUpdateTime;

        public ClientCache(String serverId)
        {
            this.lastUpdateTime = System.currentTimeMillis();
            this.serverId = serverId;
        }

        public boolean isTimeout()
        {
            return (System.currentTimeMillis() - lastUpdateTime > CACHE_TIMEOUT);
        }

        /**
         * Reading the id refreshes the timestamp, so a client that keeps asking within
         * CACHE_TIMEOUT keeps its entry.
         */
        public String getServerId()
        {
            lastUpdateTime = System.currentTimeMillis();
            return serverId;
        }

    }

    /**
     * Holds a value that arrives through a Future, which lets the maps register an id at once and
     * load its record later; all access is synchronized on the container.
     */
    private static class Container
    {
        private Object value;
        private Future future;

        public Container()
        {
        }

        public synchronized void setValue(Object value)
        {
            this.value = value;
        }

        /**
         * Waits for the pending work on first access and keeps the result. If waiting is
         * interrupted or the work failed, null is returned, and a later call tries the same future
         * again.
         */
        public synchronized Object getValue()
        {
            try
            {
                if ((value == null) && (future != null))
                {
                    value = future.get();
                }
            } catch (InterruptedException e)
            {
                if (DEBUG)
                    log.debug("", e);
            } catch (ExecutionException e)
            {
                log.warn("", e);
            }
            return value;
        }

        /**
         * Only the first callable is scheduled; later calls, such as repeated registrations of the
         * same id, are ignored.
         */
        public synchronized void setWork(Callable callable)
        {
            if (future == null)
            {
                future = WorkDistributor.getWorkDistributorSingleton().doWork(1, callable);
            }
        }

    }

    /**
     * Runs process inside one session and transaction and commits on success; on a
     * HibernateException it rolls back, logs and returns null. The session is closed in every
     * case, and exceptions other than HibernateException propagate after that.
     */
    public abstract class SessionTemplate
    {

        public abstract Object process(Session session) throws HibernateException;

        public Object execute()
        {
            Object result = null;
            Transaction tx = null;
            Session session = dba.openSession();

            try
            {
                tx = session.beginTransaction();
                result = process(session);
                tx.commit();
            } catch (HibernateException e)
            {
                result = null;
                if (tx != null)
                {
                    try
                    {
                        tx.rollback();
                    } catch (HibernateException e1)
                    {
                        log.error("", e1);
                    }
                }
                log.error("", e);
            } finally
            {
                dba.closeSession(session);
            }
            return result;
        }
    }
}
