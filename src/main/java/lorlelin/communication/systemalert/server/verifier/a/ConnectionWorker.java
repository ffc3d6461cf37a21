/*
 * Serves one accepted agent connection on its own thread. It sends the got-connected code five
 * times, reads one request int, and for the system alert test code lets AlertAgent.doVerify write
 * the reply. Any other request gets no reply. The socket is closed in every case.
 */
package lorlelin.communication.systemalert.server.verifier.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ConnectionWorker implements Runnable {

	private Socket           socket    = null;
	AlertAgent               agent     = null;

	public ConnectionWorker( Socket inSocket, AlertAgent alertAgent ) {
		// On a null argument or a failed timeout setup, no thread is started and the fields stay
		// null.
		if( alertAgent == null ) return;
		if( inSocket == null ) return;
		if ( init( inSocket ) == false ) return;

		agent = alertAgent;
		socket = inSocket;
		new Thread( this, "AlertAgentServerWorker" ).start();
	}
    //=========================================================================================
	private boolean init( Socket inSocket ) {
		try {
			// Limits each blocking read, so a client that stays silent ends the worker after 50 s.
			inSocket.setSoTimeout( AlertAgent.SOCKET_TIMEOUT );
		} catch (Exception e) {
			// The socket is closed here because no worker thread will take it over.
			try { inSocket.close(); } catch (Exception ex ) {}
			return false;
		}
		return true;
	}
	//=========================================================================================

	public void  run() {
		DataInputStream      din = null;
		DataOutputStream     dout = null;

		try	{
			//--------------------------------------------------------
			din = new DataInputStream( socket.getInputStream() );
			dout = new DataOutputStream( socket.getOutputStream() );
			//--------------------------------------------------------

			// "got connected" handshake signal, sent five times
			dout.writeInt( -90000 );
			dout.writeInt( -90000 );
			dout.writeInt( -90000 );
			dout.writeInt( -90000 );
			dout.writeInt( -90000 );


			// Any value other than the test request skips the reply and goes straight to closing.
			int handshake = din.readInt();

			// system alert test request
			if( handshake == -90002 ){
				System.out.println( "SYSTEM_ALERT_TEST 10" );
				boolean status = agent.doVerify( dout, socket );
				System.out.println( "SYSTEM_ALERT_TEST 20: " + status );
			}

		}catch( Exception e )	{ e.printStackTrace(); }

		// These closes run after the try block whether or not it failed.
		try { if( din != null )  din.close(); } catch(Exception e) {	}
		try { if( dout != null ) dout.close(); } catch(Exception e) {	}
		try { if( socket != null )  socket.close();  } catch(Exception e) { }
	}
}
