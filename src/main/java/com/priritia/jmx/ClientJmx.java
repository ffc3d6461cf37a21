/*
 * Registers client-side monitoring MBeans in the first MBean server known to MBeanServerFactory,
 * creating a server if none exists. The single instance is built while the class initializes and
 * is reached through getSingleton. The constructor finds or creates the server, then registers the
 * secret-key bean and two thread-pool statistic beans through registerMBean, which names each one
 * priritia:type=<type>,name=<name>. The HTML adaptor is added only when enableHtmlAdaptor is true.
 * Any exception stops the remaining registrations and is only printed.
 */
package com.priritia.jmx;

import com.priritia.jmx.a.ThreadPoolStatistic;
import com.priritia.jmx.a.a.SecurityChangeSecretKey;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class ClientJmx
{
    public static final String MIONETDOMAIN = "priritia";
    private static final String STATISTIC = "statistic";
    private static final String SECURITY_MBEAN = "SECURITY_CHANGE_SECRETKEY";
    private static final String THREADPOOL_MBEAN = "ThreadPool";
    private MBeanServer server;
    /**
     * The constructor reads this flag. It is declared before clientJmx, so it already holds false
     * when the static initializer runs the constructor; nothing in this class changes it.
     */
    private static boolean enableHtmlAdaptor = false;

    /**
     * Built during class initialization, so the beans are registered the first time the class is
     * used. The constructor is private, so no second registration under the same names can happen.
     */
    private static ClientJmx clientJmx = new ClientJmx();

    public static ClientJmx getSingleton()
    {
        return clientJmx;
    }

    private ClientJmx()
    {
        this.server = getServer();

        try
        {
            // Builds the name priritia:type=SECURITY_CHANGE_SECRETKEY,name=client.
            registerMBean(ClientJmx.SECURITY_MBEAN, "client", new SecurityChangeSecretKey());
            // Both pools use the name "statistic", so the "-General" and "-LongLife" suffixes on
            // the type keep the two ObjectNames distinct. The constructor arguments select the
            // work type that is looked up in WorkDistributor.
            registerMBean(ClientJmx.THREADPOOL_MBEAN + "-General",
                          ClientJmx.STATISTIC,
                          new ThreadPoolStatistic(1));

            registerMBean(ClientJmx.THREADPOOL_MBEAN + "-LongLife",
                          ClientJmx.STATISTIC,
                          new ThreadPoolStatistic(2));

            if (enableHtmlAdaptor)
            {
                ObjectName adapterName = new ObjectName("JMXAgent:name=htmladapter,port=8082");
                HtmlAdaptorServer adapter = new HtmlAdaptorServer();
                server.registerMBean(adapter, adapterName);
                adapter.start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(" Error happened when register new MBean. ");
        }
        System.out.println("JMX adapter start at 8082 port......");
    }

    /**
     * Builds the ObjectName from the fixed domain. A type or name containing characters such as
     * ',', '=' or ':' makes ObjectName throw, and the exception reaches the caller.
     */
    private void registerMBean(String type, String name, Object mBean) throws Exception
    {
        String objectName = new StringBuffer().append(ClientJmx.MIONETDOMAIN).append(":").append("type=")
                            .append(type).append(",")
                            .append("name=").append(name).toString();

        ObjectName registerName = new ObjectName(objectName);
        this.server.registerMBean(mBean, registerName);
    }

    private MBeanServer getServer()
    {
        // Passing null lists every server registered with the factory, so beans share one server
        // with other code in the same JVM. A server created by createMBeanServer is kept by the
        // factory, so later lookups find it.
        List list = MBeanServerFactory.findMBeanServer(null);

        if (list != null
                && list.size() > 0)
        {
            return (MBeanServer) list.get(0);
        }

        return MBeanServerFactory.createMBeanServer();
    }
}
