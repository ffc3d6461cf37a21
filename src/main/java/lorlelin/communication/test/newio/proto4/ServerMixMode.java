/*
 * Runs a single-threaded accept-and-echo server on PORT with one selector. New connections are
 * made non-blocking, registered for read and write with a fresh ConnectionProcessor attachment,
 * and recorded in a KeyRegistry. Each readable key is handed to MessageHandler, which serves one
 * message in blocking mode and registers the channel again, after which a processor thread is
 * started. Writable keys are only logged.
 */
package lorlelin.communication.test.newio.proto4;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import lorlelin.communication.test.newio.proto4.a.KeyRegistry;

public class ServerMixMode {
    public static final int PORT = 4900 ;

    private Selector              selector = null ;
    private ServerSocketChannel   server = null ;

    /**
     * Shared by every ConnectionProcessor created in the accept branch.
     */
    private KeyRegistry           selectionKeyRegistry = null ; //Server version
    
    public ServerMixMode() {
    }

    /**
     * Initialize values in the server class.
     * @throws IOException
     * @throws UnknownHostException
     */
    public void initializeOperations() 
    throws IOException, UnknownHostException {
        System.out.println( "Initialize Server") ;

        selector = Selector.open() ;

        server = ServerSocketChannel.open() ;
        // A channel must be non-blocking before it can be registered with a selector.
        server.configureBlocking( false ) ;
        InetSocketAddress isa = new InetSocketAddress( PORT ) ;
        server.socket().bind( isa ) ;
        
        selectionKeyRegistry = new KeyRegistry() ;
    }

    /*
     * Initialize and start the server.
     * @throws IOException
     */
    public void startServer() 
    throws IOException { 
        System.out.println( "Start Server" ) ;
        // Opens the selector and binds the listening channel; both must exist before the register
        // call below.
        initializeOperations();

        System.out.println( "Application to block on select()");
        SelectionKey acceptKey = server.register( selector, SelectionKey.OP_ACCEPT );
  
        Iterator iter = null ;
        Set readyKeys = null ;
        SelectionKey key = null ;
        
        int numChannelReady = -1 ;
        // select returns zero after a 5000 ms timeout and never a negative count, so this loop
        // only ends when an exception propagates out of startServer.
        while (( numChannelReady = acceptKey.selector().select(5000)) >= 0)  { 
            //Check if there is any event available on any channel
            readyKeys = selector.selectedKeys();
            iter = readyKeys.iterator();
            
            while( iter.hasNext()) { 
                key  = (SelectionKey)iter.next(); 
                // Keys must be removed from the selected set by hand, or the selector would report
                // them again on the next pass.
                iter.remove(); 
               try {
                    //In case of a new connection.
                    if( key.isValid() && key.isAcceptable()) {
                        System.out.println( "  <> Key is Acceptable - MixMode: " + key.hashCode()) ;
                        ServerSocketChannel ssc = ( ServerSocketChannel )key.channel() ;
                        SocketChannel socket = ssc.accept() ;
                        
                        // Registration below requires non-blocking mode.
                        socket.configureBlocking( false ) ;
                        SelectionKey selectionKey = socket.register(
                                selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE,
                                new ConnectionProcessor(selectionKeyRegistry)) ;
                        // add may return an older, still valid key for a channel with the same
                        // hash code and stores that key in the attachment; the next line then
                        // overwrites it with the key just created.
                        selectionKeyRegistry.add( selectionKey ) ;
                        ( (ConnectionProcessor)selectionKey.attachment()).setSelectionKey(selectionKey) ;

                        System.out.println( "Got connection: " + 
                                selectionKey.channel().hashCode() + " = " + socket.hashCode() + 
                                " isReg:" + socket.isRegistered()) ;
                    }
                    //Readable channel
                    if( key.isValid() && key.isReadable()) {
                        System.out.println( "  <> Key is readable - MixMode: " + key.hashCode()) ;
                        
                        // processConnection cancels this key, so the writable check below is false
                        // for it on this pass.
                        MessageHandler.processConnection( key, selector) ;
                        ( (ConnectionProcessor)key.attachment()).runNow() ; //Start Processing.
                    }
                        
                    //Non - blocking socket channel handling
                    if( key.isValid() && key.isWritable()) {
                        System.out.println( "  <> Key is writable - MixMode: " + key.hashCode()) ;
                    }
                } catch( CancelledKeyException e ) {
                    // A key cancelled between the validity checks and the calls on it ends up
                    // here; only its remote port is logged.
                    System.out.println( "Cancelled Key, fPrt: " + ( (SocketChannel)key.channel()).socket().getPort()) ;                  
                }
            } 
        }
    }
    
    public static void main( String[] argv ) {
        try {
            ServerMixMode server = new ServerMixMode() ;
            server.startServer() ;
        } catch( Exception e ) {
            e.printStackTrace() ;
            // Any setup or selector failure ends the process with exit status -1.
            System.exit( -1 ) ;
        }
    }
}
