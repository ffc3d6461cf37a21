package lorlelin.communication.test.newio.proto4.a;

import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Vector;
import lorlelin.communication.test.newio.proto4.ConnectionProcessor;

/**
 * Holds at most one key per channel, matched by channel hash code. A newer key replaces the stored
 * one only once the stored key is invalid.
 */
public class KeyRegistry {
	private Vector keys = null ;
	
	public KeyRegistry() {
		// Starts with room for 8192 keys and grows by 8192.
		keys = new Vector( 8192, 8192 ) ;
	}
	
	/**
	 * The returned key may be an earlier valid key rather than keyL. The processor update happens
	 * outside the lock.
	 */
	public SelectionKey add( SelectionKey keyL ) {
		SelectionKey key = addInternal( keyL ) ;
		// Reset Selection Key.
		( ( ConnectionProcessor ) key.attachment() ).setSelectionKey( key ) ;
		return key ;
	}
	
	private synchronized SelectionKey addInternal( SelectionKey keyL ) {
		SelectionKey key = null ;
		for( int i=0; i < keys.size(); i++ ) {
			key = (SelectionKey)keys.elementAt(i) ;
			//Check if socket matches.
			if( key.channel().hashCode() == keyL.channel().hashCode()) {
				//If the keys hash are equal the surely the same.
				if( key.hashCode() == keyL.hashCode()) {
					return key ;
				}
				//If the current one is valid then return it. Its not a replacement.
				if( key.isValid()) {
					return key ;
				}
				//Replace the stale key in the set with the given one.
				keys.setElementAt( keyL, i ) ;
				return keyL ;
			}
		}
		keys.addElement( keyL ) ;
		return keyL ;
	}
	
	public synchronized void remove( SelectionKey keyL ) {
		SelectionKey key = null ;
		for( int i=0; i < keys.size(); i++ ) {
			key = (SelectionKey)keys.elementAt( i ) ;
			//Check if socket matches.
			if( key.channel().hashCode() == keyL.channel().hashCode()) {
				keys.removeElementAt( i ) ;
				return ;
			}
		}
	}
	
	/**
	 * Brings the processor's key in line with the registry, then takes the channel off the
	 * selector for blocking use.
	 */
	public Socket getBlockingSocket( ConnectionProcessor connectionProcessor, int borrowerID ) {
		SelectionKey key = addInternal( connectionProcessor.getSelectionKey()) ;
		connectionProcessor.setSelectionKey( key ) ;
		return unregisterFromSelector( key, borrowerID ) ;
	}

	/**
	 * A valid key is cancelled and its channel made blocking. An invalid key only has the borrower
	 * recorded. Returns null when cancel or the mode switch throws.
	 */
	private synchronized Socket unregisterFromSelector( SelectionKey key, int borrowerID ) {
		//Cancel key reset blocking, now the thread can process data.
		if( key.isValid()) {
			try {
				key.cancel() ;
				key.channel().configureBlocking( true ) ;
				( ( ConnectionProcessor )key.attachment()).getChannelStatus().add( borrowerID ) ;
				return ( ( SocketChannel )key.channel()).socket() ;
			} catch( Throwable t ) {
				System.out.println( "Error in processConnection a: " + t ) ;
			}
		} else {
			( ( ConnectionProcessor )key.attachment()).getChannelStatus().add( borrowerID ) ;
			return ( ( SocketChannel )key.channel()).socket() ;
		}
		return null ;
	}

}
