/*
 * Callback that a probe calls with a lab client once connected.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.p;

public interface ProberWANListener
{
    public void informP2PLabClient(p labClient);
}
