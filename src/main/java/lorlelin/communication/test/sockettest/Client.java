/*
 * Test client that keeps a TCP connection to the local Server and sends it numbered text frames.
 * The constructor starts a thread running run, which connects, publishes the output stream through
 * setDout and then only drains incoming ints. main waits until that stream exists, then writes one
 * frame per second in the layout Server reads: EVENT_CREATE, payload length, payload bytes.
 */
package lorlelin.communication.test.sockettest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

public class Client implements Runnable {
	public boolean keepRunning = false;
	private DataOutputStream dout = null;
	
	
	
	public Client() {
		keepRunning = true;
		new Thread(this,"IClient_m").start();
	}
	public synchronized void setDout( DataOutputStream dout ){
		this.dout = dout;
	}
	public synchronized DataOutputStream getDout(){
		return dout;
	}
	public  void run(){
		Socket socket = null;
		while( keepRunning ){
			if( socket != null ){
				// Closes the previous connection before each reconnect so a broken link is not
				// left open.
				try{ socket.close(); }catch( Throwable t){}
			}
			try {
				socket = new Socket( "127.0.0.1" , Server.PORT );
				socket.setSoTimeout( 20000 );
				DataInputStream din = new DataInputStream( socket.getInputStream() );
				setDout( new DataOutputStream(socket.getOutputStream()) );
				while(keepRunning){
					try{
						din.readInt();
					} catch ( InterruptedIOException iioe ){
						System.out.println( "Interupt: " ); 
					} catch ( Throwable t ) {
						t.printStackTrace();
						break;
					}
				}				
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		}
	}
	public static void main( String[] args ){
		int i = 0;
		Client client = new Client();
		DataOutputStream dout = null;
		do{
			try{
				Thread.sleep( 2000);
			} catch ( Throwable t ){}
			dout = client.getDout();
		} while ( dout == null );
		for( ; i < 500000000; i++){
			try {
				// Fetched again for every frame so writes follow the stream of the latest
				// reconnect.
				dout = client.getDout();
				byte[] data = ( "Hello World" + i ).getBytes();
				dout.writeInt(Server.EVENT_CREATE);
				dout.writeInt(data.length);
				dout.write( data );
				try{
					Thread.sleep( 1000);
				} catch ( Throwable t ){}
			} catch ( Throwable t ){
				t.printStackTrace();
			}
		}
	}
}
