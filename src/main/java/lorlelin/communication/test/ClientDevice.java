/*
 * A test client that reads connection settings from a configuration file and builds a p object
 * from them, with itself as the instruction listener. A loop thread then keeps sending a data
 * packet that holds values of every supported type to the first group user. Incoming int, float
 * and boolean instructions for component 1, command 0 are printed. Received ints are counted and
 * summed, and sendTime is shared between the sender loop and these callbacks. init must run first,
 * because it loads the settings, creates and starts the client, and starts the loop.
 */
package lorlelin.communication.test;


import java.security.Security;
import java.util.StringTokenizer;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.util.configurationFile.ConfigurationFile;

public class ClientDevice implements Runnable, InstructionListener {
	/**
	 * Default value, replaced by the ssURL configuration entry.
	 */
	String ssURL      = "http://203.0.113.51/";

    String serverName = null;
    /**
     * Default port, replaced by the serverPort configuration entry.
     */
    int serverPort    = 1901;
    int userID;
    int groupID;
    int canID;
    int authCode;
    int keyID;

    private p                client = null;
    Thread thisThread;

    private boolean keepRunning;


  //============================================================
    int counterCheck = 0;
    int counter = 0;

    /**
     * When a received int reaches this value, the receive totals are printed; the send loop stops
     * once its own count reaches this value plus one.
     */
    public static int NUM_OF_TEST = 1000000000;

    public void init( String configurationFile ) {
 	   // If the configuration cannot be loaded, init returns before any client or thread is
 	   // created.
 	   if( loadConfigurationFile( configurationFile ) == false ) return ;

	   // The handler property and the SunJSSE provider are set before the p object is constructed.
	   java.lang.System.setProperty( "java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol" );
	   Security.addProvider(Security.getProvider("SunJSSE"));


       client = new p(  ssURL, serverName, serverPort, userID, groupID, canID, authCode, keyID, this);

       client.startCommunication();

   	   // keepRunning is set before the thread starts, so the loop runs at least one check.
   	   keepRunning = true;
       thisThread = new Thread( this );
       thisThread.start();
    }

  //========================================================================================================

	@Override
	public void communicationEvent(int event, int sourceID, int param1, int param2) {
		trace( "### Communication Event:" + event + "  SourceID:" + sourceID + "  Param1:" +  param1 + "  Param2:" + param2 );
	}

	@Override
	public boolean verifyInstruction(Instruction command) {
		// Every instruction is accepted without checks.
		return( true );
	}

	@Override
	public boolean executeInstruction(Instruction command) {
		int componentID = command.getComponentID();
		int commandID   = command.getCommandID();

		try	{
			 switch( componentID ) {
			 case 1 : {
					switch( commandID ) {
					   case 0 : {
									// data types: 3 = int, 8 = float, 0 = boolean
									if (command.getDataType() == 3 ) {
										// Measured from the most recent send in run(); sendTime is
										// written by the sender thread.
										System.out.println("Rounn trip time --------------- " + (System.currentTimeMillis() - sendTime) );
										int i = command.intData;
										System.out.println("Read Integer: " + i );

										// counterCheck counts received int instructions and the
										// counter field sums their values; run() uses a separate
										// local counter.
										counterCheck++;
										counter+=i;
										// For example, receiving ints 1 and 2 gives counterCheck 2
										// and counter 3; the totals are printed only when a value
										// reaches NUM_OF_TEST.
										if( i >= NUM_OF_TEST ) {
											System.out.println("Final Counter from data: " + counter );
											System.out.println("Final Counter num of receive packet: " + counterCheck );
										}
										return( true );
									}if (command.getDataType() == 8 ) {
										float i = command.floatData;
										System.out.println("Read Float: " + i );
										return( true );
									}if (command.getDataType() == 0 ) {
										boolean bval = command.boolData;
										System.out.println("Read Boolean: " + bval );
										return( true );
									}break;
				                }
					}
		            break;
			  }
			 }
	    }
        catch (Exception ex)
        {
          System.out.println("Error in execute command:");
          System.out.println(ex);
        }
        // False for any other component, command or data type, or after an exception.
        return( false );
     }

