/*
 * Serves one request on a connection that the selector reported as readable by taking it out of
 * selector control for a short time. The key is cancelled and the channel made blocking. One
 * '*'-terminated message is then read and echoed with ' - response' appended. Finally the channel
 * goes back to non-blocking mode and is registered again with the same attachment. A failure in
 * either mode switch closes the channel and returns.
 */
package lorlelin.communication.test.newio.proto4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class MessageHandler {

	public static void processConnection( SelectionKey key, Selector selector) {
		SelectableChannel selectableChannel = key.channel();
		
		//Cancel key reset blocking, now the thread can process data.
		try {
			key.cancel() ;
			selectableChannel.configureBlocking( true ) ;
		} catch( Throwable t ) {
			System.out.println( "Error in processConnection a: " + t ) ;
			try {
				selectableChannel.close() ;
			} catch( Throwable t1 ) {
				t1.printStackTrace();
			}
			return ;
		}
		//Selection Key registration is cancel thread can process data.
		Socket socket = ( ( SocketChannel )key.channel() ).socket() ;
		// readMessage returns null when nothing was decoded, and in that case no reply is written.
		String result = readMessage( socket ) ;
		
		if( result != null && result.length() > 0 ) {
		    writeMessage( socket, result ) ;
		}
		//Switch back to non-blocking and register with the selector again, close on failure.
		try {
			selectableChannel.configureBlocking( false ) ;
			selector.selectNow() ; //Flush cancelled keys so we can reuse channel.
			// Only OP_READ is requested here, so after its first message a connection no longer
			// reports as writable; passing the old attachment keeps the same ConnectionProcessor
			// with the channel.
			selectableChannel.register( selector, SelectionKey.OP_READ, key.attachment() ) ;
		} catch( Throwable t ) {
			// A socket that readMessage already closed fails the mode switch and ends up in this
			// branch.
			System.out.println( "Error in processConnection b: " + t ) ;
			try {
				selectableChannel.close() ;
			} catch( Throwable t1 ) {
			}
			return ; 
		}
	}

	private static String readMessage( Socket socket ) {
		String result = null ;

		try {
			DataInputStream din = new DataInputStream( socket.getInputStream()) ;

			byte [] data = new byte[1024] ;
            
			int offset = 0 ;
			int dataRead = 0 ;
			do {
				// A full 1024-byte buffer without the '*' mark is treated as an error rather than
				// read with no space left.
				if( offset == data.length ) {
					throw new IOException( "Message exceeds buffer" ) ;
				}
				//At least get a read value here -1 means its not longer connection.
				dataRead = din.read( data, offset, ( data.length - offset)) ;
				if( dataRead == -1 ) {
					throw new IOException( "No longer connected a") ;
				}
				offset += dataRead ;
				// The whole buffer is decoded after every read, so a '*' that arrives in a later
				// piece is still seen as the end.
				result = new String( data, 0, offset) ;				
			} while( result.endsWith("*") == false) ;
			System.out.println(
					"read nBytes = " + offset + 
					", fPrt: " + socket.getPort() +
					", result: " + result ) ;
		} catch( IOException e ) {
			System.out.println( "Error in readMessage: " ) ; 
			System.out.println( e ) ; 
			// On failure the socket is closed and whatever text was decoded before the failure is
			// returned, or null if nothing was.
			try {
				socket.close() ;
			} catch( Throwable t ) {
				
			}
		}
		return result ;
	}
	
    private static void writeMessage( Socket socket, String ret ) {
     	try {
    		OutputStream out = socket.getOutputStream() ;
    				
            // getBytes uses the platform default charset.
            byte [] response = ( ret + " - response").getBytes() ;
                    
            out.write( response ) ;
            out.flush() ;
    		System.out.println( "write nBytes = " + response.length ) ;
    	} catch( Exception e) {
    		e.printStackTrace();
    	}
    }
}
