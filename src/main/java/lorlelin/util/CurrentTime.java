/*
 * Keeps a cached wall-clock time that a daemon thread refreshes about once a second, so get()
 * reads a field instead of the system clock. The first call to get() or displayTime() creates the
 * single instance and starts its thread. stop() sets the time to 0 and tells the loop to end; the
 * instance stays, so later get() calls return 0 and never restart the thread. With display on, the
 * loop prints the date to standard output roughly every ten seconds.
 */
package lorlelin.util;

import java.util.Date;

public class CurrentTime
    implements Runnable
{
    private long    now                                 = 0;
    private boolean keepRunning                         = true;
    private boolean displayTime                         = false;
    /**
     * run compares with strict greater-than, so a print needs more than 9999 ms since the last
     * one.
     */
    private static final int DISPLAY_PERIOD = 9999;

    //Singleton
    private static CurrentTime ct = null;
    public static long get()
    {
        if (ct == null) ct = new CurrentTime();
        return ct.getTime();
    }
    public static void displayTime (boolean status)
    {
        get();
        if (ct != null)
            ct.setDisplayTime(status);
    }
    public static void stop()
    {
        if (ct != null)
        {
            // Zeroed right away so callers see 0 without waiting up to a second for the thread to
            // notice the stop.
            ct.setTime(0);           //look proper to caller
            ct.setKeepRunning(false);
        }
    }
    
    public CurrentTime ()
    {
        now = System.currentTimeMillis();
        Thread thread = new Thread (this, "Current Time");
        // Daemon, so this thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
    private synchronized boolean isDisplayTime()
    {
        return displayTime;
    }
    private synchronized void setDisplayTime(boolean displayTime)
    {
        this.displayTime = displayTime;
    }
    private synchronized boolean isKeepRunning()
    {
        return keepRunning;
    }
    private synchronized void setKeepRunning(boolean keepRunning)
    {
        this.keepRunning = keepRunning;
    }
    private synchronized long getTime()
    {
        return now;
    }
    private synchronized void setTime(long nowL)
    {
        now = nowL;
    }
    public void run()
    {
        long newTime = 0;
        long lastDisplay = 0;
        while (isKeepRunning())
        {
            // Sets the resolution of the cached time: a value from get() can be up to about one
            // second old.
            try{Thread.sleep(1000);} catch (Throwable t){};
            newTime = System.currentTimeMillis();
            setTime(newTime);
            
            if (isDisplayTime())
            {
                // lastDisplay starts at 0, so the first pass with display on prints at once.
                if ((newTime - lastDisplay) > DISPLAY_PERIOD)
                {
                    lastDisplay = newTime;
                    System.out.println ("Current Time: "+ new Date(newTime));
                }
            }
        }
        setTime(0);
        System.out.println ("Current Time Thread Done");
    }
    /**
     * Runs for about 25 seconds (50 × 500 ms), then shows that get() returns 0 after stop().
     */
    public static void main(String[] args)
    {
        displayTime(true);
        for (int i=0; i<50; i++)
        {
            try{Thread.sleep(500);} catch (Throwable t){};
            System.out.println ("time: "+get());
        }
        stop();
        System.out.println ("stop * * *");
        System.out.println ("time: "+get());
        System.out.println ("time: "+get());
        System.out.println ("time: "+get());
    }
}
