/*
 * Drives a test load against the mixed-mode server. main starts CLIENT_NUMBER threads, and each
 * thread repeatedly opens a connection to the local server port, sends LOOP_NUMBER messages,
 * prints each reply and closes, then pauses 3000 ms before the next round. Messages end with '*'
 * because the server reads until that mark, and the client reads until the reply ends with
 * 'response'.
 */
package lorlelin.communication.test.newio.proto4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * prototype4: ServerMixMode and a client that uses regular IO.
 */
public class ClientOldIO implements Runnable {
    public static final int REQUEST_PERIOD = 100 ;
    public static final int CLIENT_NUMBER = 1 ;
    public static final int LOOP_NUMBER = 5 ;

    public ClientOldIO() {
        // Each instance starts its own thread on construction, so creating the object is enough to
        // begin testing.
        new Thread( this, "ClientOldIO").start() ;
    }

    public void run() {
        while( true ) {
            // doTest catches its own exceptions, so a failed round never ends this loop.
            doTest() ;
            try {
                Thread.sleep(3000) ;
            } catch( Exception e ) {
            }
        }
    }

    private void doTest() {
        Socket             socket = null ;
        DataInputStream    din = null ;
        DataOutputStream   dout = null ;

        try {
            socket = new Socket("127.0.0.1", ServerMixMode.PORT) ;
            din = new DataInputStream(socket.getInputStream()) ;       
            dout = new DataOutputStream( socket.getOutputStream()) ;

            byte [] readData = new byte[1024] ;
            String msg = "Hello World Old " ;

            for( int i=0; i < LOOP_NUMBER; i++ ) {
                // For i = 2 this sends 'Hello World Old 2 *', and the server answers 'Hello World
                // Old 2 * - response'.
                dout.write(( msg + i + " *").getBytes()) ;
                dout.flush() ;
                readData = new byte[1024] ;
                int nBytes = 0 ;
                int readTotal = 0 ;
                String result = null ;
                do {
                    // Each read appends after the bytes already received, because one reply may
                    // arrive in several pieces; -1 means the server closed the stream, and the
                    // partial text is printed as it is.
                    nBytes = din.read( readData, readTotal, (readData.length - readTotal)) ;
                    if( nBytes == -1 ) {
                        break ;
                    }
                    readTotal += nBytes ;
                    result = new String(readData, 0, readTotal) ;
                } while( result.endsWith("response") != true ) ;
                System.out.println( "Got: " + new String(readData, 0, readTotal)) ;
                Thread.sleep( REQUEST_PERIOD) ;
            }
            din.close() ;
            dout.close() ;
            socket.close() ;

            System.out.println( "Close Connection, fPort: " + socket.getLocalPort()) ;
        } catch( Exception e ) {
            System.out.println( "Error in doTest: " + e) ;
        }
    }

    public static void main( String[] argv ) {
        for( int client=0; client < CLIENT_NUMBER; client++ ) {
            new ClientOldIO() ;
        }
    }

}
