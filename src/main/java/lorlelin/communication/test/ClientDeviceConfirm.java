/*
 * Reads connection settings and channel flags from a configuration file, builds a client that
 * reports back to this object, starts communication, then runs a worker thread that keeps sending
 * test packets. Each round sends only while the communication status is true, the send buffer size
 * is below 100000 and the group registry reports at least one user. A round sends a one-boolean
 * packet, then a packet holding every scalar and array type ten times through
 * sendDataPacketConfirm. Incoming instructions reach executeInstruction, which sums integer
 * payloads. init must run once with the file path; main passes the first program argument.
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

public class ClientDeviceConfirm implements Runnable, InstructionListener {

	/**
	 * Starting value only: loadConfigurationFile overwrites it with the "ssURL" key before the
	 * client is built.
	 */
	String ssURL = "http://203.0.113.51/";
	String serverName;
	int serverPort = 1901;
	int userID;
	int groupID;
	int canID;
	int authCode;
	int keyID;
	/**
	 * Assigned only in init after the configuration loads; run dereferences it, so the worker
	 * thread must not start before it exists.
	 */
	private p client;

	Thread thisThread;
	/**
	 * Set true just before the worker thread starts; nothing in this class sets it false, so run
	 * loops until the process ends.
	 */
	private boolean keepRunning;
	
	/**
	 * Number of integer payloads received; counter below holds their running sum.
	 */
	int counterCheck = 0;
	int counter = 0;
	
	/**
	 * When a received integer value reaches this, the totals are printed.
	 */
	public static int NUM_OF_TEST = 1000000000;
	
	public void init(String configurationFile) {
		// On a failed load no client or thread is created; init just returns after the loader has
		// printed the error.
		if (loadConfigurationFile(configurationFile)==true) {
			// Start the communication
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
			Security.addProvider(Security.getProvider("SunJSSE"));
			// Passing this as the listener routes incoming callbacks to communicationEvent,
			// verifyInstruction and executeInstruction.
			client = new p(ssURL, serverName, serverPort, userID, groupID, canID, authCode, keyID, this);
			
			client.startCommunication();
			keepRunning = true;
			// Started after startCommunication so run never sees a null client.
			thisThread = new Thread(this);
			thisThread.start();
		}
	}
	
	
	public void communicationEvent(int eventID,int sourceID,int component,int info) {
		trace("### Communication Event:"+eventID+"  SourceID:"+sourceID+"  Param1:"+component+"  Param2:"+info);
	}
	
	/**
	 * Every instruction passes verification unchecked.
	 */
	public boolean verifyInstruction(Instruction instruction) {
			
		return true;
	}

	/**
	 * Accepts only component 1 with command 0; data type 0 prints a boolean, 3 an integer, 8 a
	 * float. Any other id or type returns false, and any exception is printed and also returns
	 * false.
	 */
	public boolean executeInstruction(Instruction instruction) {
		int componentID = instruction.getComponentID();
		int commandID = instruction.getCommandID();
			
		try {
			if (1 == componentID) {
				if (0 == commandID) {
					int dataType = instruction.getDataType();
					if (0 == dataType) {
						// boolean
						System.out.println("Read Boolean: "+instruction.boolData);
					}
					else if (3 == dataType) {
						// integer
						int value = instruction.intData;
						System.out.println("Read Integer: "+value);
						this.counterCheck++;
						// Example: receiving 5 then 7 leaves counterCheck at 2 and counter at 12;
						// the int sum wraps on overflow.
						this.counter = this.counter+value;
						
						// The test is on the received value itself, not on the number of packets
						// counted.
						if (value>=this.NUM_OF_TEST) {
							System.out.println("Final Counter from data: "+this.counter);
							System.out.println("Final Counter num of receive packet: "+this.counterCheck);
						}
						
					}
					else if (8 == dataType) {
						// float
						float f1 = instruction.floatData;
						System.out.println("Read Float: "+f1);
					}
					else {
						// error, unknown data type
						return false;
					}
					
					return true;
				}
				else {
					// error, unknown command
					return false;
				}
			}
			else {
				// error, unknown component id
				return false;
			}
		}
		catch (Exception e) {
			System.out.println("Error in execute command:");
			System.out.println(e);
			
			return false;
		}
		
	}
	
	public void run() {
		// This local shadows the field; it numbers send rounds, 1 on the first, and feeds the
		// alternating and varying test values.
		int counter = 0;
		
		while (keepRunning==true) {
			int sendBufferSize = client.getSendBufferSize();
			System.out.println("Run...............  : "+client.groupUsersRegistry.getGroupUsersCount()+" : "+sendBufferSize);
			if (	(client.communicationStatus()==true) &&
					(sendBufferSize<100000) &&
					(client.groupUsersRegistry.getGroupUsersCount()>0)) 
				{
				// Each row holds a user id at index 0 and a group id at index 1.
				int[][] groupUsers = client.groupUsersRegistry.getGroupUsers();
				trace("Get number of group users: "+client.groupUsersRegistry.getGroupUsersCount());
				for (int i=0;i<client.groupUsersRegistry.getGroupUsersCount();i++) {
					trace("user:"+groupUsers[i][0]+"      group:"+groupUsers[i][1]);
				}
				
				
				
				
				try {
					int dataStreamID;
					counter++;
					DataPacket dataPacket = new DataPacket(client.userID);
					
					dataPacket.addDestinationID(-1000401);
					
					// 300000 bytes of 'A', rebuilt every round and attached to the second packet
					// as a byte array.
					int bigDataSize = 300000;
					byte[] temp100KValue = new byte[bigDataSize];
					for (int i=0;i<bigDataSize;i++) {
						temp100KValue[i]=(byte)'A';
					}
					
					// true on even rounds, false on odd ones.
					client.addBoolean(dataPacket, 101010, 0, (counter%2==0));
					client.sendDataPacket(dataPacket);
					
					
					// create packet with every data type
					dataPacket = new DataPacket(client.userID);
					dataPacket.addDestinationID(-1000401);
					// The second packet goes to the same destination as the first plus
					// SEND_TO_APPLICATION_SERVICE_MODULE.
					dataPacket.addDestinationID(lorlelin.communication.CommunicationChannel.SEND_TO_APPLICATION_SERVICE_MODULE);
					// All values use component 1, command 0 and derive from counter; in round 3:
					// byte 3, long 10003, float 3.123456, double 26.22222, int pair (3, 4).
					client.addBoolean(dataPacket, 1, 0, (counter%2==0));
					client.addByte(dataPacket, 1, 0, (byte)counter);
					client.addShort(dataPacket, 1, 0, (short)counter);
					client.addInt(dataPacket, 1, 0, counter);
					client.addLong(dataPacket, 1, 0, counter+10000);
					client.addFloat(dataPacket, 1, 0, (float)(counter+0.123456));
					client.addDouble(dataPacket, 1, 0, counter+23.22222);
					client.addString(dataPacket, 1, 0, "Hello There 123 !: "+counter);
					client.addIntPair(dataPacket, 1, 0, counter, (counter+1));
					
					
					
					int boolSize = 5;
					boolean[] tempBoolValue = new boolean[boolSize];
					for (int i=0;i<boolSize;i++) {
						// Even indexes true, so the five values are true, false, true, false,
						// true.
						tempBoolValue[i] = (i%2==0);
					}
					
					client.addBooleanArray(dataPacket, 1, 0, tempBoolValue);
					client.addByteArray(dataPacket, 1, 0, temp100KValue);
					
					int shortSize = 8;
					short[] tempShortValue = new short[shortSize];
					for (int i=0;i<shortSize;i++) {
						tempShortValue[i] = (short)(counter+i);
					}
					client.addShortArray(dataPacket, 1, 0, tempShortValue);
					
					int intSize = 8;
					int[] tempIntValue = new int[intSize];
					for (int i=0;i<intSize;i++) {
						tempIntValue[i] = counter+i+1000000;
					}
					client.addIntArray(dataPacket, 1, 0, tempIntValue);
					
					int longSize = 8;
					long[] tempLongValue = new long[longSize];
					for (int i=0;i<longSize;i++) {
						// In round 1 the longs run 1000000001 through 1000000008.
						tempLongValue[i] = (long)(counter+i+1000000000);
					}
					client.addLongArray(dataPacket, 1, 0, tempLongValue);
					
					int floatSize = 8;
					float[] tempFloatValue = new float[longSize];
					for (int i=0;i<floatSize;i++) {
						tempFloatValue[i] = (float)(counter+i+0.8);
					}
					client.addFloatArray(dataPacket, 1, 0, tempFloatValue);
					
					int doubleSize = 8;
					double[] tempDoubleValue = new double[doubleSize];
					for (int i=0;i<doubleSize;i++) {
						tempDoubleValue[i] = counter+i+0.5;
					}
					client.addDoubleArray(dataPacket, 1, 0, tempDoubleValue);
					
					int stringSize = 3;
					String[] tempStringValue = new String[stringSize];
					for (int i=0;i<stringSize;i++) {
						tempStringValue[i] = "Data from string array -> hello world "+counter+" : "+i+" --- "+client.userID;
					}
					client.addStringArray(dataPacket, 1, 0, tempStringValue);
					
					
					
					// The same packet object is sent ten times in a row, and each returned stream
					// id is printed.
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					dataStreamID = client.sendDataPacketConfirm(dataPacket);	
					System.out.println("   Sending :"+dataStreamID);
					
					 
					System.out.println("Send.................. "+counter);
					
				}
				catch (Exception e) {
					System.out.println("Error in here:");
					System.out.println(e);
				}
				}
			
			
			// Waits 25 seconds between rounds while group user type -1000401 is available,
			// otherwise polls again after 1 second.
			if (client.groupUsersRegistry.isGroupUserTypeAvailable(-1000401)==true) {
				snor(Thread.currentThread(),25000);
			}
			else {
				snor(Thread.currentThread(),1000);
			}
		}
	}
	
	
	/**
	 * sleep is static, so this pauses the calling thread whatever t is; an interruption is printed
	 * and yields false, which run ignores.
	 */
	private boolean snor(Thread t,int millisec)
	{		
		try
		{
			t.sleep(millisec);
			return true;
		}
		catch(Exception e)
		{
			System.out.println("Thread sleep problem:  "+e);
			return false;
		}
	}

	
	
	private void trace(String message) {
		System.out.println(message);
	}
	
	/**
	 * Returns the next token, or prints the offending line and exits with status 1; the empty
	 * return only satisfies the compiler.
	 */
	public static String getNextToken(StringTokenizer st, String value) {
		if (st.countTokens()>=1) {
			return st.nextToken();
		}
		else {
			System.out.println("");
			System.out.println("Error, missing parameter value in line:");
			System.out.println(value);
			System.exit(1);
			return "";
		}
	}
	
	/**
	 * Keys are read in order; the first exception stops the load, prints it and returns false, and
	 * fields already read keep their new values.
	 */
	private boolean loadConfigurationFile(String configurationFileName) {
		try {
			ConfigurationFile reader = new ConfigurationFile(configurationFileName);
			
			ssURL = reader.getStringValue("ssURL");
			System.out.println("ssURL                         : "+ssURL);

			serverName = reader.getStringValue("serverName");
			System.out.println("serverName                    : "+serverName);
			
			serverPort = reader.getIntValue("serverPort");
			System.out.println("serverPort                    : "+serverPort);
			
			userID = reader.getIntValue("userID");
			System.out.println("userID                        : "+userID);
			
			groupID = reader.getIntValue("groupID");
			System.out.println("groupID                       : "+groupID);
			
			canID = reader.getIntValue("canID");
			System.out.println("canID                         : "+canID);
			
			authCode = reader.getIntValue("authCode");
			System.out.println("authCode                      : "+authCode);
			
			keyID = reader.getIntValue("keyID");
			System.out.println("keyID                         : "+keyID);

			
			// These flags are static on CommunicationChannel, so they apply to every client in this JVM.
			CommunicationChannel.JAGA = convertBoolean(reader.getIntValue("JAGA"));
			System.out.println("JAGA                          : "+CommunicationChannel.JAGA);
			
			CommunicationChannel.AMAN = convertBoolean(reader.getIntValue("AMAN"));
			System.out.println("AMAN                          : "+CommunicationChannel.AMAN);
			
			CommunicationChannel.RAIH = convertBoolean(reader.getIntValue("RAIH"));
			System.out.println("RAIH                          : "+CommunicationChannel.RAIH);
			
			
				
			client.communicationMode = reader.getIntValue("communicationMode");
			System.out.println("communicationMode             : "+client.communicationMode);
			
			reader.close();
			
			return true;
		}
		
		catch (Exception e) {
			System.out.println("Error in reading configuration file: "+e);
			return false;
		}
	}
	
	/**
	 * Any value of 1 or more counts as true; 0 and negatives are false.
	 */
	private boolean convertBoolean(int value) {
		if (value>0.5) {
			return true;
		}
		return false;
	}
	
	public static void main(String[] arg) {
		// Needs at least one argument; none throws ArrayIndexOutOfBoundsException.
		String configurationFile = arg[0];
		
		ClientDeviceConfirm client = new ClientDeviceConfirm();
		client.init(configurationFile);
	}

}
