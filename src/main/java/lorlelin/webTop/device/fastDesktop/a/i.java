package lorlelin.webTop.device.fastDesktop.a;

/**
 * Listener of the window source (c): the desktop device handler gets each update packet of the
 * desktop helper program and the state of its connection.
 */
public interface i
{
    public void notifyWindowSourceMessage(byte[] data);

    public void notifyIsConnected(boolean isConnected);
}
