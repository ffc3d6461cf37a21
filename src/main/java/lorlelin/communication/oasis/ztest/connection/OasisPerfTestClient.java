/*
 * Runs a command-line round-trip test from this node to each destination routed from its
 * connection id, timing identical packets over two clients and reporting averages to HTTP
 * servlets. runPerfTest drives everything in order: it starts the control-socket worker, loads the
 * client file, fetches test parameters from the params servlet, and builds the CS client. It then
 * waits for the destinations to join the group and for informP2PLabClient to supply the second
 * client, and loops over the destinations. Replies are looked up by transaction id in packetQueue,
 * a Vector handed to one holder at a time through checkOutPacketQueue and returnPacketQueue. Lost
 * packets go to the error servlet and totals go to the results servlet through writeResults, while
 * the static helpers talk to a running instance's monitor loop over LISTENPORT on localhost.
 */
package lorlelin.communication.oasis.ztest.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.server.localdiscovery.ProbeWorker;
import lorlelin.communication.server.localdiscovery.WanProber;
import lorlelin.communication.server.localdiscovery.ProberWANListener;
import lorlelin.util.thread.WorkThread;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.PropertyInterface;

/**
 * Command-line performance test that sends the same packets to each destination over a CS lab
 * client and an Oasis lab client, measures round-trip times and posts results to servlets under
 * paramsResultsURLBase. It is also the property source passed to PropertyInterfaceHolder.setPropertyInterface, and it
 * listens on LISTENPORT for control commands.
 */
public class OasisPerfTestClient implements ProberWANListener, PropertyInterface {

    /**
     * Every path, id, count and timeout constant below is read once, when the class loads, from
     * the "oasisPerf" resource through ResourceUtilities.
     */
    private static final String PARAM_SERVLET_PATH = lorlelin.communication.util.ResourceUtilities.getResourceString("oasisPerf", "PARAM_SERVLET_PATH");

    private static final String RESULTS_SERVLET_PATH = lorlelin.communication.util.ResourceUtilities.getResourceString("oasisPerf", "RESULTS_SERVLET_PATH");

    private static final String ERROR_SERVLET_PATH = lorlelin.communication.util.ResourceUtilities.getResourceString("oasisPerf", "ERROR_SERVLET_PATH");

