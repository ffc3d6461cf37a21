/*
 * Drives the master side of the connection-quality test. It connects to the slave node, starts its
 * own receive loop on a second thread, then runs doTest on the constructing thread. Each round
 * repeats COMM_INIT until the receive thread sees the acknowledgement, streams the data chunks,
 * then repeats COMM_END until a result has been printed. The two threads share only the connection
 * and the isTestInit/isTestEnd flags. Any received chunk that does not decode as a CommPacket
 * counts as test data and is stored with its arrival time.
 */
package lorlelin.communication.oasis.ztest.connection.measure;

import java.util.Vector;

import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

/**
 * <p>
 * "Master" part of the pris/oasis-connection-quality test suite.
 * </p>
 * <p>
 * Periodically does send a request to the slave. The slave does then echo back test packets to measure round trip times
 * ...
 * </p>
 */
public class Master implements Runnable
{
  private String serverHost = null;
  private ConnectionManager                  connectionManager = null;
  private TestParameter      testParameter     = null;
  private Connection        connection        = null;

  /**
   * Slave connects to these ids and Master connects to Slave.SOURCE_NODE_ID, so the constants on
   * both sides must stay paired.
   */
  public static final int    APPLICATION_ID    = 4123;
  public static final long   SOURCE_NODE_ID    = 1238001;

  /**
   * Written by the receive thread and polled by doTest; use only the synchronized accessors below.
   */
  private boolean            isTestInit        = false;
  private boolean            isTestEnd         = false;


  /**
   * All the work runs inside the constructor. If connecting fails it returns without starting
   * anything. Otherwise the receive thread starts before doTest, so acknowledgements are seen
   * while doTest blocks.
   */
  public Master(String serverHost, TestParameter testParameter)
  {
	  this.serverHost = serverHost;
	  this.testParameter = testParameter;
	  connectionManager = new lorlelin.communication.oasis.client.connection.ConnectionManagerImpl();
	  connectionManager.init(SOURCE_NODE_ID);
	  
	  if(!init())
		  return;
	  new Thread(this).start();
	  doTest(testParameter);
  }
  
  /**
   * initialize
   */
  private boolean init(){	  
	  
	  // establish the test connection
	  connection = connectionManager.connect(Slave.SOURCE_NODE_ID, APPLICATION_ID, serverHost, 3478, 60000);
	  if (connection == null)
	  {
		  System.out.println("Master: FAIL connection attempt to: " + Slave.SOURCE_NODE_ID);
		  return false;
	  }
	  System.out.println("Master: connected to: " + connection.getDestinationNodeID());
	  return true;
  }
  
  /**
   * Connection quality test
   */
  public void doTest(TestParameter testParameter){

	  CommPacket commInitPacket = new CommPacket(CommPacket.COMM_INIT);
	  commInitPacket.testParameter = testParameter;
	  byte[] commInit = commInitPacket.toByteArray();
	  byte[] commEnd  = new CommPacket(CommPacket.COMM_END).toByteArray();

	  try{
		  for(int o = 0; o < testParameter.getTestNum() ; o++){
			  System.out.println("Master: do Test 10: ");
			  // setup measurement
			  waitForTestInit(connection, commInit);
			  // do actual measurement
			  switch(testParameter.getMode()){
			  	// Modes 1 and 2 both stream from the master; in mode 2 the slave echoes each
			  	// packet and the receive thread records the echoes. Any other mode returns here
			  	// after the first handshake, during which the slave builds a SlaveWorker for modes
			  	// 3 and 4.
			  	case 1:
			  	case 2:{
					  System.out.println("Master: do Test 20: " + (o+1) + "/" + testParameter.getTestNum());
					  // send test data stream to server
					  for (int i = 0; i < testParameter.getPacketNum() ; i++){
						  if (testParameter.getPacketInterval() > 0)
							  Thread.sleep(testParameter.getPacketInterval());
						  // The loop index becomes the chunk's sequence number, while control
						  // packets always use -1.
						  connection.send(new DataChunk(makeDataContent(testParameter.getPacketSize()), i));
					  }
					  System.out.println("Master: do Test 30");

					  // wait for complete data stream at slave
					  Thread.sleep(1000);
					  waitForTestEnd(connection, commEnd);
			  	break;
			  	}
			  default:
				  return;
			  }
		  }
	  }
  	  catch (Throwable e)
  	  {
  		  e.printStackTrace();
  	  }
  }
  
  /**
   * Sets up the measurement
   */
  private void waitForTestInit(Connection connection, byte[] commInit) throws Exception{
      // Both flags are cleared first so a true left over from the previous round cannot end this
      // wait, or the next end wait, at once.
      setTestInit(false);
      setTestEnd(false);
	  // COMM_INIT is resent every 200 ms until the receive thread sets isTestInit, so the slave
	  // may get several copies and clears its buffers on each.
	  do{
		  connection.send(new DataChunk(commInit, -1));
		  Thread.sleep(200);
	  } while(!isTestInit());
  }
  
