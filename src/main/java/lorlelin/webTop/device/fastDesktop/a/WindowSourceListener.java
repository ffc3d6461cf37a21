package lorlelin.webTop.device.fastDesktop.a;

/**
 * Listener of the window source (WindowSource): the desktop device handler gets each update packet of the
 * desktop helper program and the state of its connection.
 */
public interface WindowSourceListener
{
    public void notifyWindowSourceMessage(byte[] data);

    public void notifyIsConnected(boolean isConnected);
}
