/*
 * Connects to an alert agent, sends a system alert test request and turns the reply into
 * AlertEvent objects, making up to five attempts. Each attempt opens a new socket, writes the
 * request code, discards four handshake ints and checks a fifth for the got-connected code. It
 * then reads either a length or a status code, and for a positive length it reads and deserializes
 * that many bytes. Failures are never thrown to the caller; they come back as single alert events.
 * traceMessage records the last step reached, so an exception report shows where the attempt
 * stopped.
 */
package lorlelin.communication.systemalert.server.verifier.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

import lorlelin.communication.systemalert.b.AlertEvent;

public class AlertAgentClient {

  //===========================================================================================================
  public static AlertEvent[] verify( String agentAddress, int agentPort ) {
	  String traceMessage = "None";
	  // Collects the steps across attempts: each failed attempt appends "Tried=n: step | ", so the
	  // final exception event lists where every attempt failed.
	  String finalTraceMessage = "none";

	  AlertEvent[]                     result = null;

      Socket              socket  = null;
      DataInputStream     din = null;
      DataOutputStream    dOut = null;

      int MaxTry = 5;

      for( int i=0; i<MaxTry; i++ ) {
          int handShake = -999;
          boolean connected = false;
    	  try {
        	   traceMessage = " Try to open Socket(" + agentAddress + "," + agentPort + ")";
        	   socket = new Socket( agentAddress, agentPort );
               // The timeout grows with each attempt: 50000 ms on the first, 100000 on the second,
               // up to 250000 on the fifth.
               socket.setSoTimeout( AlertAgent.SOCKET_TIMEOUT * (i+1) );

               traceMessage = " Try to open DataInputStream";
               din = new DataInputStream( socket.getInputStream() );

               traceMessage = " Try to open DataOutputStream";
               dOut = new DataOutputStream( socket.getOutputStream() );

               traceMessage = " Try to dout.writeInt(Communications.HANDSHAKE_CONNECTION_INFO_SYSTEM_ALERT_TEST )";
               // system alert test request
     		   dOut.writeInt( -90002 );
               dOut.flush();

     		  traceMessage = " Try to read hand shake signal 1";
     		   // The worker writes its handshake code five times; these four reads skip the first
     		   // four copies, and the fifth is checked below.
     		   din.readInt();
     		  traceMessage += "2";
     		   din.readInt();
     		  traceMessage += "3";
     		   din.readInt();
     		  traceMessage += "4";
     		   din.readInt();


     		   traceMessage = " Try to handShake = din.readInt() 1" ;
               handShake = din.readInt();
               // "got connected" handshake signal
               if( handShake == -90000 ) {

      	          traceMessage = " Try to handShake = din.readInt() 2" ;
     		      handShake = din.readInt();

     		      // A positive value is the byte count of the serialized array; for example, 300
     		      // means exactly 300 bytes are read next.
     		      if( handShake > 0 ) {
		       	      byte[] ev = new byte[handShake];

		       	      traceMessage = " Try to din.readFully( ev )" ;
		              din.readFully( ev );

		              traceMessage = " Try to result = AlertEvent.readArray( ev )" ;
		              result = AlertEvent.readArray( ev );
     		      }else if( handShake == AlertAgent.CODE_NULL_RESULT ) {
     		    	  // The agent sent CODE_NULL_RESULT instead of a length. A zero or any other
     		    	  // negative value matches no branch, so result keeps its earlier value: null
     		    	  // on the first attempt, or the previous attempt's failure event.
     		    	  result = new AlertEvent[] {
     		    		new AlertEvent(1004, System.currentTimeMillis(), "Verifier Agent returns NULL result" )
                      };
      		      }else if( handShake == AlertAgent.CODE_NON_LOCAL_AGENT_REQUEST ) {
      		    	  result = new AlertEvent[] {
     		    		new AlertEvent(1005, System.currentTimeMillis(), "Verifier Agent can not procede since the requesting address is not local" )
                      };
     		      }
     		      // Any reply that follows a correct handshake ends the retries, including a
     		      // status code.
     		      connected = true;
               }else {
     		       	  // For a wrong handshake, connected stays false, so the loop tries again with
     		       	  // a new socket.
     		       	  result = new AlertEvent[] {
		        		new AlertEvent(1004, System.currentTimeMillis(), "handShake != Communications.HANDSHAKE_GOT_CONNECTED" )
		              };
               }
      	   } catch( Throwable e ) {
     		   StringWriter sw = new StringWriter();
     		   e.printStackTrace( new PrintWriter(sw) );
     		   String stackTrace = sw.toString();

     		   // Adds this attempt's last step before the event is built, so the message covers
     		   // this attempt and all earlier ones.
     		   finalTraceMessage += "Tried=" + (i+1) + ": " + traceMessage + " | " ;
     		  // Each exception replaces result, so only the last attempt's event is returned.
     		  result = new AlertEvent[] {
 		        		new AlertEvent(1006, System.currentTimeMillis(), "Verifier Agent Exception: e=" + e + ", handShake="  + handShake + ", Trace Message= " + finalTraceMessage + ", stackTrace=" + stackTrace  )
 		        };

     		  e.printStackTrace();
     	  } finally {
             // Closing in finally means every retry starts from a new connection; errors on close
             // are ignored.
             try { if( din != null )  din.close(); } catch(Exception e) {	}
             try { if( dOut != null )  dOut.close(); } catch(Exception e) {	}
             try { if( socket != null )  socket.close();  } catch(Exception e) { }
     	  }

     	  // retry only after an exception or an unexpected handshake
     	  if( connected ) break;
      }

	  // This is the outcome of the last attempt made; after five failures it is the fifth failure
	  // event.
	  return( result );
  }


}
