/*
 * Sets up and keeps alive UDP tunnels to other nodes with the help of a discovery server, using
 * timed retries over datagrams. Outgoing packets go through the TunnelDataSender given to init.
 * Incoming datagrams reach receiveNetworkDataPacket, which answers keep-alive requests at once and
 * puts every other decoded packet on a shared queue; the request loops poll that queue with
 * findDiscoveryPacket by message type and transaction id. getMappedNetworkInfo drives a mapping:
 * it sends on a run of server ports, fetches binding info for both nodes, then probes the
 * destination's WAN addresses until a keep-alive reply proves a path. The thread started by the
 * constructor polls the monitored destinations, applies remaps seen in incoming keep-alives and
 * starts keep-alive checks on idle ones. A shared ArrayList holding a start time and a timeout
 * carries one time budget through the nested calls, and init must run before any send because the
 * sender field starts out null.
 */
package lorlelin.communication.oasis.client.connection.a;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lorlelin.communication.oasis.util.DiscoveryPacket;
import lorlelin.communication.oasis.util.ConnectionInfo;
import lorlelin.util.thread.WorkThread;

/**
 * Implements Runnable so the constructor can start the monitor loop on this same instance; that
 * loop and the WorkThreads started here all share the two Hashtables and the packet queue.
 */
public class PerfTunnelDiscoveryImpl implements Runnable, TunnelDiscovery {

