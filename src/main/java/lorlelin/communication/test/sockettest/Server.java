/*
 * Test server that accepts one connection at a time on PORT and prints the frames it receives. The
 * constructor starts a thread running run. run reopens the listening socket, accepts a client and
 * reads commands until an error other than a read timeout, then starts over. Only EVENT_CREATE is
 * decoded, by reading a length and passing it to readBytes.
 */
package lorlelin.communication.test.sockettest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {
	public static final int PORT =2588;
	public static final int EVENT_CREATE = 1;
	public static final int EVENT_MODIFY = 5;
	private boolean keepRunning = false;
	public Server() {
		keepRunning = true;
		new Thread(this,"IServer_m").start();
		
	}
	
	public void run(){
		ServerSocket serverSocket = null;
		Socket socket = null;
		while(keepRunning){
			try {
				if( serverSocket != null ){
					try{ serverSocket.close(); } catch( Throwable t ){}
					serverSocket = null; 
				}
				serverSocket = new ServerSocket( PORT );
				socket = serverSocket.accept();
				// A 20-second read timeout surfaces as InterruptedIOException, which is logged
				// before the same connection is read again.
				socket.setSoTimeout( 20000 );
				DataInputStream din = new DataInputStream( socket.getInputStream() );
				new DataOutputStream(socket.getOutputStream());
				while(keepRunning){
					try{
						int command = din.readInt();
						switch ( command ){
							case EVENT_CREATE:{
								int size =  din.readInt();
								byte[] data = readBytes(din, size);
								System.out.println( "event: " + command );
								System.out.println( "data l: " + size + " d:" + new String( data ));
								break;
							}
						}
					} catch ( InterruptedIOException iioe ){
						System.out.println( "Interupt: " );
					} catch ( Throwable t ) {
						t.printStackTrace();
						// Any other failure, such as the client closing, leaves the inner loop so
						// the outer loop reopens the listening socket.
						break;
					}
				}	
				
			} catch ( Throwable t ){
				t.printStackTrace();
				continue;
			}
		}
	}

	private static byte[] readBytes( DataInputStream in, int count ) throws IOException {
		if( count < 0 ){
			throw new IOException( "Invalid size: " + count );
		}
		// Initial capacity is capped at 8192 so a huge claimed size does not preallocate; a count
		// of 20000 arrives in reads of at most 8192, 8192 and 3616 bytes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( Math.min( count, 8192 ) );
		byte[] chunk = new byte[8192];
		int remaining = count;
		while( remaining > 0 ){
			int read = in.read( chunk, 0, Math.min( chunk.length, remaining ) );
			if( read < 0 ){
				throw new EOFException();
			}
			buffer.write( chunk, 0, read );
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	public static void main( String[] args ){
		new Server();
	}
}