    public static final int COMP_ID = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "COMP_ID");

    /**
     * Together with COMP_ID, tags the test payload that runPerfTest adds to each DataPacket.
     */
    public static final int COMMAND_ID_TEST = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "COMMAND_ID_TEST");

    /**
     * Number of leading rounds per destination whose replies are timed and printed but left out of
     * the totals; the send loop runs totalPackets plus this many rounds.
     */
    public static final int BUILDUP_PACKETS = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "BUILDUP_PACKETS");

    /**
     * Used only in the intermediate-report test, where the round at index BUILDUP_PACKETS +
     * CHECKALIVEPACKET - 1 also triggers a report.
     */
    public static final int CHECKALIVEPACKET = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "CHECKALIVEPACKET");

    /**
     * In milliseconds, since it is compared with a difference of currentTimeMillis values; a
     * packet with no reply within this time is reported as lost.
     */
    public static final long RESPONSE_TIMEOUT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "RESPONSE_TIMEOUT");

    /**
     * Local TCP port of the control socket: monitor binds it, and killPerfClient and
     * isPerfClientRunning connect to it.
     */
    private static final int LISTENPORT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "LISTENPORT");

    /**
     * An intermediate report is posted each time the number of counted rounds reaches a multiple
     * of this value.
     */
    private static final int INTERMEDIATE_INTERVAL = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasisPerf", "INTERMEDIATE_INTERVAL");

    /**
     * Control commands are compared with equals against whole lines, so case and surrounding
     * spaces must match exactly.
     */
    private static final String KILLCOMMAND = "KILL";

    private static final String STATUSCOMMAND = "STATUS";

    private static final String QUITCOMMAND = "QUIT";

    /**
     * Keeps the loaded client file so runPerfTest can read testId after loadClientProps returns.
     */
    private Properties clientProps;

    // Client props
    private String securityServerUrl;

    private String csAddress;

    private int csPort;

    /**
     * Set on each test packet as its source node and returned by getNodeID; it is not among the
     * arguments buildLabClient passes.
     */
    private int nodeId;

    /**
     * Used as the DataPacket source and as the route source that selects which destinations this
     * node tests.
     */
    private int connectionId;

    private int groupID;

    private int canId;

    private int authCode;

    private int keyID;

    /**
     * Base URL that is prefixed to the params, results and error servlet paths.
     */
    private String paramsResultsURLBase;

    /**
     * Built from the client file in runPerfTest; it becomes the primary connection and is side 0
     * of every round.
     */
    private p csLabClient;

    /**
     * Stays null until informP2PLabClient sets it; runPerfTest waits for that and then uses it as
     * side 1 of every round.
     */
    private p oasisLabClient;

    /**
     * Returned discovery packets, searched by transaction id; access goes through the
     * checkOutPacketQueue and returnPacketQueue pair.
     */
    private Vector packetQueue = new Vector();

    /**
     * True while no caller holds packetQueue; only the check-out and return pair flips it, under
     * this object's monitor.
     */
    private boolean packetQueueAvailable = true;

    /**
     * Worker built over this object under the name "monitor"; runPerfTest starts it.
     */
    private WorkThread monitorThread;


    /**
     * Only prepares the monitor worker; nothing is loaded or connected until runPerfTest is
     * called.
     */
    public OasisPerfTestClient() {
        init();
    }

    /**
     * Sends KILL to an instance listening on LISTENPORT on this host, whose monitor loop then
     * stops and exits its process. The two banner lines that monitor writes on connect are never
     * read, and the socket is closed right after the flush. With no listener the connect throws,
     * and the IOException is printed.
     */
    public static void killPerfClient() {
        try {
            Socket clientSocket = new Socket("localhost", LISTENPORT);
            PrintWriter pw = new PrintWriter(clientSocket.getOutputStream());
            pw.println(KILLCOMMAND);
            pw.flush();
            clientSocket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether another instance answers on LISTENPORT. After skipping the banner, it sends
     * STATUS and looks for "OasisPerfTestClient up" in the next line, which monitor writes for
     * that command. A refused connection or any other IOException leaves the result false.
     */
    public static boolean isPerfClientRunning() {
        boolean perfClientRunning = false;
        try {
            Socket clientSocket = new Socket("localhost", LISTENPORT);
            BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket
                .getInputStream()));
            String returnLine = reader.readLine(); // throw away first 2 lines as they come
                                                    // from just connecting
            returnLine = reader.readLine();
            PrintWriter pw = new PrintWriter(clientSocket.getOutputStream());
            pw.println(STATUSCOMMAND);
            pw.flush();
            returnLine = reader.readLine();
            perfClientRunning = returnLine.indexOf("OasisPerfTestClient up") > -1;
            clientSocket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("No existing connection server detected");
        }
        return perfClientRunning;
    }

    /**
     * Creates the worker without starting it; starting is left to runPerfTest.
     */
    public void init() {
        monitorThread = new WorkThread(this, "monitor");
        monitorThread.setName("CSLauncher");
    }

    /**
     * Blocks until packetQueue is free, marks it taken and returns it; the caller owns the Vector
     * until it calls returnPacketQueue. Interrupts are swallowed and the wait resumes. notifyAll
     * wakes any thread blocked in returnPacketQueue.
     */
    public synchronized Vector checkOutPacketQueue() {
        while (packetQueueAvailable == false) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        packetQueueAvailable = false;
        notifyAll();
        return packetQueue;
    }

    /**
     * Releases the queue taken by checkOutPacketQueue. If the queue is not checked out, this call
     * waits until some thread takes it and then flips it back, so every check-out must be followed
     * by exactly one return.
     */
    public synchronized void returnPacketQueue() {
        while (packetQueueAvailable == true) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        packetQueueAvailable = true;
        notifyAll();
    }

    /**
     * Empties the queue inside the same check-out and return pair that findDiscoveryPacket uses.
     */
    public void clearPacketQueue() {
        Vector checkedOutPacketQueue = checkOutPacketQueue();
        checkedOutPacketQueue.clear();
        returnPacketQueue();
    }

    /**
     * Looks up a reply by transaction id while holding the queue. It scans from the newest element
     * toward index 0, removes the first match so each reply is consumed once, and returns it. With
     * no match it returns null and leaves the queue unchanged. For example, with ids 11, 42, 57
     * and a request for 42, the scan passes 57, then removes and returns the packet with id 42.
     * Every element is cast to DiscoveryPacket, so the queue must hold only that type.
     */
    public lorlelin.communication.oasis.util.DiscoveryPacket findDiscoveryPacket(long transactionId) {
        lorlelin.communication.oasis.util.DiscoveryPacket discoveryPacket = null;
        checkOutPacketQueue();
        for (int i = packetQueue.size() - 1; i >= 0; i--) {
            lorlelin.communication.oasis.util.DiscoveryPacket tmpPacket = (lorlelin.communication.oasis.util.DiscoveryPacket) packetQueue.elementAt(i);
            if (tmpPacket.getTransactionId() == transactionId) {
                packetQueue.remove(tmpPacket);
                discoveryPacket = tmpPacket;
                break;
            }
        }
        returnPacketQueue();
        return discoveryPacket;
    }

    /**
     * Reads the client file and sets the connection fields from it. A missing ssUrl, csName or
     * paramsResultsURLBase leaves that field null. A missing or non-numeric csPort, nodeId,
     * connectionID, canID, authCode or keyID makes Integer.parseInt throw NumberFormatException,
     * which runPerfTest's catch prints before returning. A missing or unreadable file raises an
     * IOException to the caller.
     */
    public void loadClientProps(File clientPropFile) throws IOException {

        clientProps = new Properties();
        clientProps.load(new FileInputStream(clientPropFile));

        System.out.println("loading prop file [" + clientPropFile.getName() + "]");

        // load all the properties
        securityServerUrl = clientProps.getProperty("ssUrl");
        csAddress = clientProps.getProperty("csName");
        csPort = Integer.parseInt(clientProps.getProperty("csPort"));
        nodeId = Integer.parseInt(clientProps.getProperty("nodeId"));
        connectionId = Integer.parseInt(clientProps.getProperty("connectionID"));
        // Fixed rather than read from the file; buildLabClient passes this -1, and the group wait
        // loop in runPerfTest also asks for group -1.
        groupID = -1;

        canId = Integer.parseInt(clientProps.getProperty("canID"));
        authCode = Integer.parseInt(clientProps.getProperty("authCode"));
        keyID = Integer.parseInt(clientProps.getProperty("keyID"));

        paramsResultsURLBase = clientProps.getProperty("paramsResultsURLBase");

        System.out.println("---> securityServerUrl = " + securityServerUrl);
        System.out.println("---> csAddress = " + csAddress);
        System.out.println("---> csPort = " + csPort);
        System.out.println("---> nodeId = " + nodeId);
        System.out.println("---> connectionId = " + connectionId);
        System.out.println("---> canID = " + canId);
        System.out.println("---> authCode = " + authCode);
        System.out.println("---> keyID = " + keyID);
        System.out.println("---> paramsResultsURLBase = " + paramsResultsURLBase);
    }

    /**
     * Builds a client from the fields that loadClientProps sets, so it must run after that call.
     */
    public p buildLabClient() {
        p labClient = null;
        labClient = new p(securityServerUrl, csAddress, csPort, connectionId, groupID,
            canId, authCode, keyID);
        return labClient;
    }

    /**
     * Runs the whole test for one client file. It returns once every destination has its final
     * report, or as soon as any exception is caught and printed. Properties are loaded before any
     * client is built, and this object is set as WanProber.proberWANListener before
     * OasisChannel.initialize runs.
     */
    public void runPerfTest(File clientPropFile) {

        try {

            // Started before anything can block, so KILL and STATUS are served during every wait
            // below.
            monitorThread.start();

            loadClientProps(clientPropFile);

            // get test id
            String testId = clientProps.getProperty("testId");

            // retrieve the necessary params for the test
            URL paramUrl = new URL(paramsResultsURLBase + PARAM_SERVLET_PATH + "?testId=" + testId);
            // The params servlet answers in Properties format. packetSize, totalPackets and
            // packetInterval must be present and numeric, and routesToTest must be present, or the
            // parsing below throws and the run ends in the catch.
            HttpURLConnection paramUrlConn = (HttpURLConnection) paramUrl.openConnection();
            Properties testParamProps = new Properties();
            testParamProps.load(paramUrlConn.getInputStream());

            String connectionIds = testParamProps.getProperty("connectionIds");

            int packetSize = Integer.parseInt(testParamProps.getProperty("packetSize"));
            int totalPackets = Integer.parseInt(testParamProps.getProperty("totalPackets"));
            long packetInterval = Long.parseLong(testParamProps.getProperty("packetInterval"));
            String routesToTest = testParamProps.getProperty("routesToTest");

            System.out.println("---> connectionIds = " + connectionIds);
            System.out.println("---> packetSize = " + packetSize);
            System.out.println("---> totalPackets = " + totalPackets);
            System.out.println("---> packetInterval = " + packetInterval);
            System.out.println("---> routesToTest = " + routesToTest);

            // init the apps
            lorlelin.webTop.client.apps.DefaultApp.init();

            // init the CS lab client
            csLabClient = buildLabClient();
            // Attaches a listener to the CS client, passing it this object together with the node
            // and connection ids.
            new PerfTestPacketListener(this, csLabClient, nodeId, connectionId);

            WanProber.proberWANListener = this;

            // init the oasis infra
            lorlelin.communication.oasis.client.a.OasisChannel.initialize(nodeId);
            // From here, property lookups made through PropertyInterfaceHolder reach the fixed
            // getters and no-op setters at the end of this class.
            PropertyInterfaceHolder.setPropertyInterface(this);

            // set the primary client to be the cs lab client
            lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(csLabClient);

            // setting enableProberLAN to false keeps us from pinging everybody over the
            // loopback device
            ProbeWorker.enableProberLAN = false;

            // Local discovery starts watching the CS client before the probes below are sent.
            lorlelin.communication.server.localdiscovery.LocalDiscoveryManager.get().addLabClientToListenTo(
                csLabClient);

            // routes are "source,dest" pairs separated by ':'; probe every dest routed from this connection
            List destConnIds = new ArrayList();
            // For example, with connectionId 5 and routesToTest "5,7:5,9:6,7", destConnIds becomes
            // [7, 9], both are probed, and the 6,7 route is skipped. Only the whole pair is
            // trimmed, so a space beside the comma makes Integer.valueOf throw and ends the run. A
            // pair with no comma ends it the same way, with ArrayIndexOutOfBoundsException. A
            // destination listed twice is tested twice.
            String[] routePairs = routesToTest.split(":");
            for (int routeIndex = 0; routeIndex < routePairs.length; routeIndex++) {
                String tmpPair = routePairs[routeIndex].trim();
                String[] tokens = tmpPair.split(",");
                Integer tmpSource = Integer.valueOf(tokens[0]);
                Integer tmpDest = Integer.valueOf(tokens[1]);
                if (tmpSource.intValue() == connectionId) {
                    destConnIds.add(tmpDest);
                    lorlelin.communication.server.localdiscovery.LocalDiscoveryManager.get().probe(canId, tmpDest);
                }
            }

            // now wait for all the destConnIds to be on the same group as this node's original
            // connectionId
            boolean allDestFound = false;
            // Polls the group -1 registry every 2 seconds until every destination id is among the
            // returned users; a null array counts as no users. The loop has no upper bound, so
            // while a destination is missing only KILL on the control port ends the process.
            while (allDestFound == false) {
                List connectedConnIdsList = new ArrayList();
                int[] connectedConnIds = csLabClient.groupUsersRegistry.getGroupUsers(-1);
                if (connectedConnIds != null) {
                    for (int connIndex = 0; connIndex < connectedConnIds.length; connIndex++)
                        connectedConnIdsList.add(new Integer(connectedConnIds[connIndex]));
                }
                if (connectedConnIdsList.containsAll(destConnIds)) {
                    allDestFound = true;
                } else {
                    System.out
                            .println("---> waiting for dest nodes to connect, connectedConnIdsList ["
                                    + getListStr(connectedConnIdsList)
                                    + "], destConnIds ["
                                    + getListStr(destConnIds) + "]");
                    Thread.sleep(2000);
                }
            }

            System.out.println("---> ALL DEST NODES FOUND");

            // wait for the Oasis Lab client
            while (oasisLabClient == null) {
                // Polled every 2 seconds with no limit; only informP2PLabClient setting the field
                // ends this wait.
                Thread.sleep(2000);
                System.out.println("---> waiting for Oasis lab client");
            }

            // Attaches the same kind of listener to the Oasis client, with the same node and
            // connection ids.
            new PerfTestPacketListener(this, oasisLabClient, nodeId, connectionId);

            int totalCSPackets = 0;
            long totalCSTime = 0L;
            int totalOasisPackets = 0;
            long totalOasisTime = 0L;

            // now initiate (at the destination) a link quality discovery
            for (int destIndex = 0; destIndex < destConnIds.size(); destIndex++) {

                // Totals restart for each destination, so each destination gets its own
                // intermediate and final reports.
                int destId = ((Integer) destConnIds.get(destIndex)).intValue();
                totalCSPackets = 0;
                totalCSTime = 0L;
                totalOasisPackets = 0;
                totalOasisTime = 0L;

                // Runs BUILDUP_PACKETS + totalPackets rounds. In each round, side 0 sends over the
                // CS client and side 1 over the Oasis client, so both sides see the same
                // destination, size and pacing, with a packetInterval sleep after each side.
                for (int packet = 0; packet < totalPackets + BUILDUP_PACKETS; packet++) {

                    for (int side = 0; side < 2; side++) {

                        // determine which side we are on, cs or oasis
                        p currentClient;
                        String clientDesc;
                        if (side == 0) {
                            currentClient = csLabClient;
                            clientDesc = "(CS)";
                        } else {
                            currentClient = oasisLabClient;
                            clientDesc = "(Oasis)";
                        }

                        // create data packet
                        DataPacket dataPacket = new DataPacket(connectionId);
                        dataPacket.addDestinationID(destId);

                        // create packet for test
                        lorlelin.communication.oasis.util.DiscoveryPacket messagePacket = new lorlelin.communication.oasis.util.DiscoveryPacket();
                        // A fresh id for each send lets findDiscoveryPacket match this reply and
                        // no other.
                        long transactionId = lorlelin.communication.oasis.util.DiscoveryPacket.buildTransactionId();
                        messagePacket.setSrcNodeId(nodeId);
                        messagePacket.setMessageType(50);
                        messagePacket.setTransactionId(transactionId);

                        // set the packet size (aside from the transport packet byte overhead)
                        byte[] data = PerfTestPacketListener.fillAndEncode(messagePacket, packetSize);
                        CommunicationClient.addByteArray(dataPacket, COMP_ID,
                            COMMAND_ID_TEST, data);

                        // send the packet
                        System.out.println(clientDesc + " SENDING TO: packet [" + (packet + 1)
                                + "], destId [" + destId + "], transactionId [" + transactionId
                                + "]");
                        // store the time that we initiated the discovery
                        long startTime = System.currentTimeMillis();
                        // startTime is taken before the send, so the round-trip time includes
                        // sendDataPacket itself; the end point is the reply's own receive time.
                        currentClient.sendDataPacket(dataPacket);
                        // The timeout clock starts only after the send returns, so a slow send
                        // does not use up RESPONSE_TIMEOUT.
                        long responseStartTime = System.currentTimeMillis();
                        lorlelin.communication.oasis.util.DiscoveryPacket returnPacket = null;

                        while (returnPacket == null
                                && ((System.currentTimeMillis() - responseStartTime) < RESPONSE_TIMEOUT)) {
                            // The queue is checked every 200 ms, starting 200 ms after the send. A
                            // reply may be noticed up to 200 ms late, but the round-trip figure
                            // does not change because it uses getReceiveTime.
                            Thread.sleep(200);

                            // look to see if the discovery packet has already returned
                            returnPacket = findDiscoveryPacket(transactionId);

                            if (returnPacket != null) {
                                // determine how long it took to return and show the data
                                // like link speed, response times, etc.
                                long receiveTime = returnPacket.getReceiveTime();
                                // For example, a send started at 1000 ms and a reply stamped at
                                // 1085 ms gives a round trip of 85 ms.
                                long roundTripTime = receiveTime - startTime;
                                System.out.println(clientDesc + " RECEIVED FROM: packet ["
                                        + (packet + 1) + "], destId [" + destId
                                        + "], transactionId [" + transactionId + "], roundTripTime ["
                                        + roundTripTime + "]");

                                // the first packets only give the connection time to build up
                                // and are not counted
                                if (packet >= BUILDUP_PACKETS) {
                                    // keep track of the total number of packets that came back
                                    if (side == 0) {
                                        totalCSPackets++;
                                        totalCSTime += roundTripTime;
                                    } else {
                                        totalOasisPackets++;
                                        totalOasisTime += roundTripTime;
                                    }
                                }
                            } else {
                                // show some indication that we are still waiting
                                System.out.println("---> waiting for transactionId ["
                                        + transactionId + "]");
                            }
                        }
                        // Reached when no reply was found within RESPONSE_TIMEOUT. The packet is
                        // reported, not resent, and the round moves on. A reply that shows up
                        // later stays in packetQueue, since only this transaction id would match
                        // it.
                        if (returnPacket == null) {
                            // write error to the servlet
                            ConnectionTestInfo errorBean = new ConnectionTestInfo();
                            errorBean.setTestId(testId);
                            errorBean.setSrcConnId(connectionId);
                            errorBean.setDestConnId(destId);
                            errorBean.setTotalPackets(totalPackets);
                            errorBean.setPacketSize(packetSize);
                            errorBean.setErrorMessage(clientDesc + " LOST packet ["
                                    + (packet + 1) + "]; destId [" + destId + "]; transactionId [" +
                                    transactionId + "]"
                            );

                            // result with servlet
                            URL errorUrl = new URL(paramsResultsURLBase + ERROR_SERVLET_PATH);
                            // The error bean's XML is written as the request body, and any
                            // response text is copied to standard output.
                            HttpURLConnection resultsUrlConn = (HttpURLConnection) errorUrl
                                .openConnection();

                            resultsUrlConn.setDoOutput(true);
                            resultsUrlConn.setDoInput(true);
                            resultsUrlConn.setRequestMethod("GET");

                            // Write out all the xml to the servlet
                            OutputStream resultOutStream = resultsUrlConn.getOutputStream();
                            OutputStreamWriter resultOutWriter = new OutputStreamWriter(
                                resultOutStream);
                            resultOutWriter.write(errorBean.toXML());
                            resultOutWriter.flush();
                            resultOutStream.close();

                            // Read the response off the url connection.
                            InputStream in = resultsUrlConn.getInputStream();
                            int ch;
                            while ((ch = in.read()) != -1) {
                                System.out.write(ch);
                            }
                            System.out.println();

                            // clean up
                            in.close();
                            resultOutStream.close();
                            resultsUrlConn.disconnect();
                        }

                        // sleep before resending packet, gives room for server processing and
                        // bandwidth issues
                        Thread.sleep(packetInterval);
                    }

                    // determine if we should send out an intermediate result
                    if (packet > BUILDUP_PACKETS) {
                        // A report needs packet above BUILDUP_PACKETS. It fires when the
                        // counted-round number is a multiple of INTERMEDIATE_INTERVAL, or on the
                        // check-alive round. With BUILDUP_PACKETS 5 and INTERMEDIATE_INTERVAL 10,
                        // packet 14 gives 14 - 5 + 1 = 10 and reports 10 rounds. Packet 5, the
                        // first counted round, never reports because the test is strict.
                        if (((packet - BUILDUP_PACKETS + 1) % INTERMEDIATE_INTERVAL == 0)
                                || packet == BUILDUP_PACKETS + CHECKALIVEPACKET - 1) {
                            // Rounds counted so far is passed as totalPackets, so the reported
                            // failures are those rounds minus the replies counted.
                            int totalPacketThusFar = packet - BUILDUP_PACKETS + 1;
                            System.out.println("Writing INTERMEDIATE results...");
                            writeResults(true, testId, destId, packetSize,
                                totalPacketThusFar,
                                totalCSTime, totalCSPackets, totalOasisTime, totalOasisPackets);
                        }
                    }

                }
                System.out.println("Writing FINAL results...");
                // The final report uses the full totalPackets, so each counted round without a
                // counted reply shows up as a failure.
                writeResults(false, testId, destId, packetSize, totalPackets,
                    totalCSTime,
                    totalCSPackets, totalOasisTime, totalOasisPackets);

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the intermediate or final results to the result servlet
     */
    public void writeResults(boolean intermediate, String testId, int destId, int packetSize, int totalPackets,
                             long totalCSTime, int totalCSPackets, long totalOasisTime, int totalOasisPackets) {

        System.out
            .println("---> OasisPerfTestClient.java::writeResults() intermediate = [" + intermediate
            + "], testId = [" + testId + "], destId = [" + destId
            + "], packetSize = [" + packetSize + "], totalPackets = [" + totalPackets
            + "], totalCSTime = [" + totalCSTime
            + "], totalCSPackets = [" + totalCSPackets + "], totalOasisTime = ["
            + totalOasisTime + "], totalOasisPackets = [" + totalOasisPackets + "]");

        try {
            // Each counted reply adds twice the packet size. For example, 100 replies of 1024
            // bytes give 204800 bytes; with 2000 ms of total time, the average RTT is 20.0 ms and
            // the throughput is 204800 * 1000 / (2000 * 1024) = 100.0 kB/s. With no counted
            // replies, the count and the time are both zero, so the float divisions give NaN.
            int totalCSBytes = totalCSPackets * packetSize * 2;
            float csAvgRTT = (totalCSTime * 1.0f) / totalCSPackets;
            // convert from bytes/ms to kB/s
            float csAvgThroughput = (totalCSBytes * 1000.0f) / (totalCSTime * 1024);

            int totalOasisBytes = totalOasisPackets * packetSize * 2;
            float oasisAvgRTT = (totalOasisTime * 1.0f) / totalOasisPackets;
            // convert from bytes/ms to kB/s
            float oasisAvgThroughput = (totalOasisBytes * 1000.0f) / (totalOasisTime * 1024);

            // POST All results to the servlet
            ConnectionTestResult resultsBean = new ConnectionTestResult();
            resultsBean.setIntermediateResults(intermediate);
            resultsBean.setTestId(testId);
            resultsBean.setSrcConnId(connectionId);
            resultsBean.setDestConnId(destId);
            resultsBean.setTotalPackets(totalPackets);
            resultsBean.setPacketSize(packetSize);
            resultsBean.setCsAvgRTT(csAvgRTT);
            resultsBean.setCsAvgThroughput(csAvgThroughput);
            resultsBean.setOasisAvgRTT(oasisAvgRTT);
            resultsBean.setOasisAvgThroughput(oasisAvgThroughput);
            // Failures are derived rather than counted: with totalPackets 100 and 97 CS replies, 3
            // CS failures are reported.
            resultsBean.setCsFailurePackets(totalPackets - totalCSPackets);
            resultsBean.setCsSuccessPackets(totalCSPackets);
            resultsBean.setOasisFailurePackets(totalPackets - totalOasisPackets);
            resultsBean.setOasisSuccessPackets(totalOasisPackets);

            // Transfer data to the servlet
            URL url = new URL(paramsResultsURLBase + RESULTS_SERVLET_PATH);
            System.out.println("resultsBean = " + resultsBean);
            System.out.println("---> transfer results to [" + url.toExternalForm() + "]");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // The bean's XML goes in the request body, and the response is echoed to standard
            // output before the summary.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");

            // Write out all the xml to the servlet
            OutputStream outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(resultsBean.toXML());
            writer.flush();
            outputStream.close();

            // Read the response off the url connection.
            InputStream in = connection.getInputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                System.out.write(ch);
            }
            System.out.println();

            // clean up
            in.close();
            outputStream.close();
            connection.disconnect();

            // The console summary prints only after the upload succeeds; an upload exception skips
            // it, because the catches below only print the stack trace.
            System.out.println("--------------- General ---------------");
            System.out.println("Total Packets:        [" + totalPackets + "]");
            System.out.println("Packet Size:          [" + packetSize + " bytes]");
            System.out.println("--------------- CS Conn ---------------");
            System.out.println("Total bytes xfer:     [" + totalCSBytes + " bytes]");
            System.out.println("Total RTT:            [" + totalCSTime + " ms]");
            System.out.println("Average RTT:          [" + csAvgRTT + " ms]");
            System.out.println("Average throughput:   [" + csAvgThroughput + " kB/s]");
            System.out.println("-------------- Oasis Conn --------------");
            System.out.println("Total bytes xfer:     [" + totalOasisBytes + " bytes]");
            System.out.println("Total RTT:            [" + totalOasisTime + " ms]");
            System.out.println("Average RTT:          [" + oasisAvgRTT + " ms]");
            System.out.println("Average throughput:   [" + oasisAvgThroughput + " kB/s]");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the field that runPerfTest's second wait loop polls; this object is registered as
     * WanProber.proberWANListener before that wait.
     */
    public void informP2PLabClient(p labClient) {
        this.oasisLabClient = labClient;
    }

    /**
     * These PropertyInterface answers are fixed: the device and subscriber ids are -1, getNodeID
     * ignores its default and returns the node id from the client file, and getAlliance returns
     * whatever default the caller passes.
     */
    public long getGlobalDeviceID() {
        return -1;
    }

    public long getGlobalSubscriberID() {
        return -1;
    }

    public long getNodeID(int defaultValue) {
        return nodeId;
    }

    public String getAlliance(String defaultValue) {
        return defaultValue;
    }

    public int getApplicationType() {
        return 1;
    }

    /**
     * Null until loadClientProps has run.
     */
    public String getSecurityServerURL() {
        return securityServerUrl;
    }

    /**
     * Setters discard their values and commit reports success without storing anything, so values
     * written through PropertyInterfaceHolder are not kept.
     */
    public void setIntValue(String key, int value) {
    }

    public void setStringValue(String key, String value) {
    }

    public void setBooleanValue(String key, boolean value) {
    }

    public boolean commit() {
        return true;
    }

    /**
     * Returns the caller's default for every key, since nothing is stored.
     */
    public int getIntValue(String key, int defaultValue) {
        return defaultValue;
    }

    
    public String getStringValue(String key, String defaultValue) {
        return defaultValue;
    }

    
    /**
     * Accepts every pending version without recording it, and never reports a pending exit.
     */
    public boolean setPendingVersion(int versionID, String versionName) {
        return true;
    }

    
    public boolean isExitPending() {
        return false;
    }

    /**
     * Set lazily: the first call to getFirstConnectionTime stamps the current time, and later
     * calls return that same value.
     */
    long firstConnectionTime = -1;
    public long getFirstConnectionTime() {
        if (firstConnectionTime == -1)
            firstConnectionTime = (System.currentTimeMillis());
        return firstConnectionTime;
    }
    
    
    
    /**
     * Serves the LISTENPORT control socket. Each connection gets a two-line banner, then lines are
     * read until the client closes or sends QUIT or KILL. STATUS answers "OasisPerfTestClient up",
     * QUIT closes only that connection and waits for the next one, and other lines are ignored.
     * KILL ends both loops and the method calls System.exit(0). Any exception, such as failing to
     * bind the port, also leads to System.exit(0), so a second instance stops itself here.
     */
    public void monitor() {
        try {
            boolean stop = false;
            ServerSocket serverSocket = new ServerSocket(LISTENPORT);
            while (!stop) {
                Socket clientSocket = serverSocket.accept();
                PrintWriter writer = new PrintWriter(clientSocket.getOutputStream());
                writer.println("OasisPerfTestClient v1.0");
                writer.println("Waiting for command...");
                writer.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket
                    .getInputStream()));
                String line;
                while (!stop && ((line = reader.readLine()) != null)) {
                    if (line.equals(KILLCOMMAND)) {
                        System.out.println("OasisPerfTestClient received kill command");
                        stop = true;
                    }
                    else if (line.equals(STATUSCOMMAND)) {
                        System.out.println("OasisPerfTestClient detected status request");
                        writer.println("OasisPerfTestClient up");
                        writer.flush();
                    }

                    else if (line.equals(QUITCOMMAND)) {
                        System.out.println("OasisPerfTestClient detected quit command");
                        break;
                    }
                }
                // Closing the socket also closes its streams, which the reader and writer wrap.
                if (!clientSocket.isClosed()) {
                    clientSocket.close();
                }
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        System.exit(0);
    }

    /**
     * Joins the elements' toString values with ", ": a list of 7 and 9 gives "7, 9", and an empty
     * list gives an empty string.
     */
    public String getListStr(List list) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                buffer.append(", ");
            buffer.append(list.get(i).toString());
        }
        return buffer.toString();
    }

    /**
     * Takes the path of the client properties file as the first argument; with no argument,
     * nothing runs. runPerfTest catches and prints its own exceptions, so this catch sees only
     * failures raised while constructing the client.
     */
    public static void main(String[] args) {
        if ((args != null) && (args.length > 0)) {
            try {
                File clientPropFile = new File(args[0]);
                OasisPerfTestClient perfTestClient = new OasisPerfTestClient();
                perfTestClient.runPerfTest(clientPropFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