	 public void run() {
		// This local counter hides the field and counts packets sent, apart from the received
		// total.
		int counter = 0;

		while( keepRunning == true ) {
			//-------------------------------------------------------
			int sendBufferSize = client.getSendBufferSize();
			System.out.println( "SendBufferSize............... " + sendBufferSize );
			// Sends only while connected, while the send buffer is under 5000 and when at least
			// one group user exists; otherwise the loop just sleeps.
			if( client.communicationStatus() == true && sendBufferSize < 5000 &&  client.groupUsersRegistry.getGroupUsersCount() > 0 ) {
			   int[][] groupUsers = client.groupUsersRegistry.getGroupUsers();
			   try	{
				 counter++;

				 // The packet is addressed with groupUsers[0][1] and this client's userID.
				 DataPacket packet = new DataPacket( groupUsers[0][1],   client.userID );

				       client.addDestinationID( packet, 94 );
				       client.addDestinationID( packet, 9489 );
				       client.addDestinationID( packet, 91 );
				       client.addDestinationID( packet, 92 );
				       client.addDestinationID( packet, 92 );
				       client.addDestinationID( packet, 93 );

				 // test values for component 1, command 0
				 client.addBoolean( packet, 1, 0,  (counter%2) == 0 );
				 // Every value is tagged with component 1, command 0 and derived from counter so
				 // the receiver can check it; for counter 3 the boolean is false, the byte 3, the
				 // long 10003 and the float about 3.123456.
				 client.addByte( packet,    1, 0, (byte)counter );
				 client.addShort( packet,    1, 0, (short)counter );
				 client.addInt( packet,      1, 0, counter );
				 client.addLong( packet,     1, 0, counter+10000 );
				 client.addFloat( packet,    1, 0, (float)(0.123456+counter) );
				 client.addDouble( packet,   1, 0, counter+23.22222 );
				 client.addString( packet,   1, 0, "Hello There 123 !: " + counter );
				 client.addIntPair( packet,   1, 0, counter, counter+1 );

		         boolean bool[] = new boolean[5];
		         for( int i=0; i<bool.length; i++ ) {
		        	 bool[i] = (i%2)==0;
		         }
				 client.addBooleanArray( packet,  1, 0,  bool );


		         // This fixed 2000-byte array of 'A' makes up most of each packet.
		         byte arr[] = new byte[2000];
		         for( int i=0; i<arr.length; i++ ) {
		        	 arr[i] = 'A';
		         }
				 client.addByteArray( packet,  1, 0,  arr );

		         short shorts[] = new short[3];
		         for( int i=0; i<shorts.length; i++ ) {
		        	 shorts[i] = (short)(counter+i);
		         }
				 client.addShortArray( packet,  1, 0,  shorts );

		         int ints[] = new int[3];
		         for( int i=0; i<ints.length; i++ ) {
		        	 // For counter 3, the arrays below hold ints 1000003 to 1000005, longs
		        	 // 1000000003 to 1000000005, floats about 3.8 to 5.8 and doubles 3.5 to 5.5.
		        	 ints[i] = counter+i+1000000;
		         }
				 client.addIntArray( packet,  1, 0,  ints );

		         long longs[] = new long[3];
		         for( int i=0; i<longs.length; i++ ) {
		        	 longs[i] = counter+i+1000000000;
		         }
				 client.addLongArray( packet,  1, 0,  longs );

		         float floats[] = new float[3];
		         for( int i=0; i<floats.length; i++ ) {
		        	 floats[i] = (float)(counter+i+0.8);
		         }
				 client.addFloatArray( packet,  1, 0,  floats );

		         double doubles[] = new double[3];
		         for( int i=0; i<doubles.length; i++ ) {
		        	 doubles[i] = counter+i+0.5;
		         }
				 client.addDoubleArray( packet,  1, 0,  doubles );

		         String strings[] = new String[3];
		         for( int i=0; i<strings.length; i++ ) {
		        	 strings[i] = "String arr:: " + counter + " : " + i;
		         }
				 client.addStringArray( packet,  1, 0,  strings );

				 client.sendDataPacket( packet );
	             // Set after the send, so the round-trip time printed in executeInstruction is
	             // measured from this moment.
	             sendTime = System.currentTimeMillis();
	             System.out.println( "Send.................. " + counter );
			   } catch( Exception ex )  {
				   System.out.println("Error in here:");
				   System.out.println(ex);
			   }
		}
		// After packet NUM_OF_TEST+1 is sent, the loop waits 8 s and exits, and the client is then
		// terminated.
		if( counter == NUM_OF_TEST+1 ) {
			 snor( Thread.currentThread(), 8000 );
			 break;
		}

		// The 888 ms pause between iterations holds sending to at most about one packet per 0.9 s.
		snor( Thread.currentThread(), 888 );
	  }

      client.terminate();
      return;
	}
    //========================================================================================================
	private long sendTime = 0;

