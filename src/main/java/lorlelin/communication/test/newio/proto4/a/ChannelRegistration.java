/*
 * Wraps one client SocketChannel and its socket so the channel can be taken out of selector
 * control. unregister acts only when the given key's channel has the same hash code as the wrapped
 * channel. It then cancels the key, switches the channel to blocking mode and clears the
 * registered flag. Errors are printed, not thrown.
 */
package lorlelin.communication.test.newio.proto4.a;

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class ChannelRegistration {
	private SocketChannel socketChannel = null ;
	private Socket socket = null ;
	private SelectionKey key = null ;
	private Vector registree = null ;
	private boolean isRegistered = false ;
	
	public ChannelRegistration( SocketChannel socketChannelL ) {
		socketChannel = socketChannelL ;
		socket = socketChannel.socket() ;
		registree = new Vector( 2, 2 ) ;
	}
	
	public synchronized void unregister( SelectionKey key, int registreeID ) {
		try {
		    if( key.channel().hashCode() == socketChannel.hashCode()) {
		    	key.cancel() ;
		    	key.channel().configureBlocking( true ) ;
		    	isRegistered = false ;
		    }
		} catch( Throwable t ) {
			System.out.println( "Error in unregister: " + t ) ;
		}
	}
	
	public SocketChannel getSocketChannel() {
		return socketChannel ;
	}
	public Socket getSocket() {
		return socket ;
	}
}
