/*
 * Creates one Protocol instance, which may fail with any Exception.
 */
package lorlelin.communication.server.nio;

public interface ProtocolFactory
{
   /**
    * Creates a new protocol instance.
    *
    * @throws Exception if an error occurs
    */
   Protocol open() throws Exception;
}
