/*
 * Connects a client with settings from a configuration file, then acts mostly as a receiver: its
 * worker thread only sleeps in 3-second steps while keepRunning is true. Work happens in
 * executeInstruction, which accepts component 1, command 0 across many data types, counts and sums
 * integer payloads, and terminates the client after an 8-second pause once the count reaches
 * ClientDevice.NUM_OF_TEST. A string array payload triggers a reply of the integer 888999 to its
 * sender. main starts WriteProcessThreadPool before init.
 */
package lorlelin.communication.test;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.util.StringTokenizer;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.util.configurationFile.ConfigurationFile;

public class ClientUser implements Runnable, InstructionListener {

	String ssURL = "http://203.0.113.51/";
	String serverName;
	int serverPort = 1901;
	int userID;
	int groupID;
	int canID;
	int authCode;
	int keyID;
	p client;

	Thread thisThread;
	private boolean keepRunning;
	
	/**
	 * Count of integer payloads; counter holds their running sum.
	 */
	int counterCheck = 0;
	int counter = 0;
	
	public void init(String configurationFile) {
		if (loadConfigurationFile(configurationFile)==true) {
			// Start the communication
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
			Security.addProvider(Security.getProvider("SunJSSE"));
			// This object is the listener, so received instructions come back to
			// executeInstruction.
			client = new p(ssURL, serverName, serverPort, userID, groupID, canID, authCode, keyID, this);
			
			client.startCommunication();
			keepRunning = true;
			thisThread = new Thread(this);
			thisThread.start();
		}
	}
	
	
	public void communicationEvent(int eventID,int sourceID,int component,int info) {
		trace("### Communication Event:"+eventID+"  SourceID:"+sourceID+"  Param1:"+component+"  Param2:"+info);
	}
	
	public boolean verifyInstruction(Instruction instruction) {
			
		return true;
	}

	/**
	 * Only component 1 with command 0 is handled; unknown ids or data types return false, and any
	 * exception is printed and returns false.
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
						boolean value = instruction.boolData;
					}
					else if (1 == dataType) {
						// byte
						byte value = instruction.byteData;
					}
					else if (2 ==  dataType) {
						// short
						short value = instruction.shortData;
					}
					else if (3 == dataType) {
						// integer
						int value = instruction.intData;
						System.out.println("Read Integer: "+value);
						// Unlike the value test in ClientDeviceConfirm, the stop check here uses
						// the packet count.
						this.counterCheck++;
						
						this.counter = this.counter+value;
						
						if (this.counterCheck>=ClientDevice.NUM_OF_TEST) {
							System.out.println("Final Counter from data : "+this.counter);
							System.out.println("Final Counter num of receive packet : "+this.counterCheck);
								
							// wait before shutting down
							try {
								Thread.currentThread();
								// Blocks the callback thread for 8 seconds before terminate, so
								// nothing else is handled on it meanwhile.
								Thread.sleep(8000);
							}
							catch (Exception e) {
							}
							
							// terminate the application
							client.terminate();
						}
						
					}
					else if (4 == dataType) {
						// long
						long value = instruction.longData;
						System.out.println("Read long: "+value);
					}
					else if (8 == dataType) {
						// float
						float value = instruction.floatData;
						System.out.println("Read Float: "+value);
					}
					else if (9 == dataType) {
						// double
						double value = instruction.doubleData;
						System.out.println("Read double: "+value);
					}
					else if (10 == dataType) {
						// string
						String value = instruction.stringData;
						System.out.println("Read String: "+value);
					}
					else if (67 == dataType) {
						// integer pair
						int[] value = instruction.intPairData;
					}
					else if (16 == dataType) {
						// accepted without reading the data
					}
					else if (17 == dataType) {
						// byte array
						byte[] value = instruction.byteArrayData;
						// For a new stream over the array, available() equals the array length.
						ByteArrayInputStream is = new ByteArrayInputStream(value);
						System.out.println("Read Array of Byte, size: "+is.available());
					}
					else if (18 == dataType) {
					}
					else if (19 == dataType) {
					}
					else if (20 == dataType) {
					}
					else if (24 == dataType) {
					}
					else if (25 == dataType) {
					}
					else if (26 == dataType) {
						// string array
						String[] value = instruction.stringArrayData;
						for (int i=0;i<value.length;i++) {
							trace("read string array: "+value[i]);
						}
						
						// Replies to the sending user with component 1, command 0 and the integer
						// 888999.
						client.sendInt(instruction.getUserID(), 1, 0, 888999);
						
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
		
		
		// The status check has no body, so the loop only sleeps until keepRunning turns false,
		// which nothing in this class does.
		while (keepRunning==true) {
			if (client.communicationStatus()==true) {
			}
			try {
				// sleep is static, so this pauses the current thread, which is the worker thread
				// itself.
				thisThread.sleep(3000);
			}
			catch (Exception e) {
				// do nothing.
			}
		}
	}
	
	
	
	
	private void trace(String message) {
		System.out.println(message);
	}
	
	/**
	 * Returns the next token, or prints the line and exits with status 1 when none remain.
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
	 * Reads keys in order; any exception stops the load, prints it and returns false, so init
	 * starts nothing.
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
	 * Any value of 1 or more is true; 0 and negatives are false.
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
		
		// Started before init, so it is running before the client is built.
		lorlelin.communication.client.WriteProcessThreadPool.start();
		ClientUser client = new ClientUser();
		client.init(configurationFile);
	}

}
