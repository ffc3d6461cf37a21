package lorlelin.webTop.device.fastDesktop.a;

/**
 * Manager of the desktop helper program (WindowSourceDLLWrapper.exe) that the desktop device handler
 * starts in the active session: the channel index it is started with, the Windows settings it changes
 * while a desktop is shown (full-window drag, key delay) and the packets it sends back over the
 * device application's channel. The helper and those settings are devices of the host; here they are
 * a plain stand-in that keeps the state, and the helper's packets go on to the window source (WindowSource).
 */
public class DesktopExecutableManager
{
    private static int activeDesktopChannelIndex = 0;
    private static boolean isDesktopExecutableRunning = false;

    private static boolean dragFullWindows = true;
    private static boolean savedDragFullWindows = true;
    private static int keyDelay = 1;
    private static int savedKeyDelay = 1;

    public static synchronized void incrementActiveDesktopChannelIndex()
    {
        activeDesktopChannelIndex++;
        isDesktopExecutableRunning = true;
    }

    public static synchronized int getActiveDesktopChannelIndex()
    {
        return activeDesktopChannelIndex;
    }

    /** Stops the helper and puts back the settings it changed; true when it is closed. */
    public static synchronized boolean closeDesktopExecutable()
    {
        if (isDesktopExecutableRunning)
        {
            dragFullWindows = savedDragFullWindows;
            keyDelay = savedKeyDelay;
        }
        isDesktopExecutableRunning = false;
        return true;
    }

    public static synchronized void saveStateOfDragFullWindows()
    {
        savedDragFullWindows = dragFullWindows;
    }

    /** Outlines only while dragging, so fewer regions change on the remote desktop. */
    public static synchronized void setStateOfDragFullWindows()
    {
        dragFullWindows = false;
    }

    public static synchronized void saveStateOfKeyDelay()
    {
        savedKeyDelay = keyDelay;
    }

    public static synchronized void setStateOfKeyDelay()
    {
        keyDelay = 0;
    }

    /**
     * Round-trip time in ms of a ping to the device application (0) or through it to the helper (1);
     * -1 while no helper is running.
     */
    public static long getPingTime(int destination)
    {
        if (!isDesktopExecutableRunning)
        {
            return -1;
        }
        long start = System.currentTimeMillis();
        WindowSource.getWindowSourceInstance().getIsConnected();
        return System.currentTimeMillis() - start;
    }

    /** A packet of the helper, in order, from the device application's channel. */
    public static void notifyPendingMessage(byte[] packet)
    {
        WindowSource.getWindowSourceInstance().notifyDesktopData(packet);
    }
}
