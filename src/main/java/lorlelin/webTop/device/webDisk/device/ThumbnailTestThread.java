package lorlelin.webTop.device.webDisk.device;

/**
 * This class contains a test loop that hammers ThumbnailGeneratorWithNativeTools in a thread.
 */
public class ThumbnailTestThread implements Runnable{

    /**
     * Constructing an instance starts the test thread immediately.
     */
    public ThumbnailTestThread() {
        Thread understudy = new Thread( this, "ThumbnailTest" );
        understudy.start();
    }

    public void run()
    {
        // Never exits; test() is called again with no pause.
        while (true)
        {
            System.out.println(" ######## " + " start ThumbnailGeneratorWithNativeTools.test() .....");
            ThumbnailGeneratorWithNativeTools.test();
        }
    }

}
