/*
 * Listens on a port in a background daemon thread and hands each accepted socket to a
 * ConnectionWorker bound to the shared AlertAgent. The constructor creates the agent before
 * starting the thread. terminate stops the agent, clears keepRunning and closes the server socket
 * so that the accept loop ends.
 */
package lorlelin.communication.systemalert.server.verifier.a;

import java.net.ServerSocket;

public class AlertAgentServer implements Runnable {

	 private int  port = -1;
	 private boolean keepRunning = false;

	 private ServerSocket server = null;

	 // ===============================================================================================
	 // ===============================================================================================
	 public AlertAgentServer( int port ) {
		 // Creates the shared agent and its verifiers before any connection can arrive.
		 AlertAgent.get();

		 this.port = port;
		 keepRunning = true;

		 Thread thread = new Thread( this, "AlertAgentServer" );
		 // As a daemon thread, it does not keep the JVM running.
		 thread.setDaemon( true );
		 thread.start();
    }
	 // ===============================================================================================
	 // ===============================================================================================
	public void terminate() {
		try { AlertAgent.get().terminate(); } catch( Exception e ) {  e.printStackTrace(); }

		keepRunning = false;

		try { if( server != null ) server.close();  } catch( Exception e ) { e.printStackTrace(); }
    }
	 //===============================================================================================

	 private void acceptConnection( ServerSocket server ) {
		 // accept times out every 30 s; the exception is swallowed and the loop checks keepRunning
		 // again. terminate therefore takes effect within about 30 s, or at once when closing the
		 // socket makes accept throw.
		 while( keepRunning ) {
			  try {
				   new ConnectionWorker( server.accept(),  AlertAgent.get() );
			  } catch( Throwable e ) {

			  }
	      }
	 }
	 //===============================================================================================
	 public void run() {
    	 try	{
             server = new ServerSocket( port );
             server.setSoTimeout( 30000 );
         } catch( Exception e )	{
            e.printStackTrace();
            // If binding fails, terminate clears keepRunning, so the accept loop below never runs
            // with a null server.
            terminate();
         }
         acceptConnection( server );
     }
}
