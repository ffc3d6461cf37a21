/*
 * Communication channel that sets up encryption and turns incoming packet payloads into
 * instruction lists for an application service. The two initialize methods replace the inherited
 * lorlelinSecurity with a key-holding object when AMAN is true, retrying on failure.
 * processService decrypts the payload when AMAN is set, reads an instruction count and that many
 * instructions, and passes them to the service named by applicationServiceName. The service comes
 * from GlobalConnectionServer's manager and fills a ResponseCollector, which is returned. This
 * requires GlobalConnectionServer.init to have run first.
 */
package lorlelin.communication.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import lorlelin.communication.asm.ApplicationServiceManager;
import lorlelin.communication.client.Instruction;
import lorlelin.util.ThreadUtil;

public class SecureConnectionServer extends lorlelin.communication.CommunicationChannel {

	// Fields
	public static final int I_AM_THE_MASTER = -1000000;
	public static final int CONNECTION_SERVER_GROUP_ID = I_AM_THE_MASTER;
	public static final int LAB_SERVER_GROUP_ID = I_AM_THE_MASTER - 1;
	public static final int CLIENT_GROUP_ID = I_AM_THE_MASTER - 2;
	
	// Communication messages
	protected static byte[] IamTheMaster; // either Connection or Lab server
	protected byte[] checkConnection;

	
	public static String defaultApplicationServiceName = "defService";
	/**
	 * Copied from the static default at construction, so later changes to the default do not
	 * affect existing instances.
	 */
	public String applicationServiceName = defaultApplicationServiceName;
	
	protected lorlelin.communication.security.server.CipherSetup secureServer = null;
	
	// Constructor
	public SecureConnectionServer() {}

	
	// Initialization methods
	// Secure server var.	
	protected boolean initializeSecureServerViaHTTP( int userID, int authCode, int keyID, String securityServerURL)
	{

		// With AMAN off there is nothing to set up, so the method reports success.
		if( !AMAN ) return true;	
			
		initializeCryptix();
		// Up to 5 attempts, 800 ms apart; lorlelinSecurity is cleared after each failed attempt.
		for (int i = 0; i < 5; i++)
		{
			try
			{
				// A new client and key are built on every attempt.
				lorlelin.communication.security.a.SecureClient secureClient = new lorlelin.communication.security.a.SecureClient(userID, authCode, keyID, securityServerURL);
				secureClient.generateSecretKey();
	
				// replacing Security implementation
				lorlelinSecurity = secureClient;
				
				System.out.println("***** Secure Server Communications via HTTP *****");
				return true;
			}
			catch (Exception e)
			{
				System.out.println("Error: can not initialize secureServer via HTTP: " + e);
				lorlelinSecurity = null;
				ThreadUtil.snore(800);
			}
		}
		return false;
	}
	
	protected boolean initializeSecureServer(int ID)
	{

		// Same early success as the HTTP variant when AMAN is off.
		if( !AMAN ) return true;	
			
		initializeCryptix();
		// Up to 5 attempts, 2200 ms apart; unlike the HTTP variant, lorlelinSecurity is left as it
		// was after a failure.
		for (int i = 0; i < 5; i++)
		{
			try
			{
				// Each attempt builds a fresh CipherSetup, fetches its parameters for ID, then
				// generates the key.
				secureServer = new lorlelin.communication.security.server.CipherSetup(ID);
				secureServer.getSetupParameters(ID);
				secureServer.generateSecretKey();

				// replacing Security implementation
				lorlelinSecurity = secureServer;

				System.out.println("***** Secure Server Communications *****");
				return true;
			}
			catch (Exception e)
			{
				System.out.println("Error: can not initialize secureServer: " + e);
				ThreadUtil.snore(2200);
			}
		}
		return false;
	}
	
	
	// Misc methods
	public void createCommunicationMessages(int userID)
	{
		// Create "I am the master" string
		IamTheMaster = makeMessagePacket(CONNECTION_SERVER_GROUP_ID, CONNECTION_SERVER_GROUP_ID, userID, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	// Service process methods
	public lorlelin.communication.asm.ResponseCollector processService(byte[] packetPayloadL)
	{
		// Any failure in decryption, parsing, manager lookup or instruction creation is printed,
		// and null is returned, so callers must handle null.
		try
		{
			return extractPacket(packetPayloadL);
		}
		catch (Exception e)
		{
			System.out.println("Error in procees service: " + e);
			return null;
		}
	}	

	private lorlelin.communication.asm.ResponseCollector extractPacket(byte[] packetPayloadL) throws Exception
	{
		byte[] packetPayloadDecrypted = null;
		if( AMAN )
		{	
			// A one-element array serves as an out parameter for the decrypted length; only that
			// many bytes are parsed.
			int[] resultLength = new int[1];
			packetPayloadDecrypted = lorlelinSecurity.decrypt(packetPayloadL, 0, packetPayloadL.length, resultLength);
			return executePacketPayload(packetPayloadDecrypted, resultLength[0]);
		}
		else
		{
			packetPayloadDecrypted = packetPayloadL;
			return executePacketPayload(packetPayloadDecrypted, packetPayloadDecrypted.length);
		}
	}

	
	private lorlelin.communication.asm.ResponseCollector executePacketPayload(byte[] packetPayloadL, int payloadSizeL) throws Exception
	{
		// The stream is limited to payloadSizeL bytes, so reading past the end throws
		// EOFException.
		DataInputStream dataPacketPayload = new DataInputStream(new ByteArrayInputStream(packetPayloadL, 0, payloadSizeL));
		// readShort is signed 16-bit, and only 0 to 255 is accepted: 0x0100 (256) is rejected. A
		// count of 0 passes an empty list to the service.
		int instructionNum = dataPacketPayload.readShort();
		if (instructionNum < 0 || instructionNum > 255)
		{ // validate
			throw new Exception("Error in executing the DNP instruction");
		}
		// Throws if GlobalConnectionServer.init has not created the manager.
		ApplicationServiceManager serviceManager = GlobalConnectionServer.getApplicationServiceManager();
		
		lorlelin.communication.asm.ApplicationService applicationService = serviceManager.getApplicationServiceModule(applicationServiceName);
		
		// Execute
		Vector instructions = new Vector(5, 5);
		Instruction instruction = null;
		for (int i = 0; i < instructionNum; i++)
		{
			instruction = null;
			// sourceID and destinationIDList are not declared in this class; they come from the
			// channel base.
			instruction = createInstruction(sourceID, dataPacketPayload);
			if (instruction == null)
			{
				throw new Exception("Error in creating the DNP instruction");
			}
			instructions.addElement(instruction);
		}
		// Ask for a service
		lorlelin.communication.asm.ResponseCollector response = new lorlelin.communication.asm.ResponseCollector();
		// A service failure is only logged; the response is still returned with whatever it
		// collected.
		try
		{      
			applicationService.service(destinationIDList, instructions, response);
		}
		catch (Exception e)
		{
			System.out.println("Error in logging data: " + e);
		}
		// The list is emptied after the call, so the service must not rely on it afterwards.
		instructions.clear();
		return response;		
	}

}
