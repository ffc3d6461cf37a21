/*
 * Runs the central server as a standalone process. start opens the server record through the
 * shared CentralserverService, then brings up communication, the UDP traversal discovery server
 * and an optional guardian. It then hands the service's central server startup to a worker. close
 * shuts the service down and reads the centralserver that start stored. main wires a console
 * command 'x' to close and exit.
 */
package com.priritia.communication.server;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ConsoleHandler;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The portal of connection server
 * 
 */
public class ConnectionServer {

    private static Logger log = LoggerFactory
    .getLogger(ConnectionServer.class);

    private static CentralserverService serverService = CentralserverServiceImpl
            .getCentralserverServiceSingleton();

    /**
     * Set by start from serverService.open(); it stays null if opening failed.
     */
    private Centralserver centralserver;

    /**
     * The configs for server
     */
    protected final Map configs = new HashMap();

    /**
     * Start a central server
     * 
     * @throws Exception
     */
    public synchronized void start() throws Exception {
        centralserver = serverService.open();
        // Without an opened server record nothing else is started, and the method returns
        // normally, so callers see no exception.
        if (centralserver == null) {
            log.info("\n\nStart central server error!");
            return;
        }

        log.info("\n\nStart communication ...");
        // The opened server's routing agent id reaches CommunicationInitializer only through this
        // map.
        configs.put("RoutingAgentId", centralserver.getRoutingagentId());
        CommunicationInitializer.start(configs,
                300000);

        log.info("\n\nStart udp server ...");
        UdpTraversalDiscoveryServer.getUdpTraversalDiscoveryServerSingleton().start();

        // The guardian starts only when the EnableGuardian flag in the priritia4 resources is
        // true.
        if(ResourceUtilities.getResourceBoolean(
            "priritia4", "EnableGuardian")) {
            log.info("\n\nStart guardian ...");
            GuardianImpl.getGuardianSingleton().start();
        }

        // Runs on a worker thread, so start returns before the central server reports it has
        // started.
        Runnable work = new Runnable() {
            public void run() {
                ConnectionServer.serverService.startCentralServer();
                log.info("\n\n=========== Server[" + centralserver.getHostName()
                        + "] started ===========");
            }
        };

        // Time limit passed to WorkDistributor for the startup work; it defaults to 30 * 1000 =
        // 30000 ms when ServerInitWaitTime is absent.
        long CENTRALSERVER_INIT_WAIT_TIME = ResourceUtilities
                .getResourceLong("priritia4",
                        "ServerInitWaitTime", 30 * 1000);
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work,
                CENTRALSERVER_INIT_WAIT_TIME);
    }

    /**
     * close the server
     */
    public synchronized void close() {
        serverService.close();
        log.info("\n\n=========== Server[" + centralserver.getHostName()
                + "] closed ===========");
    }

    /**
     * main entry of the server
     * 
     * @param args
     */
    public static void main(String[] args) {
        // as InitServlet does: this process is the central server
        InternalCommunicationFactory.setCentralServer(true);
        final ConnectionServer server = new ConnectionServer();
        try {
            server.start();
        } catch (Exception e) {
            log.error("ERROR: " + e);
            // A failed start ends the process with exit code 1 before the console listener is
            // added.
            System.exit(1);
        }

        ConsoleHandler console = new ConsoleHandler();
        console.addListener("x", new ConsoleHandler.ConsoleListener() {
            public void actionPerformed(String line) {
                server.close();
                System.exit(0);
            }

            public void closed() {
            }
        });

        try {
            // Logs the prompt after 10 seconds; an interrupt skips the prompt silently.
            Thread.sleep(10 * 1000);
            log.info("Enter 'x' to close me.");
        } catch (InterruptedException e3) {
        }
    }

}
