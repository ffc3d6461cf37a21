/*
 * Holds the identity, settings and outcome of one connection test. Each measurement for the direct
 * client/server connection is paired with the same measurement for the overlay path, so the two
 * can be compared side by side. Every field is set and read through plain accessors with no
 * validation and no derived values. Keeping totals, success counts and failure counts consistent
 * is therefore up to whoever fills it in. The intermediateResults flag tells readers whether the
 * numbers cover the whole test or only one sub-test.
 */
package lorlelin.communication.oasis.ztest.connection;

import org.resilientefforts.beans.GenericObjectBean;

/**
 * <p>
 * Collection of information related to a connection test.
 * </p>
 */
public class ConnectionTestResult extends GenericObjectBean
{
  // test identifiers ====================================================================================

  /**
   * Test id
   */
  private String testId;
  /**
   * The client node that initiates the test connection
   */
  private int    srcConnId;
  /**
   * The node/port where the test connection must be sent to
   */
  private int    destConnId;

  // measurement details / customization parameters =====================================================

  private int totalPackets;
  /**
   * Test packet size
   */
  private int packetSize;

  // measurement results ==================================================================================

  /**
   * Roundtrip-time for test packets <em>sent via the direct client/server connection</em>
   */
  private float csAvgRTT;
  /**
   * Data throughput of the test packets on the <em>direct client/server connection</em>
   */
  private float csAvgThroughput;

  /**
   * Roundtrip-time for test packets <em>sent via the overlay path</em>
   */
  private float oasisAvgRTT;
  /**
   * Data throughput of the test packets on the <em>overlay path</em>
   */
  private float oasisAvgThroughput;

  /**
   * Total packets that got lost on the client/server connection
   */
  private int csFailurePackets;
  /**
   * Total packets that were transported successfully on the client/server connection
   */
  private int csSuccessPackets;
  /**
   * Total packets that got lost on the overlay path
   */
  private int oasisFailurePackets;
  /**
   * Total packets that were transported successfully on the overlay path
   */
  private int oasisSuccessPackets;
  /**
   * If set, then this object does not contain the final results of this specific test, but only intermediate results
   * (one of several sub-tests)
   */
  private boolean intermediateResults;

  /**
   * Float results default to 0.0f until set, so an unset average cannot be told apart from a
   * measured zero.
   */
  public float getCsAvgRTT()
  {

    return csAvgRTT;
  }

  public float getCsAvgThroughput()
  {

    return csAvgThroughput;
  }

  public int getDestConnId()
  {

    return destConnId;
  }

  public float getOasisAvgRTT()
  {

    return oasisAvgRTT;
  }

  public float getOasisAvgThroughput()
  {

    return oasisAvgThroughput;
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

  /**
   * Returns the configured packet count; nothing here ties it to the sum of the success and
   * failure counters.
   */
  public int getTotalPackets()
  {

    return totalPackets;
  }

  public int getOasisFailurePackets()
  {

    return oasisFailurePackets;
  }

  public int getOasisSuccessPackets()
  {

    return oasisSuccessPackets;
  }

  public int getCsFailurePackets()
  {

    return csFailurePackets;
  }

  public int getCsSuccessPackets()
  {

    return csSuccessPackets;
  }

  /**
   * Defaults to false, so a newly built result reads as final until setIntermediateResults(true)
   * is called.
   */
  public boolean isIntermediateResults()
  {

    return intermediateResults;
  }

  public void setCsAvgRTT(float csAvgRTT)
  {

    this.csAvgRTT = csAvgRTT;
  }

  public void setCsAvgThroughput(float csAvgThroughput)
  {

    this.csAvgThroughput = csAvgThroughput;
  }

  public void setDestConnId(int destConnId)
  {

    this.destConnId = destConnId;
  }

  public void setOasisAvgRTT(float oasisAvgRTT)
  {

    this.oasisAvgRTT = oasisAvgRTT;
  }

  public void setOasisAvgThroughput(float oasisAvgThroughput)
  {

    this.oasisAvgThroughput = oasisAvgThroughput;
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

  /**
   * The oasis counter setters assign without a this prefix because their parameter names differ
   * from the field names; they behave the same as the cs setters.
   */
  public void setOasisFailurePackets(int failurePackets)
  {

    oasisFailurePackets = failurePackets;
  }

  public void setOasisSuccessPackets(int successPackets)
  {

    oasisSuccessPackets = successPackets;
  }

  public void setCsFailurePackets(int csFailurePackets)
  {

    this.csFailurePackets = csFailurePackets;
  }

  public void setCsSuccessPackets(int csSuccessPackets)
  {

    this.csSuccessPackets = csSuccessPackets;
  }

  /**
   * Only a flag is stored; no other field changes with it, so partial and final results share the
   * same layout.
   */
  public void setIntermediateResults(boolean intermediateResults)
  {

    this.intermediateResults = intermediateResults;
  }
}
