/*
 * Produces randomized exponential backoff delays. Each getProgressiveRandomWaitTime call returns
 * growthUnit times a random integer from 1 to 2^growthMultiplier, then raises that exponent until
 * it reaches maxGrowthMultiplier. reset drops the exponent back to 0.
 */
package lorlelin.communication.util;

public class BackoffGenerator
{
  private int growthUnit;
  private int maxGrowthMultiplier;
  private int growthMultiplier;

  private int MAX_ALLOWABLE_GROWTH_UNIT = 1000000000;
  private int MAX_ALLOWABLE_GROWTH_MULTIPLIER = 24;

  private long lastWaitTime;
  public BackoffGenerator(int growthUnitL, int maxGrowthMultiplierL) throws Exception
  {
    if (growthUnitL <= 0 || growthUnitL > MAX_ALLOWABLE_GROWTH_UNIT)
    {
      throw new Exception("Invalid Growth Unit.");
    }
    if (maxGrowthMultiplierL < 0 || maxGrowthMultiplierL > MAX_ALLOWABLE_GROWTH_MULTIPLIER)
    {
      throw new Exception("Invalid Growth Multiplier.");
    }
    growthUnit = growthUnitL;
    maxGrowthMultiplier = maxGrowthMultiplierL;
    reset();
  }



  public static long getRandomWaitTime(int growthUnitL, int numOfChoicesL)
  {
    return growthUnitL * getRandomLong(1, numOfChoicesL);
  }

  public long getProgressiveRandomWaitTime() throws Exception
  {
    // With a unit of 100, successive calls give 100, then 100 or 200, then 100 to 400, and so on.
    long numOfRandomChoices = getRandomLong(1,(long)Math.pow(2, growthMultiplier));
    if (growthMultiplier < maxGrowthMultiplier)
    {
      growthMultiplier++;
    }
    return numOfRandomChoices * growthUnit;
  }

  public void reset()
  {
    growthMultiplier = 0;
  }

  private static long getRandomLong(long start, long end)
  {
    // Rounding a scaled random makes both ends reachable, each half as likely as the inner values.
    return Math.round( (end-start) * Math.random() ) + start;
  }
}
