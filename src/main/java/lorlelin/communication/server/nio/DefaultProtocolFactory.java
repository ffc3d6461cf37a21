/*
 * Supplies a fresh DefaultProtocol on each open call, so each connection gets its own echo state
 * and sending handler.
 */
package lorlelin.communication.server.nio;

public class DefaultProtocolFactory implements ProtocolFactory
{
   /** Creates a new instance of DefaultProtocolFactory. */
   public DefaultProtocolFactory()
   {
   }

   // ProtocolFactory implementation -------------------------------

   public Protocol open() throws Exception
   {
   	   return new DefaultProtocol();
   }
}
