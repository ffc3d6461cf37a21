/*
 * Servlet whose init registers the server-side monitoring MBeans in the JVM's first MBean server
 * and then starts an HTML adaptor for browsing them. The pipe and routing-agent beans are added
 * only when the EnableCentralServer resource flag is set. One CentralServerInfo bean is added per
 * row returned by JMXManagedDB, and fixed beans cover authorization, web server, three thread
 * pools and user search. registerMBean names each bean priritia:type=<type>,name=<name>. The first
 * exception skips everything after it, including the adaptor start, and is only printed.
 */
package com.priritia.jmx;

import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.jmx.a.AuthStatistic;
import com.priritia.jmx.a.CentralServerInfo;
import com.priritia.jmx.a.PipeInfo;
import com.priritia.jmx.a.RoutingAgentInfo;
import com.priritia.jmx.a.ScheduledThreadPoolStatistic;
import com.priritia.jmx.a.ThreadPoolStatistic;
import com.priritia.jmx.a.UserMBeanRegistry;
import com.priritia.jmx.a.WebServerInfo;
import com.priritia.jmx.db.JMXManagedDB;
import com.priritia.jmx.db.JMXManagedDBImpl;
import com.priritia.util.ResourceUtilities;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;

public class JMXInitiatorServlet extends HttpServlet
{
    public static final String MIONETDOMAIN = "priritia";
    private static final String STATISTIC = "statistic";

    private static final String PIPE_MBEAN = "pipe";
    private static final String CENTRALSERVER_MBEAN = "CentralServer";
    private static final String WEBSERVER_MBEAN = "WebServer";
    private static final String THREADPOOL_MBEAN = "ThreadPool";
    private static final String AUTHORIZATION_MBEAN = "authorization";
    public static final String USERS_MBEAN = "users";
    public static final String SERVER_ROUTINGAGENT_MBEAN = "ServerRoutingAgent";

    private MBeanServer server;

    /**
     * Fetched when the container constructs the servlet, before init runs, so the database
     * singleton must already be obtainable at that point.
     */
    private JMXManagedDB jmxManagedDB = JMXManagedDBImpl.getJMXManagedDBSingleton();

    public void init()
    {
        server = getServer();

        try
        {
            // This flag is read once and checked twice, so the pipe bean is registered first and
            // the routing-agent bean after the user bean.
            boolean isCentralServer = ResourceUtilities.getResourceBoolean("priritia4",
                                                                           "EnableCentralServer",
                                                                           false);

            if (isCentralServer)
            {
                registerMBean(PIPE_MBEAN, STATISTIC, new PipeInfo());
            }

            registerMBean(AUTHORIZATION_MBEAN, STATISTIC, new AuthStatistic());

            // A null or empty list registers no CentralServer beans. Each bean is named by host
            // name, so two rows with the same host name produce a duplicate ObjectName. That
            // registration throws, and the rest of the loop and every later registration,
            // including the adaptor, are skipped.
            List centralServers = jmxManagedDB.getCentralServers();
            if (centralServers != null
                    && centralServers.size() > 0)
            {
                Iterator it = centralServers.iterator();
                while (it.hasNext())
                {
                    Centralserver cs = (Centralserver) it.next();
                    // For example, a host name hostA gives priritia:type=CentralServer,name=hostA.
                    registerMBean(CENTRALSERVER_MBEAN, cs.getHostName(), new CentralServerInfo(cs));
                }
            }

            registerMBean(WEBSERVER_MBEAN, STATISTIC, new WebServerInfo());

            registerMBean(THREADPOOL_MBEAN + "-General", STATISTIC, new ThreadPoolStatistic(1));
            registerMBean(THREADPOOL_MBEAN + "-LongLife", STATISTIC, new ThreadPoolStatistic(2));
            // This bean is also built with work type 1, but it reads the scheduled executor, and
            // its "-Scheduled" type suffix keeps its name apart from "-General".
            registerMBean(THREADPOOL_MBEAN + "-Scheduled", STATISTIC, new ScheduledThreadPoolStatistic());

            registerMBean(USERS_MBEAN, "search", new UserMBeanRegistry());

            if (isCentralServer)
            {
                registerMBean(SERVER_ROUTINGAGENT_MBEAN, SERVER_ROUTINGAGENT_MBEAN, new RoutingAgentInfo());
            }

            // The adaptor lives in the JMXAgent domain, outside the priritia beans it displays.
            ObjectName adapterName = new ObjectName("JMXAgent:name=htmladapter,port=8082");
            HtmlAdaptorServer adapter = new HtmlAdaptorServer();
            // Credentials come from JVM system properties. Authentication is added only when both
            // values are non-null and non-empty; otherwise the adaptor starts with no user info.
            String jmxUser = System.getProperty("priritia.jmx.html.user");
            String jmxPassword = System.getProperty("priritia.jmx.html.password");
            if (jmxUser != null && jmxUser.length() > 0
                    && jmxPassword != null && jmxPassword.length() > 0)
            {
                adapter.addUserAuthenticationInfo(new AuthInfo(jmxUser, jmxPassword));
            }
            // The adaptor is registered before it is started.
            server.registerMBean(adapter, adapterName);
            adapter.start();
            System.out.println("JMX adapter start at 8082 port......");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Same naming scheme as in ClientJmx. A malformed or duplicate name throws to init, which
     * stops at that point.
     */
    private void registerMBean(String type, String name, Object mBean) throws Exception
    {
        String objectName = new StringBuffer().append(MIONETDOMAIN).append(":").append("type=").append(type).append(",")
                            .append("name=").append(name).toString();

        ObjectName registerName = new ObjectName(objectName);
        server.registerMBean(mBean, registerName);
    }

    private MBeanServer getServer()
    {
        // Reuses the first server the factory knows, so these beans share a server with any other
        // code in the JVM that registered one; otherwise a new one is created.
        List list = MBeanServerFactory.findMBeanServer(null);

        if (list != null
                && list.size() > 0)
        {
            return (MBeanServer) list.get(0);
        }

        return MBeanServerFactory.createMBeanServer();
    }
}
