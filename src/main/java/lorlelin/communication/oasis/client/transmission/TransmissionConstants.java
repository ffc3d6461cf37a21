/*
 * Fixed tuning values for segment windows, transmission analysis and retransmission requests;
 * since the window minimum and maximum are both 15 and both rates are 0, any window built from
 * these bounds stays at 15.
 */
package lorlelin.communication.oasis.client.transmission;

public class TransmissionConstants {

  public static final int UNACKNOWLEDGED_SENDING_SEGMENT_NUMBERS_MIN = 15;
  public static final int UNACKNOWLEDGED_SENDING_SEGMENT_NUMBERS_MAX = 15;

  public static final int UNACKNOWLEDGED_SENDING_SEGMENT_NUMBERS_INCREACE_RATE = 0;
  public static final int UNACKNOWLEDGED_SENDING_SEGMENT_NUMBERS_DECREASE_RATE = 0;

  public static final int TRANSMISSION_ANALYZER_SAMPLE_NUMBER = 32;
  public static final int TRANSMISSION_ANALYZER_TRANSMISSION_TIME_THRESHHOLD_MARGIN = 1;
  public static final int TRANSMISSION_ANALYZER_RETRANSMISSION_MODE_TRIGGER_TIMEOUT = 8000;

  public static final int MAX_NUMBER_OF_RETRANSMISSION_REQUESTS = 3;
}
