package com.priritia.fileSystem.implementations.f;

/**
 * runs the notifications of the simulated file system in a thread
 */
public class NotificationRunner implements Runnable
{
    private NotificationFileSystem fileSystem = null;

    /**
     * Constructor
     * 
     * @param fileSystem
     */
    NotificationRunner(NotificationFileSystem fileSystem)
    {
        this.fileSystem = fileSystem;
    }

    /**
     * 
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        //start offline/online notifications
        sleep(15000);
        // The first root notification comes 15 s after start; the second comes 5 s after that.
        this.fileSystem.notifyRoot();
        sleep(5000);
        this.fileSystem.notifyRoot();

        //other notifications
        while (true)
        {
            sleep(5000);
            this.fileSystem.notifyChange();
        }
    }

    /**
     * sleeps the given time, ignoring interruptions
     * 
     * @param millis
     */
    private void sleep(long millis)
    {
        try
        {
            // An interrupt only cuts this wait short.
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            //nothing to do
        }
    }

}
