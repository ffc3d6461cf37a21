/*
 * Holds per-connection state that travels as the selection key's attachment. The current key has
 * synchronized accessors because KeyRegistry may replace it, and a ChannelStatus records borrower
 * IDs. runNow starts a fresh thread on every call, and run only prints a marker.
 */
package lorlelin.communication.test.newio.proto4;

import java.nio.channels.SelectionKey;
import lorlelin.communication.test.newio.proto4.a.ChannelStatus;
import lorlelin.communication.test.newio.proto4.a.KeyRegistry;

public class ConnectionProcessor implements Runnable{
    private ChannelStatus channelStatus = null ;
    private KeyRegistry   keyRegistry = null ;
    
    private SelectionKey    selectionKey = null ;
    
    public ConnectionProcessor( KeyRegistry keyRegistryL ) {
        keyRegistry = keyRegistryL ;
        channelStatus = new ChannelStatus() ;
    }
    
    public synchronized void setSelectionKey( SelectionKey selectionKey ) {
        this.selectionKey = selectionKey ;
    }
    
    public synchronized SelectionKey getSelectionKey() {
        return selectionKey ;
    }
    
    public ChannelStatus getChannelStatus() {
        return channelStatus ;
    }
    
    public void runNow() {
        new Thread( this, "ConnectionHandler").start() ;        
    }
    
    public void run() {
        System.out.println( "BBBB: " );
    }
}
