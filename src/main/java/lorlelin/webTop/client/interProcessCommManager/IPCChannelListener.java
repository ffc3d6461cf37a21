/*
 * Receiver of messages read from an IPC channel; IPCRouter and IPCTestClient implement it.
 */
package lorlelin.webTop.client.interProcessCommManager;

public interface IPCChannelListener {
    public void dataReadFromChannel(IPCXMLMessage message);
}