	/**
	 * Sleeps the current thread and returns false if the sleep is interrupted.
	 */
	private boolean snor( Thread t, int sleepTimeIn_ms ) {
		 try {
			  Thread.sleep( sleepTimeIn_ms );
			  return true;
		  }catch( Exception e ) {
			  System.out.println("Thread sleep problem:  " + e + "");
			  return( false );
		  }
	}

	//===========================================================================================================
	private void trace(String message)
	{
		System.out.println( message );
	}
	//===========================================================================================================
     public static String getNextToken( StringTokenizer tokenizer, String line ) {
		  // When the line has no value left, the message is printed and the process exits with
		  // status 1.
		  if( tokenizer.countTokens() < 1 ) {
			  System.out.println("");
	          System.out.println("Error, missing parameter value in line:");
	          System.out.println( line );
	          System.exit(1);
			  return( "" );
		  }
		  return( tokenizer.nextToken() );
	 }
	//===========================================================================================================
     //===========================================================================================================
     private boolean loadConfigurationFile(String configurationFileName)
     {
         try
         {
           ConfigurationFile configurationFile = new ConfigurationFile( configurationFileName );

           // Values are read by key; any exception while reading makes the method return false,
           // and init then stops.
           ssURL = configurationFile.getStringValue("ssURL");
           System.out.println("ssURL                         : " + ssURL);

           serverName = configurationFile.getStringValue("serverName");
           System.out.println("serverName                    : " + serverName);

           serverPort = configurationFile.getIntValue("serverPort");
           System.out.println("serverPort                    : " + serverPort);

           userID = configurationFile.getIntValue("userID");
           System.out.println("userID                        : " + userID);

           groupID = configurationFile.getIntValue("groupID");
           System.out.println("groupID                       : " + groupID);

           canID = configurationFile.getIntValue("canID");
           System.out.println("canID                         : " + canID);

           authCode = configurationFile.getIntValue("authCode");
           // The auth code is masked in the printed output.
           System.out.println("authCode                      : ****");

           keyID = configurationFile.getIntValue("keyID");
           System.out.println("keyID                         : " + keyID);

           // These static flags are set from int entries through convertBoolean.
           CommunicationChannel.JAGA = convertBoolean( configurationFile.getIntValue("JAGA") );
           System.out.println("JAGA                          : " + CommunicationChannel.JAGA );

           CommunicationChannel.AMAN = convertBoolean( configurationFile.getIntValue("AMAN") );
           System.out.println("AMAN                          : " + CommunicationChannel.AMAN );

           CommunicationChannel.RAIH = convertBoolean( configurationFile.getIntValue("RAIH") );
           System.out.println("RAIH                          : " + CommunicationChannel.RAIH );

           client.communicationMode = configurationFile.getIntValue("communicationMode");
           System.out.println("communicationMode             : " + client.communicationMode );

         //=====================================================

           configurationFile.close();

         }
         catch (Exception e)  {  System.out.println("Error in reading configuration file: " + e);  return false; }
         return true;
     }
     //===========================================================================================================
     private boolean convertBoolean( int value ) {
    	     // The int is compared as a double, so 1 or more gives true and 0 or a negative value
    	     // gives false.
    	     return( value > 0.5 );
    	 }
     //===========================================================================================================

	public static void main(String[] arg) {
		// The configuration file path must be the first argument.
		String configurationFilename = arg[0];

		// The pool is started before the device is initialised.
		lorlelin.communication.client.WriteProcessThreadPool.start();
		ClientDevice clientDevice = new ClientDevice();
		clientDevice.init( configurationFilename );
	}

}
