/*
 * Keeps a running total under the instance lock. Two independent readers, through
 * getValueIncrement and getValueIncrement2, can each ask for the change in value and the elapsed
 * milliseconds since their own previous request, each against its own baseline.
 */
package lorlelin.communication.util;

/**
 * Performs counting in a thread-safe way.
 */
public class ValueCounter
{

  private long value;
  private long lastValue1;
  private long lastGetTimeStamp;
  private long lastValue2;
  private long lastGetTimeStamp2;

  public ValueCounter()
  {
    reset();
  }

  /**
   * Update the counter value.
   */
  public synchronized void updateValue(long updateValue)
  {
    value += updateValue;
    if (value >= 0)
    {
      return;
    }
    // reset counters
    value = value - Long.MAX_VALUE;
    lastValue1 = 0;
    lastValue2 = 0;
  }

  /**
   * Get counter value.
   */
  public synchronized long getValue()
  {
    return value;
  }

  /**
   * Get counter value increment time style 1. Saves new state.
   */
  public synchronized long[] getValueIncrement()
  {
    long[] result = new long[2];

    result[0] = value - lastValue1;
    // Element 0 is the value delta and element 1 the elapsed milliseconds.
    result[1] = System.currentTimeMillis() -
      lastGetTimeStamp;
    lastValue1 = value;
    lastGetTimeStamp = System.currentTimeMillis();

    return result;
  }

  /**
   * Get counter value increment time style 2. Saves new state.
   */
  public synchronized long[] getValueIncrement2()
  {
    long[] result = new long[2];

    result[0] = value - lastValue2;
    result[1] = System.currentTimeMillis() -
      lastGetTimeStamp2;
    lastValue2 = value;
    lastGetTimeStamp2 = System.currentTimeMillis();

    return result;
  }

  /**
   * Reset counters.
   */
  public synchronized void reset()
  {
    value = 0;
    lastValue1 = 0;
    lastGetTimeStamp = System.currentTimeMillis();
    lastValue2 = 0;
    lastGetTimeStamp2 = System.currentTimeMillis();
  }
}
