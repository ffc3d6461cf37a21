/*
 * Callback that receives an array of local connection info records.
 */
package lorlelin.communication.server.localdiscovery;

public interface ConnLocalInfoListener {

    public void receiveConnLocalInfo(LocalConnectionInfo[] infos);
}
