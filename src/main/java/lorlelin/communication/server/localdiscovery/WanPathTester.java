/*
 * Measures a round trip of test traffic between this node and one peer, destConnID, over
 * labClient. The client side calls doTest, which repeatedly sends a TEST_REQUEST carrying its
 * packet count until the peer's TEST_RESPONSE arrives. Both sides then stream their test data,
 * each data packet preceded by an OVERHEAD packet carrying the stream length. The server side
 * acknowledges every data packet with a DATA_RESPONSE. Incoming instructions run through
 * executeInstruction, which updates the shared counters and totals and signals the signaler when
 * both counts reach their totals; doTest wakes on that signal and returns the time between start
 * and end.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.util.CurrentTime;
import lorlelin.util.Signaler;

public class WanPathTester implements InstructionListener {

    /**
     * Every packet this class builds carries this component ID, and both verifyInstruction and
     * executeInstruction filter incoming instructions on it.
     */
    private static final int DATA_PACKET_COMPONENT_ID = 829158302;
    private static final int DATA_PACKET_COMMAND_ID_TEST_REQUEST = 1;
    private static final int DATA_PACKET_COMMAND_ID_TEST_RESPONSE = 2;
    /**
     * Carries the stream length (num) and is sent just before each data packet, so a receiver can
     * learn the expected total from whichever one arrives first.
     */
    private static final int DATA_PACKET_COMMAND_ID_TEST_DATA_OVERHEAD = 3;
    private static final int DATA_PACKET_COMMAND_ID_TEST_DATA = 4;
    private static final int DATA_PACKET_COMMAND_ID_TEST_DATA_RESPONSE = 5;
    /**
     * Sent from both catch blocks to tell the peer that the test failed; the switch in
     * executeInstruction has no case for it.
     */
    private static final int DATA_PACKET_COMMAND_ID_TEST_FAIL = 100;

    private p labClient = null;
    /**
     * Addresses every outgoing packet, and incoming instructions whose user ID differs are
     * consumed without effect.
     */
    private int destConnID = -1;
    private boolean isServerSide = true;
    private byte[] data = null;
    private Signaler signaler = null;

    private boolean keepRunning = false;

    /**
     * Guards the start of the outgoing stream so that repeated requests or responses send it at
     * most once per run.
     */
    private boolean executeTest = false;
    /**
     * Starts true; resetExecuteTest clears it, and only then does doTest's completion loop
     * actually wait.
     */
    private boolean isTestDone = true;
    /**
     * Counts DATA_RESPONSE acknowledgements from the peer; testDataReceivedCounter counts accepted
     * data packets.
     */
    private int testDataReceivedCounterViaResponse = 0;
    private int testDataReceivedCounter = 0;
    private long testStarTime = 0L;
    private long testEndTime = 0L;

    /**
     * Both totals stay at -1 until the first request or OVERHEAD packet supplies a value; later
     * values never replace it.
     */
    private int totalTestNum = -1;
    private int totalTestNumViaResponse = -1;
    private int numOfTestData = -1;
    private int dataSize = -1;

    public WanPathTester(
            p labClient,
            int destConnID,
            int numOfTestData,
            int dataSize,
            boolean isServerSide) {
        this.labClient = labClient;
        // Registers with the client so that instructions are routed here; terminate removes the
        // registration.
        this.labClient.addInstructionListener(this);
        this.destConnID = destConnID;
        this.numOfTestData = numOfTestData;
        this.dataSize = dataSize;
        this.isServerSide = isServerSide;

        // The payload is built once and reused for every data packet, and receivers accept a data
        // packet only when its length equals dataSize.
        data = CommandCodec.getTestData(dataSize);

        keepRunning = true;
        executeTest = false;
        signaler = new Signaler();
    }

    /**
     * Clearing keepRunning and then signalling wakes a waiting doTest loop, which throws "process
     * stoped" and returns -1.
     */
    public void terminate() {
        this.labClient.removeInstructionListener(this);
        setKeepRunning(false);
        signaler.signal();
    }

    private synchronized void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }

    private synchronized boolean isKeepRunning() {
        return keepRunning;
    }

    private synchronized boolean isExecuteTest() {
        return executeTest;
    }

    private synchronized void setTestStarTime(long testStarTime) {
        this.testStarTime = testStarTime;
    }

    private synchronized void setTestEndTime(long testEndTime) {
        this.testEndTime = testEndTime;
    }

    /**
     * Either time still at the -1 sentinel yields -1; for example, a start of 1000 and an end of
     * 1450 give 450.
     */
    private synchronized long getTestTimeElapsed() {
        if (testStarTime == -1) {
            return -1L;
        } else if (testEndTime == -1) {
            return -1L;
        } else {
            return testEndTime - testStarTime;
        }
    }

    /**
     * Puts the counters, totals and times back to their unset values and clears isTestDone, so it
     * belongs before each run.
     */
    public synchronized void resetExecuteTest() {
        this.executeTest = false;
        this.testDataReceivedCounterViaResponse = 0;
        this.testDataReceivedCounter = 0;
        this.isTestDone = false;
        setTestStarTime(-1L);
        setTestEndTime(-1L);
        totalTestNum = -1;
        totalTestNumViaResponse = -1;
    }

    private synchronized void setTestDone(boolean testDone) {
        this.isTestDone = testDone;
    }

    private synchronized boolean isTestDone() {
        return this.isTestDone;
    }

    private synchronized void setExecuteTest(boolean executeTest) {
        this.executeTest = executeTest;
    }

    @Override
    public void communicationEvent(int event, int sourceID, int param1, int param2) {
    }

    @Override
    public boolean verifyInstruction(Instruction instruction) {
        // Claims only instructions with this component ID, whatever their user ID.
        if (instruction.getComponentID() == DATA_PACKET_COMPONENT_ID) {
            return true;
        }
        return false;
    }

    /**
     * Sends 2·num packets in alternating order; for example, num=3 sends OVERHEAD(3), DATA,
     * OVERHEAD(3), DATA, OVERHEAD(3), DATA, with one shared data packet.
     */
    private void sendTestData(int num) throws Exception {
        //build the test data packet
        byte[] data = this.data;
        DataPacket dataPacket = this.createDataTestDataPacket(data);

        for (int i = 0; i < num; i++) {
            this.labClient.sendDataPacket(this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_DATA_OVERHEAD, num));
            this.labClient.sendDataPacket(dataPacket);
        }
    }

    @Override
    public boolean executeInstruction(Instruction instruction) {
        if (instruction.getComponentID() != DATA_PACKET_COMPONENT_ID) {
            return false;
        }
        // Another connection's instruction for this component is reported as handled so that it
        // does nothing here.
        if (instruction.getUserID() != this.destConnID) {
            return true;
        }

        try {
            switch (instruction.getCommandID()) {
                case DATA_PACKET_COMMAND_ID_TEST_REQUEST:
                    System.out.println("DATA_PACKET_COMMAND_ID_TEST_REQUEST");
                    // The count from the first request is kept, so repeated requests sent by the
                    // peer's retry loop do not change it.
                    if (totalTestNumViaResponse == -1) {
                        totalTestNumViaResponse = instruction.intData;
                    }

                    //send response first
                    this.labClient.sendDataPacket(this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_RESPONSE));
                    //start test data
                    if (!this.isExecuteTest()) {
                        this.setExecuteTest(true);
                        this.sendTestData(totalTestNumViaResponse);
                    }
                    break;
                case DATA_PACKET_COMMAND_ID_TEST_RESPONSE:
                    System.out.println("DATA_PACKET_COMMAND_ID_TEST_RESPONSE");
                    //start test data
                    if (!this.isExecuteTest()) {
                        // The start time is set only on the side that receives TEST_RESPONSE,
                        // which is the side that called doTest, just before it streams
                        // numOfTestData packets.
                        this.testStarTime = System.currentTimeMillis();
                        this.setExecuteTest(true);
                        this.sendTestData(this.numOfTestData);
                    }
                    break;
                case DATA_PACKET_COMMAND_ID_TEST_DATA_OVERHEAD:
                    // The OVERHEAD packet repeats before every data packet, but only the first one
                    // fills each total.
                    if (this.totalTestNum == -1) {
                        this.totalTestNum = instruction.intData;
                    }
                    if (this.totalTestNumViaResponse == -1) {
                        this.totalTestNumViaResponse = instruction.intData;
                    }
                    break;
                case DATA_PACKET_COMMAND_ID_TEST_DATA:
                    //check data packet
                    if (instruction.byteArrayData.length == this.dataSize) {
                        this.testDataReceivedCounter++;
                        System.out.println("DATA_PACKET_COMMAND_ID_TEST_DATA: " + this.testDataReceivedCounter + " : " + instruction.byteArrayData.length);
                        // The server side acknowledges each accepted data packet, and the client
                        // counts these acknowledgements in testDataReceivedCounterViaResponse.
                        if (this.isServerSide) {
                            this.labClient.sendDataPacket(this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_DATA_RESPONSE));
                        }
                        // The test is complete only when both counts match their totals, for
                        // example 10 acknowledgements of 10 and 10 data packets of 10; isTestDone
                        // makes the end time and the signal happen once.
                        if (this.testDataReceivedCounterViaResponse == this.totalTestNumViaResponse && this.testDataReceivedCounter == this.totalTestNum) {
                            if (!this.isTestDone()) {
                                this.setTestDone(true);
                                this.setTestEndTime(System.currentTimeMillis());
                                this.signaler.signal();
                            }

                        }
                    }
                    break;
                case DATA_PACKET_COMMAND_ID_TEST_DATA_RESPONSE:
                    // Completion can also be reached here, when the last acknowledgement arrives
                    // after the last data packet.
                    this.testDataReceivedCounterViaResponse++;
                    if (this.testDataReceivedCounterViaResponse == this.totalTestNumViaResponse && this.testDataReceivedCounter == this.totalTestNum) {
                        if (!this.isTestDone()) {
                            this.setTestDone(true);
                            this.setTestEndTime(System.currentTimeMillis());
                            this.signaler.signal();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Throwable t) {
            System.out.println("Error in GlobalCSTEst exeInt: " + t);
            //notify the peer that the test failed
            try {
                DataPacket dataPacket = this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_FAIL);
                if (dataPacket != null) {
                    labClient.sendDataPacket(dataPacket);
                }
            } catch (Throwable t2) {
            }

        }
        return true;
    }

    /**
     * Runs the test from the client side and returns the elapsed test time,
     * or -1 on the server side or on failure.
     */
    public long doTest(int timeout) {
        // Only the client side drives the test; the server side just reacts in executeInstruction.
        if (this.isServerSide) {
            return -1;
        }
        long time = CurrentTime.get();
        try {
            //send request to dest node
            DataPacket dataPacket = this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_REQUEST, this.numOfTestData);
            if (dataPacket == null) {
                throw new Exception("GlobalCSTester error: Can not create commnad data packet");
            }
            long sendRequestTime = 0;
            time = CurrentTime.get();
            // Waits until a TEST_RESPONSE sets executeTest, resending the request each time more
            // than 4500 ms have passed since the last send and failing once timeout has elapsed.
            while (this.isKeepRunning() && !this.isExecuteTest()) {
                if (CurrentTime.get() - time > timeout) {
                    throw new Exception("GlobalCSTester error: pass timeout");
                }
                if (CurrentTime.get() - sendRequestTime > 4500) {
                    sendRequestTime = CurrentTime.get();
                    this.labClient.sendDataPacket(dataPacket);
                }
                this.signaler.waitForSignal(5000);
            }
            if (!this.isKeepRunning()) {
                throw new Exception("GlobalCSTester error: process stoped");
            }
            if (!this.isExecuteTest()) {
                throw new Exception("GlobalCSTester error: execution not ready");
            }

            //get test time
            time = CurrentTime.get();
            // The completion wait is allowed eight times the request timeout; for example, a
            // timeout of 10000 allows 80000.
            while (this.isKeepRunning() && !this.isTestDone()) {
                if (CurrentTime.get() - time > 8 * timeout) {
                    throw new Exception("GlobalCSTester error: pass timeout2");
                }
                this.signaler.waitForSignal(5000);
            }
            if (!this.isKeepRunning()) {
                throw new Exception("GlobalCSTester error: process stoped2");
            }
            if (!this.isTestDone()) {
                throw new Exception("GlobalCSTester error: execution not ready2");
            }
            // Returns end minus start, where the start was taken when the response arrived and the
            // end when both counts completed.
            return this.getTestTimeElapsed();
        } catch (Throwable t) {
            System.out.println("Error in ProberWANGlobalCSP2PTester: " + t);
            //notify the peer that the test failed
            try {
                DataPacket dataPacket = this.createCommandDataPacket(DATA_PACKET_COMMAND_ID_TEST_FAIL);
                if (dataPacket != null) {
                    this.labClient.sendDataPacket(dataPacket);
                }
            } catch (Throwable t2) {
            }
        }
        // Reached only through the catch block, after TEST_FAIL has been sent to the peer.
        return -1;
    }

    private DataPacket createCommandDataPacket(int commandID) {
        // Commands without a parameter carry -1 as their integer value.
        return this.createCommandDataPacket(commandID, -1);
    }

    private DataPacket createCommandDataPacket(int commandID, int params) {
        try {
            // Packets go to destConnID with labClient.userID as the sender.
            DataPacket datapacket = new DataPacket(this.destConnID, this.labClient.userID);
            CommunicationClient.addInt(datapacket,
                    DATA_PACKET_COMPONENT_ID,
                    commandID,
                    params);
            return datapacket;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private DataPacket createDataTestDataPacket(byte[] data) {
        try {
            DataPacket datapacket = new DataPacket(this.destConnID, this.labClient.userID);
            // Tags the payload with the TEST_DATA command so that the receiver's length check and
            // counter apply to it.
            CommunicationClient.addByteArray(datapacket,
                    DATA_PACKET_COMPONENT_ID,
                    DATA_PACKET_COMMAND_ID_TEST_DATA,
                    data);
            return datapacket;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