  /**
   * First wait in milliseconds between a send and the check for its reply in each retry loop;
   * after each miss the wait doubles, capped at MAXWAIT, so an initial 100 with a cap of 800 gives
   * waits of 100, 200, 400, 800, 800.
   */
  private static final int INITIALWAIT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis", "InitialWait");
  private static final int MAXWAIT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis", "MaxWait");
  /**
   * Time budget in milliseconds for a remap after a keep-alive check goes unanswered, and the
   * slice added to the elapsed time to form the timeout of each verification pass.
   */
  private static final int MONITORWAIT = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "MonitorWait");

  private static final String PORTHOGTESTSTR = lorlelin.communication.util.ResourceUtilities.getResourceString("oasis",
      "PortHogTest").trim();
  /**
   * The delay in waitForPortHog runs only when the trimmed resource text is true in any letter
   * case; any other value leaves it off.
   */
  private static final boolean PORTHOGTEST = "true"
      .equalsIgnoreCase(PORTHOGTESTSTR);
  private static final int PORTHOGTESTWAITTIME = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "PortHogTestWaitTime");

  /**
   * Upper bound on calls to attemptToGetMappedNetworkInfo within one getMappedNetworkInfo call;
   * rounds spent waiting for the interface search do not count against it.
   */
  private static final int ATTEMPTCYCLES = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis",
      "AttemptCycles");
  /**
   * Number of consecutive server ports, from the given one upward, that each attempt sends to
   * before asking for binding info.
   */
  private static final int DISCOVERPORTS = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis",
      "DiscoverPorts");
  /**
   * Number of extra verification passes after the first one fails; pass r sends on the port just
   * past the DISCOVERPORTS run, moved up by r.
   */
  private static final int RETRYPORTS = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis",
      "RetryPorts");
  /**
   * Port stride between attempts: with a stride of 10 and server port 5000, attempt 0 uses 5000,
   * attempt 1 uses 5010 and attempt 2 uses 5020.
   */
  private static final int PORTSREQUIREDPERCYCLE = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "PortsRequiredPerCycle");

  /**
   * Pause in milliseconds between a retry send and the fresh binding info requests in the
   * verification retries.
   */
  private static final int SYMMDISCOVERWAITTIME = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "SymmDiscoverWaitTime");

  /**
   * Probe budget in milliseconds for each local address while timing interfaces against the
   * discovery server; it restarts for every address.
   */
  private static final int FINDBESTNICPERNICWAIT = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "FindBestNICPerNICWait");

  private static final String GENERALDEBUG = lorlelin.communication.util.ResourceUtilities.getResourceString(
      "oasis", "GeneralDebug").trim();
  private static final String MONITORDEBUG = lorlelin.communication.util.ResourceUtilities.getResourceString(
      "oasis", "MonitorDebug").trim();
  private static final String ERRORLOGGING = lorlelin.communication.util.ResourceUtilities.getResourceString(
      "oasis", "ErrorLogging").trim();
  /**
   * Each of these three flags is on only when its trimmed resource text reads true in any letter
   * case.
   */
  private static final boolean DEBUG = "true".equalsIgnoreCase(GENERALDEBUG);
  private static final boolean MDEBUG = "true".equalsIgnoreCase(MONITORDEBUG);
  private static final boolean ELOG = "true".equalsIgnoreCase(ERRORLOGGING);

  /**
   * Sleep in milliseconds between passes of the monitor loop in run.
   */
  private static final int MONITORPOLLINTERVAL = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "MonitorPollInterval");
  /**
   * Idle time in milliseconds after which the monitor starts a keep-alive check; it also sets the
   * least spacing between two checks across all destinations.
   */
  private static final int INACTIVITYTHRESHOLD = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "InactivityThreshold");
  /**
   * Wait in milliseconds after each keep-alive request before looking for its reply; unlike the
   * other loops this wait never doubles.
   */
  private static final int KEEPALIVEINTERVAL = lorlelin.communication.util.ResourceUtilities.getResourceInt(
      "oasis", "KeepAliveInterval");
  /**
   * Budget for one keep-alive check, counted in KEEPALIVEINTERVAL steps: with an interval of 1000
   * and a limit of 3000 the request goes out at most three times.
   */
  private static final int NOKEEPALIVERESPONSELIMIT = lorlelin
      .communication.util.ResourceUtilities.getResourceInt("oasis", "NoKeepAliveResponseLimit");

  /**
   * Read from the oasisPerf resources; when on, addresses whose probes fail are collected, and if
   * no interface answers a report is sent to PARAMSRESULTSURLBASE followed by ERROR_SERVLET_PATH.
   */
  private static final boolean WRITEERRORTOSERVLET = "true"
      .equalsIgnoreCase(lorlelin.communication.util.ResourceUtilities.getResourceString("oasisPerf",
          "WriteErrorToServlet"));
  private static final String PARAMSRESULTSURLBASE = lorlelin
      .communication.util.ResourceUtilities.getResourceString("oasisPerf", "PARAMSRESULTSURLBASE").trim();
  private static final String ERROR_SERVLET_PATH = lorlelin.communication.util.ResourceUtilities
      .getResourceString("oasisPerf", "ERROR_SERVLET_PATH");

  /**
   * Static, so shared by every instance: once any instance finds an interface,
   * getMappedNetworkInfo stops waiting in all of them.
   */
  private static boolean bestNICFound = false;
  /**
   * Set by findBestNIC so that only one search is started; reset when a search finds nothing,
   * which lets a later call try again.
   */
  private static boolean bestNICThreadStarted = false;
  /**
   * Hand the server address and port to the search thread, which reads them when it starts.
   */
  private static String bestNICServer;
  private static int bestNICPort;

  /**
   * Own node id, written into every packet this class sends; stays -1 until init.
   */
  private long nodeId = -1;
  private lorlelin.communication.oasis.client.connection.tunnel.TunnelDataSender networkDataSender = null;
  /**
   * Decoded packets waiting to be claimed; new ones go in at index 0, so the backward scan in
   * findDiscoveryPacket meets the oldest first.
   */
  private Vector packetQueue = new Vector();
  /**
   * True while no thread holds the queue; checkOutPacketQueue clears it and returnPacketQueue sets
   * it, both under this object's lock.
   */
  private boolean packetQueueAvailable = true;
  /**
   * Destinations under monitoring, keyed by Long node id; the run loop walks it while addMonitor
   * and removeMonitor change it from other threads.
   */
  private Hashtable destNodeIdToNetworkInfo = new Hashtable();
  /**
   * Remapped or newly seen addresses learned from incoming keep-alive requests, keyed by source
   * node id; the run loop, retrieveBindingInfo and verifyBindingInformation read and remove them.
   */
  private Hashtable nodeIdToNetworkInfoUpdates = new Hashtable();
  /**
   * Time the last keep-alive thread was started, used to keep successive checks at least
   * INACTIVITYTHRESHOLD apart.
   */
  private long lastKeepAliveThreadTime = 0;

  /**
   * Constructor; starts the connection monitor thread
   */
  public PerfTunnelDiscoveryImpl() {
    // The monitor thread starts before init sets the node id or sender; it only reaches the sender
    // once destNodeIdToNetworkInfo holds entries.
    new Thread(this).start();
  }

  /**
   * Sets the node id and the sender used for network data
   * 
   * @param nodeId long
   * @param networkDataSender the network data sender
   */
  public void init(long nodeId,
      lorlelin.communication.oasis.client.connection.tunnel.TunnelDataSender networkDataSender) {

    this.nodeId = nodeId;
    this.networkDataSender = networkDataSender;
    System.out.println("PerfTunnelDiscoveryImpl init");
  }

  /**
   * Monitors connections
   */
  public void run() {
    // Never returns; each pass handles every monitored destination and then sleeps
    // MONITORPOLLINTERVAL.
    while (true) {

      if (MDEBUG) {
        System.out.println("MONITORED CONNECTIONS ["
            + destNodeIdToNetworkInfo.size() + "]");
      }

      // A Hashtable key enumeration does not fail when other threads change the table, so entries
      // may come and go during a pass; the null check below skips keys removed since the
      // enumeration began.
      Enumeration destNodeIds = destNodeIdToNetworkInfo.keys();
      while (destNodeIds.hasMoreElements()) {
        Long tmpDestNodeId = (Long) destNodeIds.nextElement();

        // check for and handle new maps
        lorlelin.communication.oasis.util.NetworkInfo tmpNetworkInfo = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
            .get(tmpDestNodeId);
        if (tmpNetworkInfo == null) {
          continue;
        }
        lorlelin.communication.oasis.util.NetworkInfo tmpMappedNetworkInfo = (lorlelin.communication.oasis.util.NetworkInfo) nodeIdToNetworkInfoUpdates
            .get(tmpDestNodeId);
        // A pending update from an incoming keep-alive: when its port differs from the monitored
        // one the tunnel is moved and the monitored entry replaced, while a same-port update is
        // simply dropped.
        if (tmpMappedNetworkInfo != null) {
          tmpMappedNetworkInfo.getAddress();
          int mappedNetPort = tmpMappedNetworkInfo.getPort();

          tmpNetworkInfo.getAddress();
          int currentNetPort = tmpNetworkInfo.getPort();

          if (currentNetPort != mappedNetPort) {
            if (DEBUG) {
              System.out.println("UPDATING TUNNEL ["
                  + tmpMappedNetworkInfo + "]");
            }
            networkDataSender.updateTunnel(tmpMappedNetworkInfo);
            // Both calls key on node id, so this pair replaces the entry for the same destination
            // in place.
            removeMonitor(tmpNetworkInfo);
            addMonitor(tmpMappedNetworkInfo);
          }

          // Removed in either case, so each update is applied at most once.
          nodeIdToNetworkInfoUpdates.remove(tmpDestNodeId);
        }

        // monitor activity times
        long tmpLastCheckTimeStamp = tmpNetworkInfo
            .getLastCheckTimeStamp();
        long currentTime = System.currentTimeMillis();
        long timeSinceLastAct = currentTime - tmpLastCheckTimeStamp;
        // A zero stamp means never checked and is skipped. Example with a threshold of 30000: a
        // stamp of 10000 and a time of 45000 give 35000 idle, but if the last keep-alive thread
        // started at 20000 only 25000 have passed, so no check starts on this pass.
        if (tmpLastCheckTimeStamp > 0
            && timeSinceLastAct > INACTIVITYTHRESHOLD && currentTime
                - lastKeepAliveThreadTime >= INACTIVITYTHRESHOLD) {
          if (DEBUG) {
            System.out
                .println("Inactivity threshold reached, time since last activity ["
                    + timeSinceLastAct + "]");
          }

          long tmpNodeId = tmpNetworkInfo.getNodeID();
          tmpNetworkInfo.getAddress();
          tmpNetworkInfo.getPort();
          try {
            // Runs generateKeepAlive on a WorkThread with the node id boxed as a Long, so this
            // poll loop goes on while the check waits for replies.
            WorkThread keepAliveThread = new WorkThread(
                this, "generateKeepAlive", new Object[] {new Long(tmpNodeId)});
            keepAliveThread.start();
            // Set only after the thread starts, so a failed start lets the next pass try again.
            lastKeepAliveThreadTime = currentTime;
          } catch (Exception e) {
            if (ELOG) {
              System.err.println(e);
              e.printStackTrace();
            }
          }
        }
      }

      try {
        // An interrupt is printed and the loop goes on; nothing in this class ends this thread.
        Thread.sleep(MONITORPOLLINTERVAL);
      } catch (java.lang.InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Checks out the packet queue, waiting until it is available
   * 
   * @return Vector
   */
  public synchronized Vector checkOutPacketQueue() {
    // Blocks while another thread holds the queue; interrupts are swallowed and the wait resumes.
    while (packetQueueAvailable == false) {
      try {
        wait();
      } catch (java.lang.InterruptedException ie) {
        ;
      }
    }
    packetQueueAvailable = false;
    // Wakes threads blocked in returnPacketQueue, which wait for the flag to be cleared.
    notifyAll();
    // Hands out the shared Vector itself; the caller holds it until it calls returnPacketQueue.
    return packetQueue;
  }

  /**
   * Returns the packet queue
   */
  public synchronized void returnPacketQueue() {
    // If the queue is not checked out, this call blocks until some thread checks it out, so each
    // call must pair with an earlier checkOutPacketQueue.
    while (packetQueueAvailable == true) {
      try {
        wait();
      } catch (java.lang.InterruptedException ie) {
        ;
      }
    }
    // Frees the queue and wakes threads blocked in checkOutPacketQueue.
    packetQueueAvailable = true;
    notifyAll();
  }

  /**
   * Clears the packet queue
   */
  public void clearPacketQueue() {
    // Empties the queue under checkout, so packets left over from earlier exchanges are dropped.
    Vector checkedOutPacketQueue = checkOutPacketQueue();
    checkedOutPacketQueue.clear();
    returnPacketQueue();
  }

  /**
   * Terminates discovery
   */
  public void terminate() {

  }

  /**
   * Sends keep-alive requests to the destination node and re-maps the tunnel
   * if no response is heard
   * 
   * @param destNodeID long
   */
  public void generateKeepAlive(long destNodeID) {
    // The outer catch ends the whole check on any exception, printing it only when ELOG is on.
    try {

      int timeSinceFirstTransmission = 0;
      boolean receivedResponse = false;

      // Read once, so the whole check targets the address held at its start.
      lorlelin.communication.oasis.util.NetworkInfo networkInfo = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
          .get(new Long(destNodeID));

      // send keep-alive request
      DiscoveryPacket requestPacket = new DiscoveryPacket();
      requestPacket.setMessageType(40); // keep-alive request
      requestPacket.setSrcNodeId(nodeId);
      requestPacket.setNodeId(destNodeID);
      // One transaction id serves every resend, so a reply to any of them counts.
      requestPacket.setTransactionId(DiscoveryPacket.buildTransactionId());
      long reqTransId = requestPacket.getTransactionId();

      // Stops on a reply, when the budget is spent, or before any send if the destination is not
      // monitored.
      while ((receivedResponse == false)
          && (timeSinceFirstTransmission < NOKEEPALIVERESPONSELIMIT)
          && (networkInfo != null)) {
        String destAddress;
        int destPort;
        requestPacket.setWanInfo(networkInfo.getServerAddress(),
            networkInfo.getServerPort());

        try {
          destAddress = networkInfo.getAddress();
          destPort = networkInfo.getPort();

          byte[] data = DiscoveryPacket.encode(requestPacket);
          DatagramPacket reqDatagram = new DatagramPacket(data,
              data.length, InetAddress.getByName(destAddress), destPort);

          if (MDEBUG) {
            System.out.println("Node [" + nodeId
                + "] sending keep alive request to Dest Node [" + destNodeID
                + "]");
          }
          // A send failure is printed, and the loop still sleeps and looks for a reply, spending
          // its share of the budget.
          networkDataSender.sendNetworkData(reqDatagram);
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          // KEEPALIVEINTERVAL is both the reply wait and the step added to the elapsed count, so
          // the budget counts rounds rather than clock time.
          Thread.sleep(KEEPALIVEINTERVAL);
        } catch (java.lang.InterruptedException ie) {
          ie.printStackTrace();
        }

        // look for keep-alive response
        DiscoveryPacket responsePacket = findDiscoveryPacket(
            41, reqTransId);
        // The matching reply has been removed from the queue; refreshing the stamp below restarts
        // the idle clock that the monitor loop measures.
        if (responsePacket != null) {
          if (MDEBUG) {
            System.out.println("Node [" + nodeId
                + "] received keep alive response from Dest Node ["
                + destNodeID + "]");
          }
          receivedResponse = true;

          new Long(destNodeID);
          long lastTimeStamp = networkInfo.getLastCheckTimeStamp();
          long currentTimeStamp = System.currentTimeMillis();
          networkInfo.setLastCheckTimeStamp(currentTimeStamp);

          if (MDEBUG) {
            System.out.println("lastTimeStamp [" + lastTimeStamp
                + "], currentTimeStamp [" + currentTimeStamp
                + "] for Node [" + destNodeID + "]");
          }
        } else {
          timeSinceFirstTransmission += KEEPALIVEINTERVAL;
        }
      }

      // No reply within the budget: the destination leaves monitoring, is remapped through its own
      // discovery server with MONITORWAIT as the budget, and on success the tunnel and monitor
      // move to the new mapping.
      if (receivedResponse == false) {
        // attempt to update tunnel
        if (ELOG) {
          System.out
              .println("Node ["
                  + nodeId
                  + "] detected dropped connection to Dest Node ["
                  + destNodeID + "]");
        }

        // Removed before remapping, so the lookups in retrieveBindingInfo and
        // verifyBindingInformation no longer offer the address that just went silent.
        removeMonitor(networkInfo);

        String tmpServerAddress = networkInfo.getServerAddress();
        int tmpServerPort = networkInfo.getServerPort();

        lorlelin.communication.oasis.util.NetworkInfo newNetworkInfo = getMappedNetworkInfo(
            destNodeID, tmpServerAddress, tmpServerPort, MONITORWAIT);

        // On null the destination stays out of the monitored map, so the run loop starts no more
        // checks for it.
        if (newNetworkInfo != null) {
          if (ELOG) {
            System.out.println("UPDATING TUNNEL AFTER DETECTED DROP ["
                + newNetworkInfo + "]");
          }
          networkDataSender.updateTunnel(newNetworkInfo);
          addMonitor(newNetworkInfo);
        }
      }
    } catch (Exception e) {
      if (ELOG) {
        System.err.println(e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Send information and confirm that it was received
   * 
   * @param outMsgType the type of message to send
   * @param inMsgType the message type to receive
   * @param serverAddress String
   * @param serverPort int
   * @param timePack ArrayList holding the start time and the timeout
   * @return true if a response was received
   */
  public boolean sendInfoAndConfirmReceipt(int outMsgType, int inMsgType,
      String serverAddress, int serverPort, ArrayList timePack) {

    // The backoff restarts at INITIALWAIT on each call, while elapsed time runs from the shared
    // start in timePack, so earlier steps use up this call's budget.
    boolean receivedResponse = false;

    int currentWait = INITIALWAIT;
    // timePack must hold a Long start time at index 0 and an Integer timeout at index 1; other
    // types fail these casts.
    long startTime = ((Long) timePack.get(0)).longValue();
    int timeout = ((Integer) timePack.get(1)).intValue();
    long timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;

    if (DEBUG) {
      System.out
          .println("---> PerfTunnelDiscoveryImpl.java::sendInfoAndConfirmReceipt()"
              + " outMsgType = ["
              + outMsgType
              + "]"
              + " timeSinceFirstTransmission = ["
              + timeSinceFirstTransmission
              + "]"
              + " timeout = [" + timeout + "]");
    }

    // send known wan information to discovery server until a response is heard,
    // or the response times out
    if (timeSinceFirstTransmission < timeout) {

      // Reached only while the shared budget has time left; otherwise nothing is sent and the call
      // returns false.
      DiscoveryPacket outPacket = new DiscoveryPacket();
      outPacket.setMessageType(outMsgType);
      outPacket.setSrcNodeId(nodeId);
      // One transaction id for every resend of this message.
      outPacket.setTransactionId(DiscoveryPacket.buildTransactionId());
      outPacket.setWanInfo(serverAddress, serverPort);

      long reqTransId = outPacket.getTransactionId();

      // Example with an initial wait of 100, a cap of 800 and a timeout of 1000: sends follow
      // sleeps of 100, 200, 400 and 800, after which elapsed is 1500 and the loop ends after four
      // sends.
      while ((receivedResponse == false)
          && (timeSinceFirstTransmission < timeout)) {
        try {
          byte[] data = DiscoveryPacket.encode(outPacket);

          DatagramPacket reqDatagram = new DatagramPacket(data,
              data.length, InetAddress.getByName(serverAddress),
              serverPort);

          // The reply is then looked for on the queue that receiveNetworkDataPacket fills.
          networkDataSender.sendNetworkData(reqDatagram);
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          Thread.sleep(currentWait);
        } catch (java.lang.InterruptedException ie) {
          ie.printStackTrace();
        }

        // look for a discovery response
        DiscoveryPacket responsePacket = findDiscoveryPacket(inMsgType, reqTransId);
        if (responsePacket != null) {
          receivedResponse = true;
        } else {
          timeSinceFirstTransmission = System.currentTimeMillis()
              - startTime;

          // Doubling happens only after a miss, capped at MAXWAIT.
          currentWait = currentWait * 2;
          if (currentWait > MAXWAIT) {
            currentWait = MAXWAIT;
          }

          if (DEBUG) {
            System.out
                .println("WAITING FOR INFO RESPONSE: inMsgType = ["
                    + inMsgType + "]" + " serverPort = ["
                    + serverPort + "]" + " currentWait = ["
                    + currentWait + "]"
                    + " timeSinceFirstTransmission = ["
                    + timeSinceFirstTransmission + "]" + " timeout = ["
                    + timeout + "]");
          }
        }
      }
    }

    // Only tells whether a reply came; attemptToGetMappedNetworkInfo ignores the value.
    return receivedResponse;
  }

  /**
   * Retrieve binding information from the discovery server
   * 
   * @param lookingForNodeId long
   * @param serverAddress String
   * @param serverPort int
   * @param timePack ArrayList holding the start time and the timeout
   * @return c the binding info
   */
  public DiscoveryPacket retrieveBindingInfo(long lookingForNodeId,
      String serverAddress, int serverPort, ArrayList timePack) {
    // Yields a packet built from a cached entry when one exists, else the server's type 31 reply,
    // else null once the budget runs out.
    DiscoveryPacket responsePacket = null;
    boolean receivedResponse = false;

    // build binding info request packet and send it to the discovery server
    // (break out when response is heard from the discovery server or after a timeout has occurred)
    DiscoveryPacket requestPacket = new DiscoveryPacket();
    requestPacket.setMessageType(30); // bind info request
    requestPacket.setSrcNodeId(nodeId);
    requestPacket.setNodeId(lookingForNodeId);
    requestPacket.setWanInfo(serverAddress, serverPort);

    int currentWait = INITIALWAIT;
    long startTime = ((Long) timePack.get(0)).longValue();
    int timeout = ((Integer) timePack.get(1)).intValue();
    long timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;

    // The same transaction id is reused on every resend to the server.
    long reqTransId = DiscoveryPacket.buildTransactionId();
    requestPacket.setTransactionId(reqTransId);

    // The caches are checked again on every round, so an update that arrives while waiting for the
    // server ends the wait.
    while ((receivedResponse == false)
        && (timeSinceFirstTransmission < timeout)) {

      // try to get the wan information for the destination node from the local updates
      // if there isn't any, try to get the wan information for the other node out of
      // the local table
      lorlelin.communication.oasis.util.NetworkInfo tmpNetworkInfo = (lorlelin.communication.oasis.util.NetworkInfo) nodeIdToNetworkInfoUpdates
          .get(new Long(lookingForNodeId));
      // Updates learned from incoming keep-alives take priority over the monitored map.
      if (tmpNetworkInfo != null) {
        responsePacket = new DiscoveryPacket(tmpNetworkInfo);
        receivedResponse = true;
        if (DEBUG) {
          StringBuffer msg = new StringBuffer();
          msg.append("Binding info for Node ["
              + responsePacket.getNodeId() + "]");
          List wanInfos = responsePacket.getWanInfos();
          for (int i = 0; i < wanInfos.size(); i++) {
            ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos
                .get(i);
            msg.append(" [" + tmpWANInfo.getAddress() + ":"
                + tmpWANInfo.getPort() + "]");
            boolean symmetric = tmpWANInfo.isSymmetric();
            if (symmetric == true) {
              msg.append(" [" + "symm=" + symmetric + ", inc="
                  + tmpWANInfo.isIncremental() + ", incSize="
                  + tmpWANInfo.getIncSize() + "]");
            }
          }
          msg.append(" found in UPDATE map");
          System.out.println(msg.toString());
        }
        // Leaves the loop at once without asking the server.
        break;
      } else {
        tmpNetworkInfo = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
            .get(new Long(lookingForNodeId));
        // Falls back to the address already under monitoring for that node.
        if (tmpNetworkInfo != null) {
          responsePacket = new DiscoveryPacket(tmpNetworkInfo);
          receivedResponse = true;
          if (DEBUG) {
            StringBuffer msg = new StringBuffer();
            msg.append("Binding info for Node ["
                + responsePacket.getNodeId() + "]");
            List wanInfos = responsePacket.getWanInfos();
            for (int i = 0; i < wanInfos.size(); i++) {
              ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos
                  .get(i);
              msg.append(" [" + tmpWANInfo.getAddress() + ":"
                  + tmpWANInfo.getPort() + "]");
              boolean symmetric = tmpWANInfo.isSymmetric();
              if (symmetric == true) {
                msg.append(" [" + "symm=" + symmetric + ", inc="
                    + tmpWANInfo.isIncremental() + ", incSize="
                    + tmpWANInfo.getIncSize() + "]");
              }
            }
            msg.append(" found in LOCAL map");
            System.out.println(msg.toString());
          }
          break;
        }
      }

      // send binding info request packet and wait for the response
      try {
        if (DEBUG) {
          System.out.println("Node [" + nodeId
              + "] sending bind info request to Discovery Server ["
              + serverAddress + ":" + serverPort + "] for Node ["
              + lookingForNodeId + "]");
        }

        byte[] data = DiscoveryPacket.encode(requestPacket);
        DatagramPacket reqDatagram = new DatagramPacket(data,
            data.length, InetAddress.getByName(serverAddress), serverPort);

        // Send errors are printed and the round still sleeps and checks for a reply.
        networkDataSender.sendNetworkData(reqDatagram);
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        Thread.sleep(currentWait);
      } catch (java.lang.InterruptedException ie) {
        ie.printStackTrace();
      }

      // look for binding info response
      responsePacket = findDiscoveryPacket(31,
          reqTransId);
      // A type 31 packet with this request's transaction id is taken as the answer; its node id is
      // only used for logging.
      if (responsePacket != null) {
        if (DEBUG) {
          StringBuffer msg = new StringBuffer();
          msg.append("Node [" + nodeId
              + "] received binding info for Node ["
              + responsePacket.getNodeId() + "]");
          List wanInfos = responsePacket.getWanInfos();
          for (int i = 0; i < wanInfos.size(); i++) {
            ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos
                .get(i);
            msg.append(" [" + tmpWANInfo.getAddress() + ":"
                + tmpWANInfo.getPort() + "]");
            boolean symmetric = tmpWANInfo.isSymmetric();
            if (symmetric == true) {
              msg.append(" [" + "symm=" + symmetric + ", inc="
                  + tmpWANInfo.isIncremental() + ", incSize="
                  + tmpWANInfo.getIncSize() + "]");
            }
          }
          System.out.println(msg.toString());
        }
        receivedResponse = true;
      } else {
        // Elapsed is refreshed only after a miss, and the loop test then uses it.
        timeSinceFirstTransmission = System.currentTimeMillis()
            - startTime;

        currentWait = currentWait * 2;
        if (currentWait > MAXWAIT) {
          currentWait = MAXWAIT;
        }

        if (DEBUG) {
          System.out.println("UNABLE TO FINDING BINDING INFO: currentWait = ["
              + currentWait
              + "] timeSinceFirstTransmission = ["
              + timeSinceFirstTransmission
              + "] timeout = [" + timeout + "]");
        }
      }
    }

    // Null when the budget ran out with no cache entry and no reply.
    return responsePacket;
  }

  // UTILITY ROUTINE
  /**
   * Build the datagram socket, trying successive ports until one binds
   * 
   * @param address InetAddress
   * @param port int
   * @return DatagramSocket
   */
  private static DatagramSocket buildDatagramSocket(InetAddress address,
      int port) {
    DatagramSocket datagramSocket = null;
    boolean socketBound = false;
    // Tries the given port, then each higher port after a 200 ms pause, and returns null once the
    // port passes 65535; example: 40000 in use and 40001 free gives a socket on 40001.
    while (socketBound == false) {
      try {
        datagramSocket = new DatagramSocket(port, address);
      } catch (java.lang.Throwable e) {
        e.printStackTrace();
        port = port + 1;
        if (port > 65535) {
          return null;
        }

        try {
          Thread.sleep(200);
        } catch (Exception ie) {
          ;
        }
        continue;
      }

      if (DEBUG) {
        System.out
            .println("PerfTunnelDiscoveryImpl established DatagramSocket on ["
                + address + ":" + port + "]");
      }

      socketBound = true;
    }
    return datagramSocket;
  }

  /**
   * Starts the search for the best network interface card
   * 
   * @param serverAddress
   * @param serverPort
   */
  public synchronized void findBestNIC(String serverAddress, int serverPort) {

    // The method locks only this instance while the flag is static; a search already started makes
    // later calls do nothing until a failed search clears the flag.
    if (bestNICThreadStarted == false) {
      // Stored in statics because the search thread is started with no arguments.
      bestNICServer = serverAddress;
      bestNICPort = serverPort;
      WorkThread bestNICWorkThread = new WorkThread(this,
          "findBestNICWork");
      bestNICWorkThread.start();
      bestNICThreadStarted = true;
      if (DEBUG) {
        System.out.println("(+) findBestNIC Thread started");
      }
    }
  }

  /**
   * Find the best network interface card
   */
  public void findBestNICWork() {

    // Copied once at the start, so a later findBestNIC cannot change the server in mid-search.
    String serverAddress = bestNICServer;
    int serverPort = bestNICPort;

    // Probe sockets start 1000 above ConnectionManagerImpl's starting trial port and move upward
    // past ports in use.
    int port = lorlelin.communication.oasis.client.connection.ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT + 1000;

    // -1 means no address has answered yet.
    long bestTime = -1;
    InetSocketAddress bestSocketAddress = null;

    // get all network interfaces
    try {
      Enumeration nics = NetworkInterface.getNetworkInterfaces();

      // for each network interfaces, obtain a datagram socket and
      // attempt to ping the discovery server
      // look for the socket that returns a response in the shortest
      // amount of time
      ArrayList failedIPs = new ArrayList();
      while (nics.hasMoreElements()) {
        NetworkInterface tmpNic = (NetworkInterface) nics
            .nextElement();
        Enumeration tmpInetAddresses = tmpNic.getInetAddresses();

        long currentWait = INITIALWAIT;
        long startTime = System.currentTimeMillis();
        long timeSinceFirstTransmission = 0;
        long timeout = FINDBESTNICPERNICWAIT;

        while (tmpInetAddresses.hasMoreElements()) {
          InetAddress tmpInetAddress = (InetAddress) tmpInetAddresses
              .nextElement();
          // Loopback addresses are never probed.
          if (!tmpInetAddress.isLoopbackAddress()) {
            DatagramSocket tmpDatagramSocket = buildDatagramSocket(
                tmpInetAddress, port);
            // No free port up to 65535 on this address, so it is skipped.
            if (tmpDatagramSocket == null) {
              continue;
            }

            // The reader receives one datagram on this socket and passes it to
            // receiveNetworkDataPacket, which queues the probe reply for findDiscoveryPacket.
            WorkThread tmpReadThread = new WorkThread(this,
                "readFromSocket", new Object[] {tmpDatagramSocket});
            tmpReadThread.start();

            // Clock and backoff restart here, so every address gets the full FINDBESTNICPERNICWAIT
            // budget.
            currentWait = INITIALWAIT;
            startTime = System.currentTimeMillis();
            timeSinceFirstTransmission = 0;

            boolean receivedResponse = false;
            long responseTime = -1;
            while ((receivedResponse == false)
                && (timeSinceFirstTransmission < timeout)) {

              // build discovery request datagram and send it
              DiscoveryPacket requestPacket = new DiscoveryPacket();
              // A fresh request with a new transaction id is built each round, so only the reply
              // to the latest probe is matched.
              requestPacket
                  .setMessageType(46); // NIC probe request
              requestPacket.setSrcNodeId(nodeId);
              requestPacket.setTransactionId(DiscoveryPacket.buildTransactionId());
              requestPacket.setWanInfo(serverAddress, serverPort);

              long reqTransId = requestPacket.getTransactionId();
              try {
                if (DEBUG) {
                  System.out.println("Node [" + nodeId
                      + "] sending NIC Probe to Discovery Server ["
                      + serverAddress + ":" + serverPort
                      + "] from IP ["
                      + tmpInetAddress.getHostAddress() + "]");
                }

                byte[] data = DiscoveryPacket.encode(requestPacket);
                DatagramPacket reqDatagram = new DatagramPacket(data,
                    data.length, InetAddress.getByName(serverAddress),
                    serverPort);

                // Sent straight from this address's own socket rather than through the tunnel
                // sender, so the timing belongs to this address.
                tmpDatagramSocket.send(reqDatagram);
              } catch (Exception e) {
                e.printStackTrace();
              }

              try {
                Thread.sleep(currentWait);
              } catch (java.lang.InterruptedException ie) {
                ie.printStackTrace();
              }

              // look for NIC probe response
              DiscoveryPacket responsePacket = findDiscoveryPacket(
                  47, reqTransId);

              if (responsePacket != null) {
                if (DEBUG) {
                  System.out.println("Node [" + nodeId
                      + "] received NIC Probe response for IP ["
                      + tmpInetAddress.getHostAddress() + "]");
                }

                receivedResponse = true;
                // Measured from the start of this address's probing to the reply's receive stamp,
                // so unanswered earlier rounds are included; a start of 1000 and a stamp of 1180
                // give 180.
                responseTime = responsePacket
                    .getReceiveTime() - startTime;
              } else {
                timeSinceFirstTransmission = System
                    .currentTimeMillis()
                    - startTime;

                currentWait = currentWait * 2;
                if (currentWait > MAXWAIT) {
                  currentWait = MAXWAIT;
                }

                if (DEBUG) {
                  System.out.println("UNABLE TO FIND NIC PROBE RESPONSE: currentWait = ["
                      + currentWait
                      + "] timeSinceFirstTransmission = ["
                      + timeSinceFirstTransmission
                      + "] timeout = [" + timeout + "]");
                }
              }
            }

            if (receivedResponse == true) {
              // Keeps the lowest time; on a tie the address probed first stays best.
              if ((responseTime > -1)
                  && ((bestTime == -1) || (responseTime < bestTime))) {
                bestTime = responseTime;
                bestSocketAddress = (InetSocketAddress) tmpDatagramSocket
                    .getLocalSocketAddress();
              }
            } else {
              if (WRITEERRORTOSERVLET) {
                // Failed addresses are only kept when the error report is enabled.
                failedIPs.add(tmpInetAddress.getHostAddress());
              }
            }

            // Closing the socket also makes a reader thread still blocked in receive throw, which
            // readFromSocket prints.
            tmpDatagramSocket.close();
          }
        }
      }

      if (bestSocketAddress != null) {
        if (DEBUG) {
          System.out.println("Best DatagramSocket found = ["
              + bestSocketAddress.getHostName() + ":"
              + bestSocketAddress.getPort() + "]" + ", response time = ["
              + bestTime + "]");
        }

        if (this.networkDataSender != null) {
          // Skipped when init has not set a sender; bestNICFound is set either way.
          this.networkDataSender.updateSocketBinding(bestSocketAddress);
        }

        // Lets waiting getMappedNetworkInfo calls proceed, in this and every other instance.
        bestNICFound = true;
      } else {
        // Clearing the flag lets the next findBestNIC call start a new search.
        bestNICThreadStarted = false;

        if (WRITEERRORTOSERVLET) {

          // Builds the error report naming how many addresses failed and which ones.
          lorlelin.communication.oasis.ztest.connection.ConnectionTestInfo errorBean = new lorlelin.communication.oasis.ztest.connection.ConnectionTestInfo();
          errorBean.setErrorMessage("Node [" + nodeId

          + "] unable to find best NIC: " + "# of NICs tried ["
              + failedIPs.size() + "]: IPs [" + getListStr(failedIPs)
              + "]");

          try {
            URL errorUrl = new URL(PARAMSRESULTSURLBASE
                + ERROR_SERVLET_PATH);

            if (DEBUG) {
              System.out.println("errorUrl = [" + errorUrl + "]");
            }

            HttpURLConnection resultsUrlConn = (HttpURLConnection) errorUrl
                .openConnection();
            resultsUrlConn.setDoOutput(true);
            resultsUrlConn.setDoInput(true);
            resultsUrlConn.setRequestMethod("GET");

            OutputStream resultOutStream = resultsUrlConn
                .getOutputStream();
            OutputStreamWriter resultOutWriter = new OutputStreamWriter(
                resultOutStream);
            // The report is the bean's XML written as the request body, and the response body is
            // copied to standard output.
            resultOutWriter.write(errorBean.toXML());
            resultOutWriter.flush();
            resultOutStream.close();

            InputStream in = resultsUrlConn.getInputStream();
            int b;
            while ((b = in.read()) != -1) {
              System.out.write(b);
            }
            System.out.println();
            in.close();

            resultOutStream.close();
            resultsUrlConn.disconnect();
          } catch (java.net.MalformedURLException mue) {
            mue.printStackTrace();
          } catch (java.net.ProtocolException pe) {
            pe.printStackTrace();
          } catch (java.io.IOException io) {
            io.printStackTrace();
          }
        }
      }
    } catch (SocketException e) {
      // Thrown when the network interfaces cannot be listed; the search then ends with nothing
      // found.
      e.printStackTrace();
    }

    if (DEBUG) {
      System.out.println("(-) findBestNIC Thread finished"
          + " -> bestNICFound = [" + bestNICFound + "]");
    }
  }

  /**
   * Joins the elements of the list, separated by "; "
   * 
   * @param list List
   * @return String
   */
  public String getListStr(List list) {
    // Joins the elements' toString values with "; " between them: a, b, c gives a; b; c, and an
    // empty list gives no text.
    StringBuffer listStr = new StringBuffer();
    for (int i = 0; i < list.size(); i++) {
      if (i != 0) {
        listStr.append("; ");
      }
      Object tmpObj = list.get(i);
      listStr.append(tmpObj.toString());
    }
    return listStr.toString();
  }

  /**
   * Get the mapped network information
   * 
   * @param destinationNodeID long
   * @param serverAddress String
   * @param serverPort int
   * @param timeout int
   * @return the mapped network information, or null
   */
  public lorlelin.communication.oasis.util.NetworkInfo getMappedNetworkInfo(long destinationNodeID,
      String serverAddress, int serverPort, int timeout) {

    if (DEBUG) {
      System.out
          .println("---> BEGIN PerfTunnelDiscoveryImpl.java::getMappedNetworkInfo()");
    }

    // An empty monitored map triggers the interface search; findBestNIC does nothing while
    // bestNICThreadStarted is set.
    if (destNodeIdToNetworkInfo.size() == 0) {
      findBestNIC(serverAddress, serverPort);
    }

    lorlelin.communication.oasis.util.NetworkInfo networkInfo = null;

    long startTime = System.currentTimeMillis();
    int currentWait = INITIALWAIT;
    // The shared budget: index 0 the start time, index 1 the timeout; callees read it, and
    // waitForPortHog and the verification steps change it.
    ArrayList timePack = new ArrayList();
    timePack.add(new Long(startTime));
    timePack.add(new Integer(timeout));

    int attempt = 0;
    long timeSinceFirstTransmission = 0;

    while ((attempt < ATTEMPTCYCLES)
        && (timeSinceFirstTransmission < timeout)
        && (networkInfo == null)) {

      // Until an interface is found each round sleeps one second without counting an attempt, so a
      // search that never succeeds spends the whole timeout here.
      if (bestNICFound == false) {
        try {
          Thread.sleep(1000);
        } catch (java.lang.InterruptedException ie) {
          ie.printStackTrace();
        }
        startTime = ((Long) timePack.get(0)).longValue();

        timeSinceFirstTransmission = System.currentTimeMillis()
            - startTime;
        continue;
      }

      // Each attempt uses a fresh block of server ports, offset by PORTSREQUIREDPERCYCLE times the
      // attempt count.
      networkInfo = attemptToGetMappedNetworkInfo(destinationNodeID,
          serverAddress,
          serverPort + (PORTSREQUIREDPERCYCLE * attempt), timePack);

      // Re-read because waitForPortHog may have moved the start later, giving back the time it
      // slept.
      startTime = ((Long) timePack.get(0)).longValue();

      timeSinceFirstTransmission = System.currentTimeMillis()
          - startTime;
      attempt++;
    }

    if (DEBUG) {
      System.out
          .println("---> END PerfTunnelDiscoveryImpl.java::getMappedNetworkInfo() networkInfo = "
              + networkInfo);
    }
    // Null when the attempts or the time ran out without a verified binding.
    return networkInfo;
  }

  /**
   * Attempt to get the mapped network information
   * 
   * @param destinationNodeID long
   * @param serverAddress String
   * @param serverPort int
   * @param timePack ArrayList
   * @return the mapped network information, or null
   */
  public lorlelin.communication.oasis.util.NetworkInfo attemptToGetMappedNetworkInfo(long destinationNodeID,
      String serverAddress, int serverPort, ArrayList timePack) {

    lorlelin.communication.oasis.util.NetworkInfo networkInfo = null;

    long startTime = ((Long) timePack.get(0)).longValue();
    int timeout = ((Integer) timePack.get(1)).intValue();

    long timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;

    // clear the packet queue
    clearPacketQueue();

    // send AB known to discovery server until you hear a response, or the
    // response times out
    for (int i = 0; i < DISCOVERPORTS; i++) {
      // Message i goes to server port serverPort + i and expects reply type 20 + i; with three
      // ports and server port 5000 that is types 0, 1, 2 to ports 5000, 5001, 5002. Each send
      // stops on its own when the shared budget runs out.
      sendInfoAndConfirmReceipt(0 + i,
          20 + i, serverAddress,
          serverPort + i, timePack);
    }

    startTime = ((Long) timePack.get(0)).longValue();

    timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;
    if (DEBUG) {
      System.out.println("AFTER SENDING PARTS: timeSinceFirstTransmission = ["
          + timeSinceFirstTransmission
          + "] timeout = [" + timeout + "]");
    }

    // retrieve binding information from the discovery server
    DiscoveryPacket selfInfo = retrieveBindingInfo(nodeId, serverAddress, serverPort,
        timePack);
    // Own binding first, then the destination's, both asked of the base server port and charged to
    // the same budget.
    DiscoveryPacket destInfo = retrieveBindingInfo(destinationNodeID, serverAddress,
        serverPort, timePack);

    startTime = ((Long) timePack.get(0)).longValue();

    timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;
    if (DEBUG) {
      System.out.println("AFTER RECEIVING BINDING INFOs: timeSinceFirstTransmission = ["
          + timeSinceFirstTransmission
          + "] timeout = [" + timeout + "]");
    }

    // delay injection on port hogging system
    waitForPortHog(timePack);

    // if a response was heard from the binding info requests,
    // attempt to verify information
    if ((selfInfo != null) && (destInfo != null)) {

      // Verification runs only when both bindings are known; otherwise the call just clears the
      // queue and returns null.
      startTime = ((Long) timePack.get(0)).longValue();

      timeSinceFirstTransmission = System.currentTimeMillis()
          - startTime;
      // The timeout becomes elapsed plus MONITORWAIT, giving verification a fresh slice however
      // much of the original budget is left; 7000 elapsed with MONITORWAIT 5000 gives 12000. The
      // original timeout is put back after verification.
      timePack.set(1, new Integer(
          (int) timeSinceFirstTransmission + MONITORWAIT));

      // verify the bind info based on the binding data
      networkInfo = verifyBindingInformation(serverAddress, serverPort,
          selfInfo, destInfo, timePack);

      // try to verify the information again if symmetric addresses are possible
      int retries = 0;
      // Each retry uses the next port past the DISCOVERPORTS run and asks for both bindings again
      // before verifying.
      while ((networkInfo == null) && (retries < RETRYPORTS)) {

        startTime = ((Long) timePack.get(0)).longValue();

        timeSinceFirstTransmission = System.currentTimeMillis()
            - startTime;
        timePack.set(1, new Integer(
            (int) timeSinceFirstTransmission + MONITORWAIT));

        // Retry r sends type DISCOVERPORTS + r to port serverPort + DISCOVERPORTS + r and expects
        // a type 20 higher; with three discover ports and server port 5000, retry 0 sends type 3
        // to 5003 and waits for type 23.
        sendInfoAndConfirmReceipt(0
            + DISCOVERPORTS + retries, 0
            + DISCOVERPORTS + retries + 20, serverAddress, serverPort
            + DISCOVERPORTS + retries, timePack);

        try {
          Thread.sleep(SYMMDISCOVERWAITTIME);
        } catch (java.lang.InterruptedException ie) {
          ie.printStackTrace();
        }

        selfInfo = retrieveBindingInfo(nodeId, serverAddress,
            serverPort, timePack);
        destInfo = retrieveBindingInfo(destinationNodeID,
            serverAddress, serverPort, timePack);

        // delay injection on port hogged systems
        waitForPortHog(timePack);

        startTime = ((Long) timePack.get(0)).longValue();

        timeSinceFirstTransmission = System.currentTimeMillis()
            - startTime;
        timePack.set(1, new Integer(
            (int) timeSinceFirstTransmission + MONITORWAIT));

        // A retry verifies only when both fresh bindings came back.
        if ((selfInfo != null) && (destInfo != null)) {

          networkInfo = verifyBindingInformation(serverAddress,
              serverPort, selfInfo, destInfo, timePack);
        }
        retries++;
      }

      startTime = ((Long) timePack.get(0)).longValue();

      timeSinceFirstTransmission = System.currentTimeMillis()
          - startTime;
      if (DEBUG) {
        System.out.println("AFTER VERIFYING BINDING INFO: timeSinceFirstTransmission = ["
            + timeSinceFirstTransmission
            + "] timeout = [" + timeout + "]");
      }

      if (DEBUG) {
        System.out
            .println("---> PerfTunnelDiscoveryImpl.java::getMappedNetworkInfo() networkInfo = "
                + networkInfo);
      }

      // remove tunnel and monitor for stale data
      // add new tunnel and monitor for new data
      if (networkInfo != null) {
        // An entry already monitored is swapped through removeMonitor and addMonitor; the put
        // below stores the new entry either way, so a first mapping also becomes monitored.
        lorlelin.communication.oasis.util.NetworkInfo oldNetworkInfo = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
            .get(new Long(destinationNodeID));
        if (oldNetworkInfo != null) {
          removeMonitor(oldNetworkInfo);
          addMonitor(networkInfo);
        }

        // Stamped now so the run loop measures idle time from this mapping.
        networkInfo.setLastCheckTimeStamp(System.currentTimeMillis());

        destNodeIdToNetworkInfo.put(new Long(destinationNodeID),
            networkInfo);
      }

      // restore timePack's timeout value
      timePack.set(1, new Integer(timeout));
    }

    // Cleared again so packets left from this attempt do not linger on the queue.
    clearPacketQueue();

    return networkInfo;
  }

  /**
   * Verify the binding information
   * 
   * @param serverAddress String
   * @param serverPort int
   * @param selfInfo c
   * @param destInfo c
   * @param timePack ArrayList
   * @return the verified binding, or null
   */
  public lorlelin.communication.oasis.util.NetworkInfo verifyBindingInformation(String serverAddress,
      int serverPort, DiscoveryPacket selfInfo, DiscoveryPacket destInfo, ArrayList timePack) {

    // Tries, in order, a cached update, the monitored entry, then each WAN address from the
    // destination's binding, and returns the first path a keep-alive reply proves.
    lorlelin.communication.oasis.util.NetworkInfo verifiedBinding = null;
    DiscoveryPacket rspPacket = null;

    // The destination's node id comes from its binding packet.
    long destNodeId = destInfo.getNodeId();

    int currentWait = INITIALWAIT;
    long startTime = ((Long) timePack.get(0)).longValue();
    int timeout = ((Integer) timePack.get(1)).intValue();
    long timeSinceFirstTransmission = System.currentTimeMillis()
        - startTime;

    if (DEBUG) {
      System.out
          .println("---> PerfTunnelDiscoveryImpl.java::verifyBindingInformation() timeout = "
              + timeout);
    }

    try {
      // try to get the binding information from the local updates
      // if there is none, try to get it out of the local table
      verifiedBinding = (lorlelin.communication.oasis.util.NetworkInfo) nodeIdToNetworkInfoUpdates
          .get(new Long(destNodeId));
      // A cached update is removed whether or not it answers, so it is tried only once.
      if (verifiedBinding != null) {
        nodeIdToNetworkInfoUpdates.remove(new Long(destNodeId));

        String remoteHost = verifiedBinding.getAddress();
        int remotePort = verifiedBinding.getPort();

        // A keep-alive exchange with the cached address; a reply proves the path without spraying.
        boolean receivedResponse = sendInfoAndConfirmReceipt(
            40, 41,
            remoteHost, remotePort, timePack);

        if (receivedResponse == true) {
          if (DEBUG) {
            System.out
                .println("!!! VERIFIED BINDING USING LOCAL UPDATE MAP !!!");
          }
          return verifiedBinding;
        }
        // A failed check lengthens only this method's local timeout; the exchange above is timed
        // against the shared start and its own timePack timeout.
        timeout = timeout + MONITORWAIT;
      }

      // try to get the binding information from existing local map
      verifiedBinding = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
          .get(new Long(destNodeId));
      if (verifiedBinding != null) {
        String remoteHost = verifiedBinding.getAddress();
        int remotePort = verifiedBinding.getPort();

        boolean receivedResponse = sendInfoAndConfirmReceipt(
            40, 41,
            remoteHost, remotePort, timePack);

        if (receivedResponse == true) {
          if (DEBUG) {
            System.out
                .println("!!! VERIFIED BINDING USING EXISTING LOCAL MAP !!!");
          }
          return verifiedBinding;
        }
        timeout = timeout + MONITORWAIT;
      }

      // unable to obtain verified binding info from the local updates or
      // existing local table; proceed with normal binding procedure

      boolean receivedResponse = false;
      // Repeats passes over all WAN addresses until one answers or the local timeout passes.
      while ((receivedResponse == false)
          && (timeSinceFirstTransmission < timeout)) {

        List wanInfos = destInfo.getWanInfos();

        // loop through all the wan addresses for the destination
        for (int i = 0; (i < wanInfos.size())
            && (receivedResponse == false)
            && (timeSinceFirstTransmission < timeout); i++) {
          ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos
              .get(i);

          String destAddress = tmpWANInfo.getAddress();
          int destPort = tmpWANInfo.getPort();

          // if the wan address is symmetric,
          // build an array of all the available packet transmit ports for the destination
          if (tmpWANInfo.isSymmetric()) {

            // A symmetric address that is not incremental steps by 1; an incremental one steps by
            // its reported size.
            int destIncSize = 1;
            if (tmpWANInfo.isIncremental() == true) {
              destIncSize = tmpWANInfo.getIncSize();
            }

            // select a set of transaction ids for the upcoming packet
            // transmissions
            // this selection is effectively a number of hops with each hop
            // using the
            // next available transaction id
            long[] transIds = {-1, -1, -1, -1};

            // select packet transmissions destination ports for packet
            // transmissions
            int[] sprayPorts = {-1, -1, -1, -1};
            // When both sides are symmetric, the lower node id sprays with steps of one increment
            // and the higher with steps of two; otherwise steps of one are used.
            int[] sprayDeltas;
            if (selfInfo.hasSymmetricWAN()) {
              if (selfInfo.getNodeId() < destInfo.getNodeId()) {
                sprayDeltas = new int[] {0, 1, 1, 1};
              } else {
                sprayDeltas = new int[] {0, 2, 2, 2};
              }
            } else {
              sprayDeltas = new int[] {0, 1, 1, 1};
            }

            // build a request for each transmission in the "spray"
            DiscoveryPacket tmpPacket = new DiscoveryPacket();
            tmpPacket.setMessageType(40);
            tmpPacket.setSrcNodeId(nodeId);
            tmpPacket.setNodeId(destNodeId);
            tmpPacket.setWanInfo(serverAddress, serverPort);

            // Ports build up from the listed port: port 6000 with increment 2 and deltas 0,1,1,1
            // gives 6000, 6002, 6004, 6006, while deltas 0,2,2,2 give 6000, 6004, 6008, 6012.
            int tmpPort = destPort;
            // The arrays are rebuilt each round, so every round takes new transaction ids and
            // recomputes the same ports.
            for (int j = 0; j < transIds.length; j++) {
              if (transIds[j] == -1) {
                transIds[j] = DiscoveryPacket.buildTransactionId();
              }

              // One packet object is re-encoded with each transaction id, so a reply can be traced
              // to the port it was sent to.
              tmpPacket.setTransactionId(transIds[j]);

              if (sprayPorts[j] == -1) {
                tmpPort = tmpPort + (sprayDeltas[j] * destIncSize);
                sprayPorts[j] = tmpPort;
              }

              byte[] data = DiscoveryPacket.encode(tmpPacket);
              DatagramPacket tmpDatagram = new DatagramPacket(data,
                  data.length,
                  InetAddress.getByName(destAddress), sprayPorts[j]);

              if (DEBUG) {
                System.out.println("Node [" + nodeId
                    + "] spraying to Dest Node [" + destNodeId + "] ["
                    + destAddress + ":" + sprayPorts[j] + "]");
              }

              networkDataSender.sendNetworkData(tmpDatagram);
            }

            try {
              Thread.sleep(currentWait);
            } catch (java.lang.InterruptedException ie) {
              ie.printStackTrace();
            }

            // if there is a symmetric mapping, then one of the datagrams will
            // be delivered, and
            // one of the replies will be retrieved
            for (int j = 0; j < transIds.length; j++) {
              // Replies are checked in send order and the first one found wins; its index picks
              // the port stored in the binding.
              rspPacket = findDiscoveryPacket(
                  41, transIds[j]);

              if (rspPacket != null) {
                receivedResponse = true;

                // The proven port is the sprayed one, which may differ from the port the server
                // listed.
                verifiedBinding = new lorlelin.communication.oasis.util.NetworkInfo(destNodeId,
                    destAddress, sprayPorts[j], serverAddress,
                    serverPort);

                break;
              }
            }

          } // if the wan addresses is not symmetric,
          else {
            // A non-symmetric address gets a single request to the listed port.
            long transId = DiscoveryPacket.buildTransactionId();

            // send a datagram out to the destination
            DiscoveryPacket tmpPacket = new DiscoveryPacket();
            tmpPacket.setMessageType(40);
            tmpPacket.setSrcNodeId(nodeId);
            tmpPacket.setNodeId(destNodeId);
            tmpPacket.setTransactionId(transId);
            tmpPacket.setWanInfo(serverAddress, serverPort);

            byte[] data = DiscoveryPacket.encode(tmpPacket);
            DatagramPacket tmpDatagram = new DatagramPacket(data,
                data.length, InetAddress.getByName(destAddress),
                destPort);

            if (DEBUG) {
              StringBuffer msg = new StringBuffer();
              msg.append("Node [" + nodeId
                  + "] verifying Dest Node [" + destNodeId + "] ["
                  + destAddress + ":" + destPort + "]");
              System.out.println(msg.toString());
            }

            networkDataSender.sendNetworkData(tmpDatagram);

            try {
              Thread.sleep(currentWait);
            } catch (java.lang.InterruptedException ie) {
              ie.printStackTrace();
            }

            // if there is a mapping, then the datagram would be delivered,
            // and a reply datagram will
            // be heard
            tmpPacket = findDiscoveryPacket(41,
                transId);
            // A reply with this round's transaction id confirms the listed address and port.
            if (tmpPacket != null) {
              receivedResponse = true;
              verifiedBinding = new lorlelin.communication.oasis.util.NetworkInfo(destNodeId, destAddress,
                  destPort, serverAddress, serverPort);
            }
          }

          // check WAN address
          if (receivedResponse == false) {
            // Elapsed is refreshed only after a miss, so the pass can stop before trying every WAN
            // address once the time is up.
            timeSinceFirstTransmission = System.currentTimeMillis()
                - startTime;
            if (DEBUG) {
              System.out.println("---> PerfTunnelDiscoveryImpl.java::verifyBindingInformation() timeSinceFirstTransmission = "
                  + timeSinceFirstTransmission);
            }
          } else {
            if (DEBUG) {
              System.out.println("Verified binding = " + verifiedBinding);
            }
          }
        } // check all WAN address

        // if no host(s) was found for the dest address, increase the wait time
        if (receivedResponse == false) {
          // The backoff grows once per full pass over the WAN addresses, not per address.
          currentWait = currentWait * 2;
          if (currentWait > MAXWAIT) {
            currentWait = MAXWAIT;
          }
        }

      } // try to verify wan addresses until response is heard or it times out
    } catch (Exception e) {
      // Any exception ends verification early; it is printed and the method returns.
      e.printStackTrace();
    }
    return verifiedBinding;
  }

  /**
   * Find the discovery packet
   * 
   * @param messageType int
   * @param transactionId long
   * @return c
   */
  public DiscoveryPacket findDiscoveryPacket(int messageType, long transactionId) {
    DiscoveryPacket discoveryPacket = null;

    // The checkout serves as the lock; the scan then uses the field directly.
    checkOutPacketQueue();

    // find extraneous valid packets, and pull the matching packet out
    for (int i = packetQueue.size() - 1; i >= 0; i--) {
      // Scans from the end, where the oldest packets sit, and removes only the first match; other
      // packets stay queued for their own searches.
      DiscoveryPacket tmpPacket = (DiscoveryPacket) packetQueue.elementAt(i);
      if ((tmpPacket.getMessageType() == messageType)
          && (tmpPacket.getTransactionId() == transactionId)) {
        packetQueue.remove(tmpPacket);
        discoveryPacket = tmpPacket;
        break;
      }
    }

    returnPacketQueue();

    // Null when nothing matches; this call never waits for a packet.
    return discoveryPacket;
  }

  /**
   * Waits for port hog and shifts the start time by the wait
   * 
   * @param list ArrayList holding the start time
   */
  public void waitForPortHog(ArrayList list) {
    // When enabled, sleeps and moves the shared start time later by the same amount, so the sleep
    // is not charged to the budget; a start of 1000 and a wait of 3000 give a start of 4000.
    if (PORTHOGTEST == true) {
      if (DEBUG) {
        System.out.println("Port Hog Injection: waiting ["
            + PORTHOGTESTWAITTIME + "] ms...");
      }
      try {
        Thread.sleep(PORTHOGTESTWAITTIME);
      } catch (java.lang.InterruptedException ie) {
        ie.printStackTrace();
      }
      long startTimeAsLong = ((Long) list.get(0)).longValue();
      list.set(0, new Long(startTimeAsLong + PORTHOGTESTWAITTIME));
    }
  }

  /**
   * Reads one packet from the socket
   * 
   * @param datagramSocket DatagramSocket
   */
  public void readFromSocket(DatagramSocket datagramSocket) {
    DatagramPacket datagramPacket = null;
    byte[] buf = null;

    try {
      // Takes a single datagram into an 850-byte buffer; a longer datagram is cut to fit.
      buf = new byte[850];
      datagramPacket = new DatagramPacket(buf, buf.length);
      datagramSocket.receive(datagramPacket);

      // Uses the same path as tunnel traffic, so probe replies land on the shared queue.
      receiveNetworkDataPacket(datagramPacket);
    } catch (java.net.SocketTimeoutException ste) {
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Receive data from the wide area network
   * 
   * @param datagramPacket DatagramPacket
   */
  public void receiveNetworkDataPacket(DatagramPacket datagramPacket)
  {
    try {
      DiscoveryPacket packet = DiscoveryPacket.decode(datagramPacket.getData());
      // The receive time stamped here is what findBestNICWork measures response times with.
      packet.setReceiveTime(System.currentTimeMillis());

      // if the packet is a keep-alive request, spit out keep-alive response
      if (packet.getMessageType() == 40) {
        // Keep-alive requests are answered at once and never queued.
        try {
          long srcNodeId = packet.getSrcNodeId();

          // The address and port the request actually came from, which may differ from what is on
          // record for that node.
          InetSocketAddress isa = (InetSocketAddress) datagramPacket
              .getSocketAddress();
          String hostAddress = isa.getAddress().getHostAddress();
          int port = isa.getPort();

          if (MDEBUG) {
            System.out.println("Node [" + nodeId
                + "] received keep-alive request from Src Node [" + srcNodeId
                + "]" + " from [" + hostAddress + ":" + port + "]");
          }

          // look for new maps in network address data
          lorlelin.communication.oasis.util.NetworkInfo knownInfo = (lorlelin.communication.oasis.util.NetworkInfo) destNodeIdToNetworkInfo
              .get(new Long(srcNodeId));
          // A known node: only a port change from the recorded host is treated as a new map.
          if (knownInfo != null) {
            String address = knownInfo.getAddress();
            int port1 = knownInfo.getPort();
            // a new map of the known node comes from its own address; another host's claim is not taken
            if (hostAddress.equals(address) && port1 != port) {
              if (DEBUG) {
                System.out.println("Node [" + nodeId
                    + "] detected new map for Node [" + srcNodeId + "]");
              }
              if (DEBUG) {
                System.out.println("Current [" + address + ":" + port1
                    + "]" + ", detected [" + hostAddress + ":" + port + "]");
              }

              // The update keeps the node's discovery server and takes the new port; known port
              // 6000 and a request from port 6004 on the same host give an update with port 6004,
              // which the run loop later moves the tunnel to.
              lorlelin.communication.oasis.util.NetworkInfo newInfo = new lorlelin.communication.oasis.util.NetworkInfo(
                  knownInfo.getNodeID(), hostAddress, port,
                  knownInfo.getServerAddress(),
                  knownInfo.getServerPort());
              nodeIdToNetworkInfoUpdates.put(new Long(srcNodeId),
                  newInfo);
            }
          } else {
            // An unknown node: the address the request came from is paired with the server address
            // and port read from the packet.
            String address = packet.getAddress();
            int port1 = packet.getPort();

            if (DEBUG) {
              System.out.println("Connection from remote node found ["
                  + hostAddress + ":" + port + "]"
                  + ", use DS [" + address + ":" + port1 + "]");
            }

            lorlelin.communication.oasis.util.NetworkInfo newInfo = new lorlelin.communication.oasis.util.NetworkInfo(srcNodeId,
                hostAddress, port, address, port1);
            // Stored as an update so retrieveBindingInfo and verifyBindingInformation can use it.
            nodeIdToNetworkInfoUpdates.put(new Long(srcNodeId),
                newInfo);
          }

          // The reply reuses the request's transaction id, which is what the requester's
          // findDiscoveryPacket matches on, and goes back to the address and port the request came
          // from.
          DiscoveryPacket replyPacket = new DiscoveryPacket();
          replyPacket.setSrcNodeId(nodeId);
          replyPacket.setMessageType(41); // keep-alive response
          replyPacket.setTransactionId(packet.getTransactionId());
          replyPacket.setNodeId(packet.getSrcNodeId());
          replyPacket.setWanInfo(hostAddress, port);

          if (MDEBUG) {
            System.out.println("Node [" + nodeId
                + "] sending keep-alive response to Src Node ["
                + replyPacket.getNodeId() + "]");
          }

          byte[] data = DiscoveryPacket.encode(replyPacket);
          DatagramPacket reqDatagram = new DatagramPacket(data,
              data.length, InetAddress.getByName(hostAddress), port);

          networkDataSender.sendNetworkData(reqDatagram);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // otherwise, place the packet on the queue
      else {
        // Other packets go to the front under checkout, so searches from the back meet older
        // packets first.
        checkOutPacketQueue();
        packetQueue.insertElementAt(packet, 0);
        returnPacketQueue();
      }
    } catch (Exception e) {
      // A packet that fails to decode is printed and dropped.
      e.printStackTrace();
    }
  }

  /**
   * Add a connection monitor
   */
  public void addMonitor(lorlelin.communication.oasis.util.NetworkInfo networkInfo) {
    if (DEBUG) {
      System.out.println("Adding monitor for: " + networkInfo);
    }
    // Keyed by node id, so a node has at most one monitored entry and a later add replaces it.
    destNodeIdToNetworkInfo.put(new Long(networkInfo.getNodeID()),
        networkInfo);
  }

  /**
   * Remove the connection monitor
   */
  public void removeMonitor(lorlelin.communication.oasis.util.NetworkInfo networkInfo) {
    if (DEBUG) {
      System.out.println("Removing monitor for: " + networkInfo);
    }
    // Removes by node id alone, whatever address the given entry holds.
    destNodeIdToNetworkInfo.remove(new Long(networkInfo.getNodeID()));
  }
}
