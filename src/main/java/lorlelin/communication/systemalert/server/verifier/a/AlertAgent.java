/*
 * Runs three verifiers (database, disk and memory), serializes their combined alert events with
 * Java object serialization, and writes them to a socket stream as one length-prefixed block. A
 * single shared instance, created lazily by get(), owns the verifiers. The constructor initialises
 * the verifiers, doVerify runs them on each request, and terminate shuts them down. On the wire, a
 * result is sent as its byte length followed by the bytes, or as CODE_NULL_RESULT alone when there
 * is nothing to send.
 */
package lorlelin.communication.systemalert.server.verifier.a;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import lorlelin.communication.systemalert.b.AlertEvent;
import lorlelin.communication.systemalert.server.verifier.DatabaseVerifier;
import lorlelin.communication.systemalert.server.verifier.DiskVerifier;
import lorlelin.communication.systemalert.server.verifier.MemoryVerifier;
import lorlelin.communication.systemalert.server.verifier.VerifierUtil;

public class AlertAgent {

	/**
	 * Written in place of a length when there is no serialized result; it is negative so it can
	 * never be read as a byte count.
	 */
	public static final int CODE_NULL_RESULT           = -1;
	/**
	 * Negative status that AlertAgentClient turns into a "requesting address is not local" alert
	 * event.
	 */
	public static final int CODE_NON_LOCAL_AGENT_REQUEST = -2;

    /**
     * Read timeout in milliseconds: ConnectionWorker uses it as is, and the client multiplies it
     * by the attempt number.
     */
    public static final int SOCKET_TIMEOUT = 50000;

	private DatabaseVerifier            databaseVerifier = null;
	private DiskVerifier                diskVerifier     = null;
	private MemoryVerifier              memoryVerifier   = null;

	private static AlertAgent  alertAgent = null;
	//===============================================================================================
	public AlertAgent() {
		init();
	}
	//===============================================================================================
	private void init() {
		databaseVerifier = new DatabaseVerifier();
		databaseVerifier.init( 1 );

		diskVerifier = new DiskVerifier();
		diskVerifier.init( 2 );

		memoryVerifier = new MemoryVerifier();
		memoryVerifier.init( 3 );
	}
	//===============================================================================================
	public static AlertAgent get() {
		// The first call builds the instance and its verifiers, and later calls return that same
		// object, so the verifiers are initialised only once.
		if( alertAgent == null ) {
			alertAgent = new AlertAgent();
		}
		return alertAgent;
	}
	//===============================================================================================
	public void terminate() {
		// Each verifier is terminated only if its field was set.
		if( databaseVerifier != null ) 	databaseVerifier.terminate();
		if( diskVerifier != null )      diskVerifier.terminate();
		if( memoryVerifier != null )    memoryVerifier.terminate();
	}
    //===============================================================================================
	private AlertEvent[] verify() {
		return VerifierUtil.verify( databaseVerifier, diskVerifier, memoryVerifier );
	}
	//===============================================================================================
	private byte[] flattenResult( AlertEvent[] events ) {
		   // Null events stay null, which makes doVerify send CODE_NULL_RESULT.
		   if( events == null ) return null;

		   byte[] result = null;
		   try {
			   ByteArrayOutputStream   bout = new ByteArrayOutputStream();
			   ObjectOutputStream     oout = new ObjectOutputStream( bout );
			   // The whole array is written as one object, and the client decodes it with
			   // AlertEvent.readArray.
			   oout.writeObject( events );
			   oout.flush();

			   result = bout.toByteArray();
			   oout.close();
			   bout.close();
		   } catch( Exception e ) {
			   // If serialization fails before toByteArray, result stays null and the caller
			   // reports CODE_NULL_RESULT instead of partial bytes.
			   e.printStackTrace();
		   }
		   return result;
	}

	//===============================================================================================
	public boolean doVerify(  DataOutputStream dout, Socket socket ) {
		// Returns true once the reply is flushed; any Throwable, including one thrown by a
		// verifier, is printed and gives false.
		try	{
			byte[] result = flattenResult( verify() );

	        if( result == null )   {
	        	   dout.writeInt( CODE_NULL_RESULT );
	        }else	{
	        	  // The length prefix lets the client allocate and readFully exactly that many
	        	  // bytes; for example, a 300-byte result is sent as the int 300 followed by 300
	        	  // bytes.
	        	  dout.writeInt( result.length );
	        	  dout.write( result );
	        }
	        dout.flush();
	        return true;

		} catch( Throwable e ) {
			e.printStackTrace();
			return false;
		}
	}

}
