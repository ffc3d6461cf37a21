/*
 * Console fed by UDP multicast: startWork launches one receiver that joins the group on each local
 * address's interface and reads datagrams of the form "id command". The command part goes to
 * fireListener when the id equals this console's. The receiver runs until close closes the socket
 * or an I/O error occurs; either way close runs in finally, so a later startWork can start a new
 * receiver. Defaults come from MulticastController, so default instances of both use the same
 * group, port and id.
 */
package com.priritia.util.console;

import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

public class MulticastConsole extends Console {
    private static final Logger log = LoggerFactory.getLogger(MulticastConsole.class);

    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Datagrams longer than this are truncated by receive to this many bytes.
     */
    public static final int BUFFER_SIZE = 1400;

    private final String id;

    private final String ip;

    private final int port;

    private MulticastSocket socket;

    /**
     * Starts true, meaning no receiver is running; startWork flips it to false and close back to
     * true.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(true);

    public MulticastConsole() {
        this(MulticastController.DEFAULT_IP, MulticastController.DEFAULT_PORT, MulticastController.DEFAULT_ID);
    }

    public MulticastConsole(String id) {
        this(MulticastController.DEFAULT_IP, MulticastController.DEFAULT_PORT, id);
    }

    public MulticastConsole(int port) {
        this(MulticastController.DEFAULT_IP, port, MulticastController.DEFAULT_ID);
    }

    public MulticastConsole(int port, String id) {
        this(MulticastController.DEFAULT_IP, port, id);
    }

    public MulticastConsole(String ip, int port, String id) {
        this.ip = ip;
        this.port = port;
        this.id = id;

        if (DEBUG) {
            log.debug(new StringBuffer().append("ControlId=").append(id).append(", MulticastIp=").append(ip)
                    .append(":").append(port).toString());
        }
    }

    @Override
    public void startWork() {
        // compareAndSet keeps a single receiver running even though addListener calls startWork
        // for every command registered.
        if (isClosed.compareAndSet(true, false)) {
            Runnable work = new Runnable() {
                public void run() {
                    doReceive();
                }
            };
            WorkDistributor.getWorkDistributorSingleton().doWork(2, work);
        }
    }

    private void doReceive() {
        try {
            InetAddress group = InetAddress.getByName(ip);
            InetSocketAddress socketGourp = new InetSocketAddress(group, port);

            // Bound to the group port; joining below happens once per address in the list, each
            // looked up as its network interface.
            socket = new MulticastSocket(port);

            List ips = CommunicationUtility.getLocalInetAddresses();
            NetworkInterface networkInterface;
            InetAddress inetAddresse;
            for (Iterator iterator = ips.iterator(); iterator.hasNext();) {
                inetAddresse = (InetAddress) iterator.next();
                networkInterface = NetworkInterface.getByInetAddress(inetAddresse);

                socket.joinGroup(socketGourp, networkInterface);
            }

            byte[] buffer;
            DatagramPacket packet;
            String receivedId;
            String receivedValue;
            int index;

            while (!isClosed.get()) {
                buffer = new byte[BUFFER_SIZE];
                packet = new DatagramPacket(buffer, BUFFER_SIZE);
                socket.receive(packet);
                // Decoded with the platform default charset, the same one MulticastController uses
                // to encode.
                String line = new String(packet.getData(), 0, packet.getLength());

                index = line.indexOf(' ');
                if (DEBUG) {
                    log.debug(new StringBuffer().append("RECEIVED:").append(line).toString());
                }
                // packets without "id value" form are not for this console
                if (index < 0) {
                    continue;
                }
                // Splits at the first space: "MulticastController help x" gives id
                // "MulticastController" and value "help x", which fireListener splits into command
                // HELP and args "x".
                receivedId = line.substring(0, index);
                receivedValue = line.substring(index + 1);

                // The id match is exact and case-sensitive; messages for other ids on the same
                // group are ignored.
                if (id.equals(receivedId)) {
                    fireListener(receivedValue);
                }
            }
        } catch (IOException e) {
            log.error(new StringBuffer().append("Listening Multicast IP: ").append(ip).append(";port=").append(port)
                    .toString(), e);
        } finally {
            // Closing after a receive failure resets isClosed, so startWork can launch a receiver
            // again.
            close();
        }
    }

    public void close() {
        // Closing the socket makes a blocked receive throw, which ends the loop through the catch;
        // compareAndSet runs first, so isClosed turns true even before the socket exists.
        if (isClosed.compareAndSet(false, true) && socket != null) {
            socket.close();
            socket = null;
        }
    }

    public static void main(String[] args) {
        final MulticastConsole console = new MulticastConsole();
        MethodConsoleListener listener = new MethodConsoleListener() {
        };
        console.addListener(listener);
    }

}
