/*
 * Server-side JMX view of pipe traffic and presence counters, plus a check that compares the
 * routing agents the database lists for the local central server with those the local
 * ServerRoutingAgent has direct pipes to. The counters delegate to the PipeStatistic singleton and
 * to StatisticUtils under fixed keys. All collaborators are static and fetched when the class
 * initializes, so the factory must be ready by then. getUnMatchIpWithRoutingMapAndDB builds two
 * string sets and hands them to getUnMatchIpOrRoutingString, which turns their difference into
 * readable records.
 */
package com.priritia.jmx.a;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.PipeStatistic;
import com.priritia.communication.routing.pipe.niotcp.NioTcpPipeImpl;
import com.priritia.communication.server.ServerRoutingAgent;
import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.StatisticUtils;
import com.priritia.jmx.db.JMXManagedDB;
import com.priritia.jmx.db.JMXManagedDBImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PipeInfo implements PipeInfoMBean
{
    private static final PipeStatistic pipeStatistic = PipeStatistic.getPipeStatisticSingleton();

    private static final CentralserverService service = CentralserverServiceImpl.getCentralserverServiceSingleton();

    private static final JMXManagedDB jmxManagedDB = JMXManagedDBImpl.getJMXManagedDBSingleton();

    /**
     * If the routing agent singleton is not a ServerRoutingAgent, this cast fails during class
     * initialization and PipeInfo cannot be loaded.
     */
    private static final ServerRoutingAgent serverRoutingAgent = (ServerRoutingAgent)
                                                                 InternalCommunicationFactory.getSingleton().
                                                                 getRoutingAgentSingleton();

    /**
     * The scan stops only once count exceeds this limit, so at most 1001 records are collected.
     */
    private static final int MAX_RECORD = 1000;   //最大的记录数.

    public int getAlivePipes()
    {
        return pipeStatistic.getAlivePipes();
    }

    public int getPipeSum()
    {
        return pipeStatistic.getPipeSum();
    }

    public long getReceivedBytes()
    {
        return pipeStatistic.getCurrentReceivedBytes();
    }

    public long getReceivedMessages()
    {
        return pipeStatistic.getCurrentReceivedMsgs();
    }

    public long getSentBytes()
    {
        return pipeStatistic.getCurrentSentBytes();
    }

    public long getSentMessages()
    {
        return pipeStatistic.getCurrentSentMsgs();
    }

    public long getOfflineCount()
    {
        return StatisticUtils.getAliveCount("offline");
    }

    public long getOfflineListenerCount()
    {
        return StatisticUtils.getAliveCount("offline-listener");
    }

    public long getOnlineCount()
    {
        return StatisticUtils.getAliveCount("online");
    }

    public long getOnlineListenerCount()
    {
        return StatisticUtils.getAliveCount("online-listener");
    }

    /**
     * Uses the same keys as getOfflineCount and getOnlineCount, but reads them through getCount
     * instead of getAliveCount.
     */
    public long getSumOfflineCount()
    {
        return StatisticUtils.getCount("offline");
    }

    public long getSumOnlineCount()
    {
        return StatisticUtils.getCount("online");
    }

    //最大连接数.
    public int getMaxPipes()
    {
        return pipeStatistic.getMaxPipes();
    }

    //被关闭的Pipe数.
    public int getClosePipesCount()
    {
        // Read through the static method on ServerRoutingAgent, not through the shared instance.
        return ServerRoutingAgent.getClosePipesCount();
    }

    public String[] getUnMatchIpWithRoutingMapAndDB()
    {
        try
        {
            // Elements of this set are later cast to String and matched with contains, so they
            // must be strings in the same form as RoutingAgentId.toString.
            Set DB_RoutingagentIds = jmxManagedDB.getRoutingFromCentralServer(service.
                    getLocalCentralserver().getRoutingagentId());
            Set directSet = new HashSet();
            // Keys of the direct pipe map are converted to strings so they can be compared with
            // the database entries.
            Set direoteryRoutingAgent = serverRoutingAgent.getDirectRoutingAgentToPipeMap().keySet();
            Iterator iterator = direoteryRoutingAgent.iterator();
            while(iterator.hasNext())
            {
                RoutingAgentId id = (RoutingAgentId)iterator.next();
                directSet.add(id.toString());
            }

            // report the entries of the larger set that are missing from the smaller one
            return DB_RoutingagentIds.size() < directSet.size() ?
                    getUnMatchIpOrRoutingString(DB_RoutingagentIds, directSet) :
                    getUnMatchIpOrRoutingString(directSet, DB_RoutingagentIds);
        }
        catch (Exception ex)
        {
            // Any failure, such as a null local central server, returns null instead of an array.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Walks destSet and, for each entry missing from srcSet, records the remote address of its
     * fastest pipe, or Not-Found when there is no pipe. When the two sets are the same size, the
     * database set is walked, so ids found only in the direct map are not reported. Example:
     * unmatched ids r1 and r2 with no pipes give ["Total Count:2",
     * "RemoteIp=Not-Found,RemoteRoutId=r1", "RemoteIp=Not-Found,RemoteRoutId=r2"].
     */
    private String [] getUnMatchIpOrRoutingString(Set srcSet, Set destSet)
    {
        int count = 0;
        StringBuffer buf = new StringBuffer();
        String routing;
        try
        {
            for(Iterator iterator = destSet.iterator(); iterator.hasNext(); )
            {
                routing = (String)iterator.next();
                if(!srcSet.contains(routing))
                {
                    System.out.println(new StringBuffer().append("--- find the unmatch routing :").
                            append(routing).toString());
                    // The cast requires the pipe to be a NioTcpPipeImpl. Any other type throws,
                    // which is caught below and ends the scan with the records collected so far.
                    NioTcpPipeImpl pipe = (NioTcpPipeImpl) serverRoutingAgent.
                                          getFastestPipe(new RoutingAgentId(routing));
                    if(pipe != null)
                    {
                        // Duplicates are detected by a substring search over the whole buffer, so
                        // several routing ids that share one remote address produce a single
                        // record.
                        if(buf.indexOf(pipe.getRemoteAddress()) < 0)
                        {
                            buf.append("RemoteIp=").append(pipe.getRemoteAddress()).
                                    append(",").append("RemoteRoutId=").append(routing).append(";");
                            count++;
                        }
                    }
                    else
                    {
                        // This check is also a substring match. For example, r1 is skipped if
                        // RemoteRoutId=r12 was already recorded.
                        if(buf.indexOf(routing) < 0)
                        {
                            buf.append("RemoteIp=").append("Not-Found").
                                    append(",").append("RemoteRoutId=").append(routing).append(";");
                            count++;
                        }
                    }

                    // Count rises only when a record is appended, so skipped duplicates do not
                    // count toward the limit.
                    if(count > MAX_RECORD)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The total is prepended after the loop, so it matches the records actually written even
        // when an exception cut the scan short.
        buf.insert(0, new StringBuffer().append("Total Count:").append(count).append(";").toString());
        // Splitting on ';' drops the empty string after the final separator. An id or address
        // containing ';' would be broken across entries.
        return buf.toString().split(";");
    }

}