  /**
   * Ends the measurement
   */
  private void waitForTestEnd(Connection connection, byte[] commEnd) throws Exception{
	  // COMM_END repeats the same way; the slave answers every copy, which is why the receive
	  // thread prints only for the first COMM_END_OK.
	  do{
		connection.send(new DataChunk(commEnd, -1));
		Thread.sleep(200);
	  } while(!isTestEnd());
  }
  
  /**
   * A length of 0 gives an empty array, and a negative length throws.
   */
  public static byte[] makeDataContent(int length)
  {

    byte[] dataContent = new byte[length];
    for (int j = 0; j < length; j++)
    {
      dataContent[j] = 0x08;
    }
    return dataContent;
  }
    
  private synchronized boolean isTestInit(){
	  return isTestInit;
  }
  
  private synchronized void setTestInit(boolean testInit){
	  this.isTestInit = testInit;
  }
  
  private synchronized boolean isTestEnd(){
	  return isTestEnd;
  }
  
  private synchronized void setTestEnd(boolean testEnd){
	  this.isTestEnd = testEnd;
  }
  
  ////////////////// receive data //////////////////
  
  public void run(){
	  DataChunk data = null;
	  CommPacket commPacket = null;
      // Chunks and arrival times are appended in step, so timeBuf entry k is the arrival time of
      // dataBuf entry k.
      Vector dataBuf = new Vector(4048, 4048);
      Vector timeBuf = new Vector(4048, 4048);
      byte[] commInitSlaveOK = new CommPacket(CommPacket.COMM_INIT_SLAVE_OK).toByteArray();
      byte[] commEndSlaveOK  = new CommPacket(CommPacket.COMM_END_SLAVE_OK).toByteArray();
      
	      try
	      {
			while (true)
			{
			    data = connection.receive();
			    commPacket = CommPacket.toCommPacket(data.getStorage());
			    if(commPacket != null){
			    	switch(commPacket.getCommand()){
			    	  // Clearing on the slave's COMM_INIT acknowledgement drops echoes left from
			    	  // the previous round.
			    	  case CommPacket.COMM_INIT_OK:
				    	dataBuf.removeAllElements();
				    	timeBuf.removeAllElements();
				    	setTestInit(true);
			    	  break;
					  case CommPacket.COMM_END_OK:
				    	if(!isTestEnd()){
			    	  	  setTestEnd(true);
			    	  	  // Prints the forward figures the slave reported (count, average gap,
			    	  	  // loss against packetNum) and the echo figures measured here; echo loss
			    	  	  // is taken against what the slave received.
			    	  	  printResult(commPacket.packetReceivedNum, commPacket.packetIntervalAve, calculatePacketLossRate(commPacket.packetReceivedNum, testParameter.getPacketNum()), 
			    	  			  dataBuf.size(), Slave.evalAveTime(timeBuf), calculatePacketLossRate(dataBuf.size(), commPacket.packetReceivedNum));
				    	}
			    	  break;
					  case CommPacket.COMM_INIT_SLAVE:
				    	dataBuf.removeAllElements();
				    	timeBuf.removeAllElements();
				    	setTestInit(true);
				    	setTestEnd(false);
				    	connection.send(new DataChunk(commInitSlaveOK, -1));
			    	  break;
					  case CommPacket.COMM_END_SLAVE:
				    	if(!isTestEnd()){
				    	  setTestEnd(true);
				    	  // Roles swap for slave-driven rounds: the first three values come from
				    	  // chunks counted here against packetNum, and the echo values come from
				    	  // the packet, with echo loss measured against the local count.
				    	  printResult(dataBuf.size(), 							  Slave.evalAveTime(timeBuf), calculatePacketLossRate(dataBuf.size(),                   testParameter.getPacketNum()), 
	    	  			            commPacket.packetReceivedNum, 				commPacket.packetIntervalAve, calculatePacketLossRate(commPacket.packetReceivedNum, dataBuf.size()));
				    	}
				    	connection.send(new DataChunk(commEndSlaveOK, -1));
			    	  break;
			    	}
			    	continue;
			    }
				// Progress prints whenever the size is a multiple of 500, including the first data
				// chunk at size 0.
				if(dataBuf.size() %500 == 0)
  		          	System.out.println(new StringBuffer().append("Master: data    ====> : L").append(data.getStorage().length).append(", B").append(dataBuf.size()));
			    dataBuf.addElement(data);
			    timeBuf.addElement(new Long(System.currentTimeMillis()));
			    // In mode 4 each chunk is answered with a packetSizeReturn-byte payload that keeps
			    // the incoming sequence number.
			    if(testParameter.getMode() == 4)
			    	connection.send(new DataChunk(makeDataContent(testParameter.getPacketSizeReturn()), data.getSeqNumber()));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
  }
  
  /**
   * Truncated whole percent: receiving 950 of 1000 gives (int)(100.0 * 50 / 1000) = 5. A
   * non-positive sent count returns -1, and receiving more than was sent gives a negative value.
   */
  private int calculatePacketLossRate(int packetReceivedNum, int packetSentNum){
	  if(packetSentNum <= 0)
		  return -1;
	  else
		  return (int) (100.0 * (packetSentNum - packetReceivedNum) / packetSentNum);
  }
  
  private void printResult(int packetReceivedNum, float packetIntervalAve, int packetLoss, int rePacketReceivedNum, float rePacketIntervalAve, int rePacketLoss ){
	  System.out.println("Master: got result,  -m" + testParameter.getMode() + " -t" + testParameter.getTestNum() + " -s" + testParameter.getPacketSize() + " -n" + testParameter.getPacketNum() + " -i" +  testParameter.getPacketInterval() + " -r" + testParameter.getPacketSizeReturn() );
	  System.out.println("   - packetReceivedNum : " + packetReceivedNum);
	  System.out.println("   - packetIntervalAve : " + packetIntervalAve);
	  System.out.println("   - packetLoss        : " + packetLoss + "%");
	  // A negative echo interval, such as evalAveTime's -1 for fewer than 20 timestamps, turns all
	  // three echo lines into a dash.
	  System.out.println("   - re packetReceivedNum : " + ((rePacketIntervalAve < 0.0f) ? "-" : ("" + rePacketReceivedNum)) );
	  System.out.println("   - re packetIntervalAve : " + ((rePacketIntervalAve < 0.0f) ? "-" : ("" + rePacketIntervalAve)) );
	  System.out.println("   - re packetLoss        : " + ((rePacketIntervalAve < 0.0f) ? "-" : ("" + rePacketLoss + "%")) );
	  System.out.println("");
  }
  
    ////////////////////////////////////////////////

  public static void main(String[] args){
	  // Each flag is glued to its value, e.g. -m2 or -n1000; a non-numeric value throws
	  // NumberFormatException from the Integer constructor.
	  if(args.length > 0){
		  String serverHost = null;
		  int mode = -1;
		  int testNum = -1;
		  int packetSize = -1;
		  int packetNum = -1;
		  int packetInterval = -1;
		  int packetSizeReturn = -1;
		  for(int i = 0 ; i < args.length ; i++){
			  String arg = args[i];
			  if(arg.startsWith("-h")){
				  serverHost = arg.substring(2);
			  } else if(arg.startsWith("-m")){
				  mode = new Integer(arg.substring(2)).intValue();
			  } else if(arg.startsWith("-t")){
				 testNum = new Integer(arg.substring(2)).intValue();
			  } else if(arg.startsWith("-s")){
				 packetSize = new Integer(arg.substring(2)).intValue();
			  } else if(arg.startsWith("-n")){
				 packetNum = new Integer(arg.substring(2)).intValue();
			  } else if(arg.startsWith("-i")){
				  packetInterval = new Integer(arg.substring(2)).intValue();
			  } else if(arg.startsWith("-r")){
				  packetSizeReturn = new Integer(arg.substring(2)).intValue();
			  }
		  }
		  
		  TestParameter testParameter = new TestParameter(mode, testNum, packetSize, packetNum, packetInterval, packetSizeReturn);
		  
		  // display parameters
		  System.out.println("-----------------------------------");
		  System.out.println("OasisServer      : " + serverHost);
		  System.out.println("Mode             : " + testParameter.getMode());
		  System.out.println("TestNum          : " + testParameter.getTestNum());
		  System.out.println("PacketSize       : " + testParameter.getPacketSize());
		  System.out.println("PacketNum        : " + testParameter.getPacketNum());
		  System.out.println("PacketInterval   : " + testParameter.getPacketInterval());
		  System.out.println("packetSizeReturn : " + testParameter.getPacketSizeReturn());
		  System.out.println("-----------------------------------");
		  
		  // A value given explicitly as -1 cannot be told apart from a missing flag and is
		  // rejected too.
		  if(serverHost != null && mode != -1 && testNum != -1 && packetSize != -1 && packetNum != -1 && packetInterval != -1 && packetSizeReturn != -1)
		  {
			new Master(serverHost, testParameter);
		  }
		  else
			  System.out.println("---> Missing parameter(s)");
	  }
	  else
		  System.out.println("---> Missing argument");
  }  
  
  
}
