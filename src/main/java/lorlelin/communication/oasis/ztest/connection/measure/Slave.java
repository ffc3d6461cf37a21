/*
 * Runs the responding side of the test. It retries the connection to the master's node every 3
 * seconds, then loops on receive. CommPackets are handled as commands, and all other chunks are
 * stored as test data with their arrival times. COMM_INIT resets the buffers and, for modes 3 and
 * 4, replaces the SlaveWorker, which is handed this Slave. COMM_END replies with the count and
 * average gap of what arrived.
 */
package lorlelin.communication.oasis.ztest.connection.measure;

import java.util.Vector;

import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

/**
 * <p>
 * "Slave" part of the pris/oasis-connection-quality test suite.
 * </p>
 * <p>
 * Echoes back test packets sent by the test master.
 * </p>
 */
public class Slave implements Runnable
{

  private String serverHost = null;
  
  private ConnectionManager connectionManager = null;

  private Connection               connection   = null;

  public static final long   SOURCE_NODE_ID    = 1238002;
  
  private SlaveWorker                  worker       = null;
  
  Vector dataBuf = new Vector(4048, 4048);
  Vector timeBuf = new Vector(4048, 4048);
  
  public Slave(String serverHost)
  {
	  this.serverHost = serverHost;
	  connectionManager = new lorlelin.communication.oasis.client.connection.ConnectionManagerImpl();
	  connectionManager.init(SOURCE_NODE_ID);
	  // The constructor only starts the thread; connecting and retrying happen inside run.
	  new Thread(this).start();
  }

  /**
   * initialize
   */
  private boolean establishConnection()
  {

    // establish the test connection
    connection = connectionManager.connect(Master.SOURCE_NODE_ID, Master.APPLICATION_ID, serverHost, 3478, 60000);
    if (connection == null)
    {
      System.out.println("Slave: FAIL connection attempt to: " + Master.SOURCE_NODE_ID);
      return false;
    }
    System.out.println("Slave: connected to: " + connection.getDestinationNodeID());

    return true;
  }
  
  public Vector getDataBuf(){
	  return dataBuf;
  }
  public Vector getTimeBuf(){
	  return timeBuf;
  }
  
  
  /**
   * This thread listens for incoming data
   */
  public void run()
  {
	  DataChunk           data         = null;
	  CommPacket  commPacket   = null;
	  byte[]      commInitOK   = new CommPacket(CommPacket.COMM_INIT_OK).toByteArray();
	  TestParameter testParameter = null;
	  
	  while (true)
	  {
		  //// establish connection
		  if (!establishConnection())
		  {
			  try{
				 Thread.sleep(3000);
			  } catch(Throwable t){}
			  continue;
		  }
		  
		  //// listen for measurement data ////
		  try
		  {
			  while (true)
			  {
				  data = connection.receive();
				  commPacket = CommPacket.toCommPacket(data.getStorage());
				  if (commPacket != null)
				  {
					  switch(commPacket.getCommand()){
					  	case CommPacket.COMM_INIT:
					  		dataBuf.removeAllElements();
					  		timeBuf.removeAllElements();
				    		testParameter = commPacket.testParameter;
				    		// Any earlier worker is terminated before a new one may be created. In
				    		// modes 1 and 2 the terminated reference stays in the field.
				    		if(worker != null) worker.terminate();
				    		switch(testParameter.getMode()){
				    			case 3:
				    			case 4:
				    				worker = new SlaveWorker(connection, testParameter, this);
				    				break;
				    		}
				    		System.out.println("Slave: command ====> : init * mode: " + testParameter.getMode());
				    		connection.send(new DataChunk(commInitOK, -1));
				    		break;
					  	case CommPacket.COMM_END:
					  		System.out.println("Slave: command ====> : end");
					  	    CommPacket resultPacket = new CommPacket(CommPacket.COMM_END_OK);
					  	    // Reports what arrived since the last COMM_INIT; the average gap is -1
					  	    // when fewer than 20 chunks came in.
					  	    resultPacket.packetReceivedNum = dataBuf.size();
					  	    resultPacket.packetIntervalAve = evalAveTime(timeBuf);
					  	    connection.send(new DataChunk(resultPacket.toByteArray(), -1));
					  		break;
					  	case CommPacket.COMM_INIT_SLAVE_OK:
					  		dataBuf.removeAllElements();
					  		timeBuf.removeAllElements();
					  		// The buffers are cleared so that counting the master's echoes starts
					  		// fresh, and the acknowledgement is passed on to the worker if one
					  		// exists.
					  		if(worker != null) worker.setTestInit(true);
					  		break;
					  	case CommPacket.COMM_END_SLAVE_OK:
					  	  	if(worker != null) worker.setTestEnd(true);
				  		  	break;
					  }
					  continue;
				  }
				if(dataBuf.size() %500 == 0)
		          	System.out.println("Slave: data    ====> : L" + data.getStorage().length + ", B" + dataBuf.size());
				  dataBuf.addElement(data);
				  timeBuf.addElement(new Long(System.currentTimeMillis()));
				  // In mode 2 each data chunk is echoed with a packetSizeReturn-byte payload under
				  // the same sequence number.
				  if(testParameter.getMode() == 2)
					  connection.send(new DataChunk(Master.makeDataContent(testParameter.getPacketSizeReturn()), data.getSeqNumber()));
			  }
			} catch (Exception e)
			{
				// After a receive or send error, the outer loop reconnects from scratch; the
				// buffers and the worker are kept until the next COMM_INIT.
				e.printStackTrace();
			}
		}
   } // end run

  
  /**
   * Average time between successive entries, skipping the first and last five
   */
  public static float evalAveTime(Vector timeBuf){
	  if(timeBuf.size() < 20)
		  return -1;
	  
	  long lastValue = 0;
	  long currentValue = 0;
	  long sum = 0;
	  int  diffNum   = 0;
	  // With 20 timestamps, i runs from 5 to 14 and sums the 10 gaps spanning entries 5 through
	  // 15, leaving out entries 0–4 and 16–19. The result is the mean gap in the units of
	  // currentTimeMillis.
	  for(int i = 5 ; i < timeBuf.size() - 5; i++){
		  lastValue = ((Long)timeBuf.elementAt(i)).longValue();
		  currentValue = ((Long)timeBuf.elementAt(i + 1)).longValue();
		  sum += currentValue - lastValue;
		  diffNum++;
	  }
	  return (float) (1.0 * sum / diffNum);
  }
  
  /**
   * 
   * @param args
   */
  public static void main(String[] args) {
	  if(args.length > 0){
		  String serverHost = args[0];
		  new Slave(serverHost);	  
	  } else {
		  System.out.println("---> Missing argument");
	  }
  }
  
}
