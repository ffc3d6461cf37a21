/*
 * Checks JVM heap use on each verify call by printing used, free and total heap to standard output
 * and returning one AlertEvent. It returns 1301 or 2300 when the total heap passes its error or
 * warning limit, 2301 for a low free ratio that persists, 1300 if anything is thrown, and 3303
 * otherwise. The start time of a low-ratio period is kept between calls to space out the 2301
 * warnings.
 */
package lorlelin.communication.systemalert.server.verifier;

public class MemoryVerifier implements Verifier
{
    private int eventType = -1;

    private static final int TOTAL_MEMORY_UPPER_LIMIT_ERROR = 1400000000; // bytes
    private static final int TOTAL_MEMORY_UPPER_LIMIT_WARNING = 1200000000; // bytes
    private static final int MEMORY_RATIO_LOWER_LIMIT_WARNING = 4; // percentage
    private static final int MIN_TIME_BEFORE_INFORMING_LOW_FREE_MEMORY_RATIO = 325000; //milliseconds

    /**
     * -1 means no low-ratio period is open; otherwise it is the millisecond time when the period
     * began or was last reported.
     */
    private long lastTimeLowFreeMemory = -1;

    /**
     * The getter and setter synchronize on the instance, so calls from different threads see the
     * latest stored time.
     */
    private synchronized long getLastTimeLowFreeMemory()
    {
        return lastTimeLowFreeMemory;
    }

    private synchronized void setLastTimeLowFreeMemory(long time)
    {
        this.lastTimeLowFreeMemory = time;
    }

    /**
     * init
     *
     * @param eventType int
     */
    public void init(int eventType)
    {
       this.eventType = eventType;
    }

    /**
     * getEventType
     *
     * @return int
     */
    public int getEventType()
    {
       return this.eventType;
    }

    /**
     * terminate
     */
    public void terminate()
    {
    }

    /**
     * verify
     *
     * @return AlertEvent
     */
    public lorlelin.communication.systemalert.b.AlertEvent verify()
    {
        return doVerify();
    }

    /**
     * doVerify
     *
     * @return AlertEvent
     */
    private lorlelin.communication.systemalert.b.AlertEvent doVerify()
    {
        try
        {
            System.out.println("   =*=*=>>> JVM info: start");

            Runtime runTime = Runtime.getRuntime();

            long freeMemory = runTime.freeMemory();
            long totalMemory = runTime.totalMemory();
            // freeMemory is a long, so 100 * freeMemory is computed in long arithmetic; the
            // division truncates, so 30,000,000 free of 1,000,000,000 total gives 3, which is
            // below the 4 percent limit.
            int ratio = (int)(100 * freeMemory / totalMemory);

            System.out.println("   =*=*=>>> JVM info:  usedMemory: " + (totalMemory - freeMemory));
            System.out.println("   =*=*=>>> JVM info:  freeMemory: " + freeMemory + "    (" + ratio + "%)");
            System.out.println("   =*=*=>>> JVM info: totalMemory: " + totalMemory);

            // The size checks come first, so the ratio check runs only when the total heap is at
            // most 1,200,000,000 bytes.
            if(totalMemory > TOTAL_MEMORY_UPPER_LIMIT_ERROR)
            {
                return new lorlelin.communication.systemalert.b.AlertEvent(1301,
                                     System.currentTimeMillis(), "Extemely high total memory error: " + totalMemory);
            }
            else if(totalMemory > TOTAL_MEMORY_UPPER_LIMIT_WARNING)
            {
                return new lorlelin.communication.systemalert.b.AlertEvent(2300,
                                     System.currentTimeMillis(), "Very high total memory warning: " + totalMemory);
            }
            else if(ratio < MEMORY_RATIO_LOWER_LIMIT_WARNING)
            {
                long lasttime = getLastTimeLowFreeMemory();
                if(lasttime == -1)
                {
                    // The first low reading only records the time and falls through to the
                    // allocation test, so that call still returns 3303.
                    setLastTimeLowFreeMemory(System.currentTimeMillis());
                }
                else
                {
                    // Later low readings warn only after more than 325,000 ms since the stored
                    // time, and resetting the time then spaces further warnings by the same
                    // interval; low readings at 0, 100,000 and 400,000 ms give OK, OK and then
                    // 2301.
                    if ( (System.currentTimeMillis() - lasttime) > MIN_TIME_BEFORE_INFORMING_LOW_FREE_MEMORY_RATIO)
                    {
                        setLastTimeLowFreeMemory(System.currentTimeMillis());

                        return new lorlelin.communication.systemalert.b.AlertEvent(2301,
                                   System.currentTimeMillis(), "Low free memory ratio warning: less than " +
                                                             MEMORY_RATIO_LOWER_LIMIT_WARNING + "%");
                    }
                }
            }
            else
            {
                // A ratio at or above the limit closes the low-ratio period, so the next low
                // reading starts the wait over.
                setLastTimeLowFreeMemory(-1);
            }

            // Allocates 100 strings; if this throws, for instance OutOfMemoryError, the catch
            // below returns 1300.
            String testAllocation[] = new String[100];

            for(int i = 0;i < testAllocation.length;++i)
            {
                testAllocation[i] = new String("TEST_STRING_TEST_STRING_TEST_STRING_TEST_STRING_" + i);
            }

            for(int i = 0;i < testAllocation.length;++i)
            {
                testAllocation[i] = null;
            }

            return new lorlelin.communication.systemalert.b.AlertEvent(3303,
                                     System.currentTimeMillis(), "Memory access is OK.");
        }
        catch(Throwable t)
        {
            return new lorlelin.communication.systemalert.b.AlertEvent(1300,
                                     System.currentTimeMillis(), "Error in memory access: " + t);
        }
    }

    public static void main(String args[])
    {
        MemoryVerifier m = new MemoryVerifier();
        System.out.println("m.: " + m.doVerify().getDescription());
    }
}
