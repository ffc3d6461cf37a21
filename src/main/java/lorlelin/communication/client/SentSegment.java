package lorlelin.communication.client;

/**
 * A helper class that holds the information (i.e. segment number and sending
 *   time) of a sent fragment.
 */
public class SentSegment {
  // Segment number.
  public int segmentNumber;
  // Sent time, in milliseconds of the current system time.
  public long sentTimeStamp;

  /**
   * Constructor.
   *
   * @param segmentNumberL  Segment number associated with a sent fragment.
   */
  public SentSegment(int segmentNumberL) {
    segmentNumber = segmentNumberL;
    // The timestamp is taken at construction, so create the object at the moment the fragment is
    // sent.
    sentTimeStamp = System.currentTimeMillis();
  }
}
