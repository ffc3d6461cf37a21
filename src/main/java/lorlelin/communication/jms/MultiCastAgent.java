/*
 * Sends and receives text over a UDP multicast group whose host and port are read from the
 * "failover" resource bundle. The constructor runs init, which resolves the group address and
 * opens one receiving socket that is bound to the group port and joined to the group. receive
 * reads from that shared socket, while send opens a new socket for each message. I/O failures are
 * logged instead of thrown, so after a failed init the affected fields stay null. main runs either
 * a send loop or a receive loop, chosen by its first argument.
 */
package lorlelin.communication.jms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.priritia.util.ResourceUtilities;

//---------------------------------------------------------------------
// This class provides mechanisms for making use of MultiCast
//
//---------------------------------------------------------------------
public class MultiCastAgent {
    private static Log log = LogFactory.getLog(MultiCastAgent.class);
    /**
     * At least as large as the biggest UDP payload, so a received datagram is never cut short by
     * the buffer.
     */
    private static final int RECEIVEBUFFERSIZE = 65536;
    private String multicastGroupHost;
    private int multicastGroupPort;
    private InetAddress multicastGroup;

    private MulticastSocket receiveSocket;

    //---------------------------------------------------------------------
    // Constructor
    //
    //---------------------------------------------------------------------
    public MultiCastAgent() {
        init();
    }

    public void init(){
        multicastGroupHost = ResourceUtilities.getResourceString("failover", "MulticastGroupHost");
        // parseInt throws NumberFormatException if the entry is not a decimal integer, and nothing
        // catches it, so construction fails.
        multicastGroupPort = Integer.parseInt(ResourceUtilities.getResourceString("failover", "MulticastGroupPort"));
        try {
            multicastGroup = InetAddress.getByName(multicastGroupHost);
        }
        catch (UnknownHostException e) {
            log.error(e);
        }

        try {
            // Binding to the group port lets this socket get datagrams sent to that port, and
            // joining the group makes the host accept traffic sent to the group address.
            receiveSocket = new MulticastSocket(multicastGroupPort);
            receiveSocket.joinGroup(multicastGroup);
        }
        catch (IOException e) {
            log.error(e);
        }
    }

    //---------------------------------------------------------------------
    // This method sends a given message to the multicast group
    //
    //---------------------------------------------------------------------
    public void send(String message) {
        try {
            // An unbound socket on an ephemeral port is enough for sending, and it is closed after
            // the datagram goes out.
            MulticastSocket s = new MulticastSocket();

            // Encodes with the platform default charset, the same one receive decodes with, so
            // sender and receiver need matching defaults.
            byte[] buf = message.getBytes();
            DatagramPacket pack = new DatagramPacket(buf, buf.length, multicastGroup, multicastGroupPort);
            s.send(pack);

            s.close();
        }
        catch (UnknownHostException e) {
            log.error(e);
        }
        catch (IOException e) {
            log.error(e);
        }
    }

    //---------------------------------------------------------------------
    // This method receives a message from the multicast group
    //
    //---------------------------------------------------------------------
    public String receive() {
        String data = null;

        try {
            byte[] buf = new byte[RECEIVEBUFFERSIZE];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            // Blocks until a datagram arrives on the group port.
            receiveSocket.receive(pack);
            // Only the first getLength bytes hold the payload, so a 12-byte datagram becomes a
            // 12-character string for ASCII text, whatever remains in the 65536-byte buffer.
            data = new String(pack.getData(), 0, pack.getLength());

        }
        catch (UnknownHostException e) {
            log.error(e);
        }
        catch (IOException e) {
            log.error(e);
        }

        // Null after a failed receive, so callers see null instead of an exception.
        return data;
    }

    //---------------------------------------------------------------------
    // This method test the sending of a MultiCast message
    //
    //---------------------------------------------------------------------
    public void testSend() {
        log.info("MultiCastAgent sending...");
        send("Hello my friend");
        send("Where are you?");
        send("Starting to count...");

        // Sends one count per second with no stop condition, and an interrupt is only logged, so
        // the loop keeps running.
        int i = 0;
        while (true) {
            send("count = " + i++);
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                log.error(e);
            }
        }
    }

    //---------------------------------------------------------------------
    // This method test the receiving of a MultiCast message
    //
    //---------------------------------------------------------------------
    public void testReceive() {
        String data = null;

        log.info("MultiCastAgent receiving...");

        while (true) {
            data = receive();
            // A failed receive logs as "received data = null" and the loop goes on.
            log.info("received data = " + data);
        }
    }

    public static void main(String args[]) {
        // With no arguments the agent receives. Any value other than "send" or "receive" only
        // builds the agent, which still joins the group, and then main returns.
        String option = "receive";
        if ((args != null) && (args.length > 0)){
            option = args[0];
        }
        MultiCastAgent test = new MultiCastAgent();
        if (option.equals("send")) {
            test.testSend();
        }
        else if (option.equals("receive")) {
            test.testReceive();
        }
    }
}
