/*
 * Callback that is given a single local connection info record.
 */
package lorlelin.communication.server.localdiscovery;

public interface ConnStatusListener {

    public void modifyStatus(LocalConnectionInfo info);
}
