/*
 * Creates and tears down the named thread pool that LabClientWriteProcess passes to ThreadBuffer
 * and ObjectDispenser, with MIN and MAX read when start runs. Errors in either step are printed,
 * not thrown.
 */
package lorlelin.communication.client;

public class WriteProcessThreadPool
  {

    public static final String NAME = "THREAD_POOL_FOR_LAB_CLIENT_WRITE_PROCESS_M";

    /**
     * Public and not final, so a change only takes effect if made before start.
     */
    public static int MIN = 1;

    public static int MAX = 16;

    public static void start()
      {
        try
          {
            lorlelin.util.threadpool.ThreadPoolManager.createPool(NAME, MIN, MAX);
          }
        catch (Throwable t)
          {
            System.out
                .println("Error in creating THERAD_POOL_FOR_LAB_CLIENT_WRITE_PROCESS: "
                    + t);
            t.printStackTrace();
          }
      }

    public static void stop()
      {
        try
          {
            lorlelin.util.threadpool.ThreadPoolManager.terminatePool(NAME);
          }
        catch (Throwable t)
          {
            System.out
                .println("Error in terminating THERAD_POOL_FOR_LAB_CLIENT_WRITE_PROCESS: "
                    + t);
            t.printStackTrace();
          }
      }

  }
