/*
 * Holds the six integer settings of one measurement run. Master builds it from command-line flags
 * and sends it to Slave inside a COMM_INIT packet, whose decoder accepts this class by name. Every
 * field starts at -1, which Master.main treats as not given.
 */
package lorlelin.communication.oasis.ztest.connection.measure;

import java.io.Serializable;

/**
 * <p>
 * This class provides the parameters for pris/oasis perfomance measurement.
 * </p>
 */
public class TestParameter implements Serializable
{

  /**
   * In modes 1 and 2 the master streams, and in mode 2 the slave echoes back. In modes 3 and 4 the
   * slave builds a SlaveWorker, and in mode 4 the master echoes back.
   */
  private int mode             = -1;
  
  private int testNum          = -1;
  
  private int packetSize       = -1;

  private int packetNum        = -1;

  private int packetInterval   = -1;  // ms
  
  private int packetSizeReturn = -1;

  /**
   * Constructor
   */
  public TestParameter(int mode, int testNum, int packetSize, int packetNum, int packetInterval, int packetSizeReturn)
  {

    this.mode             = mode;
    this.testNum          = testNum;
    this.packetSize       = packetSize;
    this.packetNum        = packetNum;
    this.packetInterval   = packetInterval;
    this.packetSizeReturn = packetSizeReturn;
  }

  public int getMode(){
	  return mode;
  }
  
  public int getTestNum(){
	  return testNum;
  }
  
  public int getPacketSize()
  {
    return packetSize;
  }

  public int getPacketNum()
  {
    return packetNum;
  }

  public int getPacketInterval()
  {
    return packetInterval;
  }
  
  public int getPacketSizeReturn()
  {
    return packetSizeReturn;
  }

}
