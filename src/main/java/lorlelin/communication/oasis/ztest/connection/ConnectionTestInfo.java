/*
 * Carries the settings of one connection test as a mutable bean: a test id, the source and
 * destination connection ids, and how many packets of what size to send. It also holds an error
 * message text. Setters store values exactly as given, with no checks.
 */
package lorlelin.communication.oasis.ztest.connection;

import org.resilientefforts.beans.GenericObjectBean;

/**
 * <p>
 * Parameters for testing a connection
 * </p>
 */
public class ConnectionTestInfo extends GenericObjectBean
{
  private String testId;
  private int    srcConnId;
  private int    destConnId;
  private int    totalPackets;
  private int    packetSize;
  /**
   * Stays null until setErrorMessage is called; the int fields default to 0 and testId to null.
   */
  private String errorMessage;

  public int getDestConnId()
  {

    return destConnId;
  }

  public int getPacketSize()
  {

    return packetSize;
  }

  public int getSrcConnId()
  {

    return srcConnId;
  }

  public String getTestId()
  {

    return testId;
  }

  public int getTotalPackets()
  {

    return totalPackets;
  }

  public String getErrorMessage()
  {

    return errorMessage;
  }

  public void setDestConnId(int destConnId)
  {

    this.destConnId = destConnId;
  }

  public void setPacketSize(int packetSize)
  {

    this.packetSize = packetSize;
  }

  public void setSrcConnId(int srcConnId)
  {

    this.srcConnId = srcConnId;
  }

  public void setTestId(String testId)
  {

    this.testId = testId;
  }

  public void setTotalPackets(int totalPackets)
  {

    this.totalPackets = totalPackets;
  }

  public void setErrorMessage(String errorMessage)
  {

    this.errorMessage = errorMessage;
  }
}
