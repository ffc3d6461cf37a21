/*
 * Contract for monitor agents that exchange Packets; the negative constants name the built-in
 * agent kinds.
 */
package lorlelin.communication.monitor;

import java.io.IOException;

public interface Agent {
  public final static int CONNECTION_SERVER_AGENT=-1;
  public final static int DB_AGENT=-2;
  public final static int JNI_AGENT=-3;
  
  public Packet readPacket();
  public void writePacket(Packet p) throws IOException;


}
