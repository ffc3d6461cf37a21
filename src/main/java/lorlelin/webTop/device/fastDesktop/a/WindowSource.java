package lorlelin.webTop.device.fastDesktop.a;

import com.priritia.communication.Message;

import lorlelin.nativeCode.WindowSourceNative;

/**
 * The window source: the device side's end of the desktop helper program (WindowSourceDLLWrapper.exe,
 * started by DesktopExecutableManager in the active session), which captures the screen and plays the viewers' input.
 * The helper and its DLL are devices of the host and are not part of this build. This is a plain
 * stand-in for them: the helper's packets reach it through DesktopExecutableManager.notifyPendingMessage and are handed to
 * the listener while the window is open and updates are on; requests meant for the helper (input,
 * colour depth, Ctrl-Alt-Del) are kept as state only.
 */
public class WindowSource
{
    private static WindowSource windowSourceInstance;

    private WindowSourceListener listener;
    private volatile boolean isWindowOpen = false;
    private volatile boolean isSendingUpdates = false;
    private volatile boolean isPendingRegionManagerPaused = false;
    private volatile boolean isPendingRestart = false;
    private int bitsPerColor = 3;
    private Message lastInputMessage;

    /** Loads the desktop helper's library; false where the host has none. */
    public static boolean loadLibrary()
    {
        return WindowSourceNative.loadLibrary();
    }

    public static synchronized WindowSource getWindowSourceInstance()
    {
        if (windowSourceInstance == null)
        {
            windowSourceInstance = new WindowSource();
        }
        return windowSourceInstance;
    }

    public void setWindowSourceListener(WindowSourceListener listener)
    {
        this.listener = listener;
    }

    /** Connects to the helper's desktop window; true once it is open. */
    public boolean openDesktop()
    {
        isWindowOpen = true;
        if (listener != null)
        {
            listener.notifyIsConnected(true);
        }
        return true;
    }

    public boolean isWindowOpen()
    {
        return isWindowOpen;
    }

    public boolean getIsConnected()
    {
        return isWindowOpen;
    }

    public void startSendingUpdates()
    {
        isSendingUpdates = true;
    }

    public void closeWindow()
    {
        boolean wasOpen = isWindowOpen;
        isWindowOpen = false;
        isSendingUpdates = false;
        if (wasOpen && (listener != null))
        {
            listener.notifyIsConnected(false);
        }
    }

    /** A viewer's input message (ids 0x18180 to 0x18191) with the control level its user has. */
    public void processMessage(Message message, int allowedControlLevel)
    {
        lastInputMessage = message;
    }

    public void simulateCtlAltDel()
    {
    }

    public void setBitsPerColor(int bitsPerColor)
    {
        this.bitsPerColor = bitsPerColor;
    }

    public int getBitsPerColor()
    {
        return bitsPerColor;
    }

    /** While paused (the viewers' queue is full) the helper's updates are held back. */
    public void pausePendingRegionManager(boolean isPaused)
    {
        isPendingRegionManagerPaused = isPaused;
    }

    /** Asks the helper to send the whole desktop again (a new viewer came). */
    public void raisePendingRestartFlag()
    {
        isPendingRestart = true;
    }

    /** One packet of the helper program: passed on to the listener while updates are on. */
    void notifyDesktopData(byte[] data)
    {
        WindowSourceListener currentListener = listener;
        if (isWindowOpen && isSendingUpdates && !isPendingRegionManagerPaused && (currentListener != null))
        {
            isPendingRestart = false;
            currentListener.notifyWindowSourceMessage(data);
        }
    }
}
