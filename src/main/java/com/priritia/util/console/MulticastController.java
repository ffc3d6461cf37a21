/*
 * Sends lines to multicast listeners. The constructor opens one sending socket per local address,
 * and send only queues a line. A sender thread started by startWork prefixes each queued line with
 * the id and a space, then sends it to the group port from every socket. startWork also starts the
 * inherited stdin loop, so typed lines reach MulticastConsole instances listening with the same
 * id, group and port. close stops both loops through the shared isClosed flag.
 */
package com.priritia.util.console;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.concurrent.SimpleBlockingQueue;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MulticastController extends Controller {
    private static transient Logger log = LoggerFactory.getLogger(MulticastController.class);

    /**
     * Poll timeout of 10000 milliseconds; it bounds how long the sender waits before rechecking
     * isClosed when nothing is queued.
     */
    private static final long TIMEOUT = 10 * 1000;

    public static final String DEFAULT_IP = "224.0.0.1";

    public static final int DEFAULT_PORT = 6120;

    public static final String DEFAULT_ID = "MulticastController";

    /**
     * One socket per local address; emptied by close.
     */
    private List sockets = new ArrayList();

    private InetAddress group;

    private final int port;

    private final String id;

    private final BlockingQueue queue = new SimpleBlockingQueue();

    /**
     * Pause in milliseconds after each multicast line; it must not be negative, since Thread.sleep
     * rejects negative values.
     */
    private long sleepingTime = 50l;

    public MulticastController() {
        this(DEFAULT_IP, DEFAULT_PORT, DEFAULT_ID);
    }

    public MulticastController(String id) {
        this(DEFAULT_IP, DEFAULT_PORT, id);
    }

    public MulticastController(int port) {
        this(DEFAULT_IP, port, DEFAULT_ID);
    }

    public MulticastController(int port, String id) {
        this(DEFAULT_IP, port, id);
    }

    public MulticastController(String ip, int port) {
        this(ip, port, DEFAULT_ID);
    }

    public MulticastController(String ip, int port, String id) {
        this.id = id;
        this.port = port;
        try {
            group = InetAddress.getByName(ip);

            InetAddress address;
            MulticastSocket multicastSocket;
            InetSocketAddress socketAddress;
            List localhost = CommunicationUtility.getLocalInetAddresses();
            for (Iterator iterator = localhost.iterator(); iterator.hasNext();) {
                address = (InetAddress) iterator.next();
                // Port 0 binds each socket to its address on a system-chosen free port; the group
                // port is only the packets' destination.
                socketAddress = new InetSocketAddress(address, 0);
                multicastSocket = new MulticastSocket(socketAddress);

                multicastSocket.setReuseAddress(true);
                // Packets may cross up to 16 router hops.
                multicastSocket.setTimeToLive(16);

                sockets.add(multicastSocket);

                log.info(new StringBuffer().append("bind ").append(multicastSocket.getLocalAddress()).append(":")
                        .append(multicastSocket.getLocalPort()).toString());
            }

            log.info(new StringBuffer().append("ControlId=").append(id).append(", MulticastIp=").append(group)
                    .append(":").append(port).toString());
        } catch (UnknownHostException e) {
            log.error("", e);
        } catch (IOException e) {
            log.error("", e);
        }
    }

    @Override
    public void startWork() {
        Runnable socketWork = new Runnable() {
            public void run() {
                doWork();
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(2, socketWork);

        super.startWork();
    }

    @Override
    public void send(String line) {
        queue.offer(line);
    }

    private void doWork() {
        String line;
        MulticastSocket multicastSocket;
        try {
            while (!isClosed.get()) {
                try {
                    line = (String) queue.poll(TIMEOUT, TimeUnit.MILLISECONDS);

                    if (line == null) {
                        continue;
                    }

                    // With the default id, a typed "help x" goes out as "MulticastController help
                    // x", the form MulticastConsole splits at the first space.
                    line = new StringBuffer().append(id).append(" ").append(line).toString();
                    byte[] buffer = line.getBytes();
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, port);

                    // Sending the same packet from each socket sends it out through every local
                    // address.
                    for (Iterator iterator = sockets.iterator(); iterator.hasNext();) {
                        multicastSocket = (MulticastSocket) iterator.next();
                        multicastSocket.send(packet);
                    }

                    // Throttles sending to at most one line per sleepingTime; with the default 50
                    // ms that is about 20 lines per second.
                    Thread.sleep(sleepingTime);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (IOException e) {
            log.error("", e);
        } finally {
            close();
        }
    }

    /**
     * Synchronized so concurrent closes do not walk the list together; compareAndSet makes
     * repeated calls no-ops.
     */
    public synchronized void close() {
        if (isClosed.compareAndSet(false, true)) {
            MulticastSocket multicastSocket;
            for (Iterator iterator = sockets.iterator(); iterator.hasNext();) {
                multicastSocket = (MulticastSocket) iterator.next();
                multicastSocket.close();
                iterator.remove();
            }
        }
    }

    /**
     * get sleep time, default is 50ms.
     */
    public long getSleepingTime() {
        return sleepingTime;
    }

    /**
     * There is a sleeping after each multicast, default sleep time is 50ms. Set
     * sleepingTime=0, no limitation...
     * 
     * @param sleepTime
     */
    public void setSleepingTime(long sleepTime) {
        this.sleepingTime = sleepTime;
    }

    public static void main(String[] args) {
        MulticastController controller = new MulticastController();
        // Typed lines are then multicast with the default id, group and port.
        controller.startWork();
        log.info("start test MulticastController ... ");
    }
}
