/*
 * Command-line entry point and wrapper for the central database client. It reads the server name,
 * port and application type from a configuration file, then hands them to a ClientHandler. The
 * handler connects and forwards settings to the given PropertyListener on its own thread.
 * terminate stops that handler.
 */
package lorlelin.communication.databasecentral.client;

import lorlelin.communication.databasecentral.client.a.ClientHandler;
import lorlelin.communication.databasecentral.client.b.PropertyListener;
import lorlelin.communication.databasecentral.client.b.PrintingPropertyListener;
import lorlelin.util.configurationFile.ConfigurationFile;

public class CentralClient
{
	
	public static String ClientConfigurationFilename = "CentralDatabaseClient.txt";
	
	private String serverAddress = null;
	private int port = -1;
	private int applicationType = -1;
	
	
	private ClientHandler handler = null;
	
	/**
	 * The configuration must load successfully before the handler is created, so a bad file never
	 * starts a connection thread.
	 */
	public CentralClient(String configFileName, PropertyListener propertyListener) throws Exception
	{
		// read configuration
		readServerAddress(configFileName);
		
		// initialize client handler
		handler = new ClientHandler(serverAddress, port, applicationType, propertyListener);
		
	}//end constructor
	

	public void terminate()
	{
		handler.terminate();
	}//end terminate(.)
	
	/**
	 * A missing server name, a port of -1 or an application type of -1 is rejected. The first
	 * error is held until the configuration file has been closed, and then rethrown.
	 */
	private void readServerAddress(String configFileName) throws Exception
	{
		Exception error = null;
		ConfigurationFile config  = new ConfigurationFile(configFileName);
		
		try
		{
			
			serverAddress = config.getStringValue("DATABASE_CENTRAL_SERVER_NAME", null);
			if(serverAddress == null)
				throw new Exception("Invalid Server Name: " + serverAddress);
			
			port = config.getIntValue("DATABASE_CENTRAL_SERVER_PORT", -1);
			if(port == -1)
				throw new Exception("Invalid Server Port: " + port);
			
			applicationType = config.getIntValue("APPLICATION_TYPE", -1);
			if(applicationType == -1)
				throw new Exception("Invalid Application Type: " + applicationType);

		}//end try
		catch (Exception e)
		{
			error = e;
		}//end catch (Exception e)
		
		config.close();
		
		if(error != null)
		{
			throw error;
		}//end if(error != null)
		
	}//end readServerAddress(.)
	
	
	/**
	 * The constructor returns at once, and the handler's thread keeps the process alive; only a
	 * configuration error is printed here.
	 */
	public static void main(String args[])
	{
		try
		{
			new CentralClient(ClientConfigurationFilename, new PrintingPropertyListener());
		}//end try
		catch(Exception e)
		{
			System.out.println(e);
		}//end catch(Exception)
		
	}//end main(.)
	
}//end CentralClient
