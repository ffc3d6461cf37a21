/*
 * Runs a background thread that connects to the central server and performs the client handshake.
 * It passes the received settings to a SwitchingPropertyProcessor, then serves commands until an
 * error occurs, after which it reconnects. A synchronized keepRunning flag is shared between this
 * thread and terminate, and it is passed to CommandProtocol as the RunningFlag. The socket and its
 * streams are owned by the handler thread; they are replaced on every reconnect and closed when
 * the loop exits.
 */
package lorlelin.communication.databasecentral.client.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import lorlelin.communication.databasecentral.a.a.CommandPacket;
import lorlelin.communication.databasecentral.a.a.CommandProtocol;
import lorlelin.communication.databasecentral.a.a.RunningFlag;
import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;

public class ClientHandler implements Runnable, RunningFlag 
{
	
	private String serverAddress = null;
	private int port;
	private int applicationType;
	
	/**
	 * These connection fields are swapped by establishConnection and nulled by closeConnection,
	 * and they are only used from the handler thread.
	 */
	Socket socket = null;
	DataInputStream din = null;
	DataOutputStream dout = null;
	
	DatabaseConfig databaseSetting = null;
	ConnectionPoolSettings  connectionPool= null;
	
	/**
	 * With a 3000 ms read timeout, blocked reads throw InterruptedIOException at least every 3
	 * seconds. That lets the protocol loops notice terminate within about 3 seconds.
	 */
	private static final int SOCKET_TIME_OUT = 3000;
	
	private boolean keepRunning = true;
	
	
	private lorlelin.communication.databasecentral.client.b.SwitchingPropertyProcessor processor = null;
	
	
	public ClientHandler(String serverAddress, 
						 int port, 
						 int applicationType, 
						 lorlelin.communication.databasecentral.client.b.PropertyListener propertyListener)
	{
		this.serverAddress = serverAddress;
		this.port = port;
		this.applicationType = applicationType;
		
		processor = new lorlelin.communication.databasecentral.client.b.SwitchingPropertyProcessor(propertyListener);

		// The thread starts from inside the constructor, so run may begin before the constructor
		// returns. Every field it uses is assigned above this line.
		new Thread(this, "ClientConnectionHandler").start();
		
	}//end constructor
	
	
	/**
	 * Only clears the flag and stops the processor. The handler thread notices the flag at its
	 * next check and closes the socket itself.
	 */
	public void terminate()
	{
		setKeepRunning(false);
		
		processor.terminate();
		
	}//end terminate(.)

	
	
	public synchronized boolean isKeepRunning()
	{
		return keepRunning;
	}//end isKeepRunning(.)
	
	private synchronized void setKeepRunning(boolean keepRunning)
	{
		this.keepRunning = keepRunning;
	}//end setKeepRunning(.)
	
	/**
	 * Each field is nulled before its close, so a repeated call skips what was already closed.
	 * Each close has its own try, so one failing close does not leave the others open.
	 */
	private void closeConnection()
	{
		try
		{
			if(din != null)
			{
				DataInputStream d = din;
				din = null;

				d.close();
			}//end if
		}//end try
		catch(Throwable e)
		{
		}
		
		try
		{
			if(dout != null)
			{
				DataOutputStream d = dout;
				dout = null;

				d.close();
			}//end if
		}//end try
		catch(Throwable e)
		{
		}
		
		try
		{
			if(socket != null)
			{
				Socket s = socket;
				socket = null;
				
				s.close();
			}//end if
			
		}//end try
		catch(Throwable e)
		{
		}
		
	}//end closeConnection(.)
	
	
	/**
	 * Tries to connect every 2000 ms until it succeeds or the flag is cleared. In the second case
	 * it returns with no open connection. Any leftover connection is closed at the start of each
	 * attempt.
	 */
	private void establishConnection() 
	{
		Thread currentThread = Thread.currentThread();
		while(isKeepRunning())
		{
			try
			{
				closeConnection();
				
				System.out.println("Connecting to Database Central -->> " + serverAddress + ":" + port);
				socket = new Socket(serverAddress,  port);
				socket.setSoTimeout(SOCKET_TIME_OUT);
				
				din = new DataInputStream(socket.getInputStream());
				dout = new DataOutputStream(socket.getOutputStream());
				
				System.out.println("Connecting to Database Central -->> " + serverAddress + ":" + port + " Success!!!");
				return;
			}//end try
			catch (Throwable e)
			{
			}//end catch (Throwable e)
			
			// wait before the next connection attempt
			try
			{
				currentThread.sleep(2000);
			}//end try
			catch(Throwable e)
			{
			}//end catch
			
			
			
		}//end while()
		
	}//end establishConnection(.)
	
	
	
	/**
	 * Dispatches incoming commands until a handler returns false or a read fails. Returning lets
	 * run pause and reconnect. Every command has already been acknowledged by readCommand before
	 * it is dispatched.
	 */
	private void readData()
	{
		CommandPacket payload = null;
		while(isKeepRunning())
		{
			try
			{
				payload = CommandProtocol.readCommand(din,dout, this );
				
				// Heartbeats need no action beyond the ACK that readCommand already sent.
				if(payload.getCommandID() == CommandProtocol.COMMAND_ID_HEART_BEAT_CHECK)
				{
					continue;
				}//end if(payload.getCommandID() == CommandProtocol.COMMAND_ID_HEART_BEAT_CHECK)
				
				if(payload.getCommandID() == CommandProtocol.COMMAND_ID_GET_READY_TO_SWITCH_REQ)
				{
					
					if(!performMasterSwitchClient((DatabaseConfig)payload.getPayload() ))
						return;
					else
						continue;
				}//end if
				
				if(payload.getCommandID() == CommandProtocol.COMMAND_ID_MODIFY_DATABASE_SETTING)
				{
					if(!performModifyDatabaseSetting((DatabaseConfig)payload.getPayload() ))
						return;
					else
						continue;
				}//end if(payload.getCommandID() == CommandProtocol.COMMAND_ID_MODIFY_DATABASE_SETTING)
				
				// Pool changes need no continue here, because this is the last check in the loop
				// body.
				if(payload.getCommandID() == CommandProtocol.COMMAND_ID_MODIFY_CONNECTION_POOL_SETTING)
				{
					if(!performModifyConnectionPoolSetting((ConnectionPoolSettings[])payload.getPayload() ))
						return;
					
				}//end if(payload.getCommandID() == CommandProtocol.COMMAND_ID_MODIFY_CONNECTION_POOL_SETTING)	
			}//end try
			catch(Throwable e)
			{
				System.out.println(e);
				return;
			}//end catch(.)
		}//end while()
		
	}//end readData()
	
	
	
	/**
	 * Waits 10 to 19 steps plus one, at 200 ms each. For example, ccc = 15 gives 16 sleeps, about
	 * 3.2 s.
	 */
	public static void randomWait()
	{
		try
		{
			int ccc = 10 + (int)((double)10 *Math.random());
			System.out.println("wait for: " + ccc);
			for(int i = ccc; i >=0 ; i--)
			{
				System.out.println("wait: " + i);

				Thread currentThread = Thread.currentThread();
				currentThread.sleep(200);
			}//end for
		}//try
		catch(Exception ee)
		{
		}//catch(.)	
	}//end randomWait(.)
	
	
	
	private boolean performModifyConnectionPoolSetting(ConnectionPoolSettings[] poolSetting)
	{
		try
		{
			processor.modifyConnectionPoolSetting(poolSetting);
			return true;
		}//end try
		catch(Exception e)
		{
			System.out.println("Error in performModifyConnectionPoolSetting): " + e);
			return false;
		}//end catch(Exception e)
		
	}//end performModifyConnectionPoolSetting(.)
	
	private boolean performModifyDatabaseSetting(DatabaseConfig databasetting)
	{
		try
		{
			processor.modifyDatabaseSetting(databasetting);
			return true;
		}//end try
		catch(Exception e)
		{
			System.out.println("Error in performModifyDatabaseSetting): " + e);
			return false;
		}//end catch(Exception e)
		
	}//end performModifyDatabaseSetting(.)
	
	/**
	 * Client half of a two-phase master switch. It prepares the switch, reports
	 * GET_READY_TO_SWITCH_DONE, waits for COMMIT_REQ, then performs the switch and reports
	 * COMMIT_DONE. Every failure before the commit step still calls performSwitch before returning
	 * false.
	 */
	private boolean performMasterSwitchClient(DatabaseConfig databasetting)
	{
		try
		{
			System.out.println("Master Switch (GET READY): " + databasetting.getMaster());
			processor.getReadyToSwitch(databasetting);
				
			CommandProtocol.writeCommand(din,dout, CommandProtocol.COMMAND_ID_GET_READY_TO_SWITCH_DONE, null, this);
		}//end try
		catch(Exception e)
		{
			System.out.println("Error in Master Switch (GET READY): " + e);
			processor.performSwitch();
			return false;
		}//end catch(Exception)
		
		
		CommandPacket payload = null;
		try
		{
			System.out.println("Master Switch (READY TO COMMIT): " + databasetting.getMaster());
			payload = CommandProtocol.readCommand(din,dout, this);
			if(payload.getCommandID() != CommandProtocol.COMMAND_ID_COMMIT_REQ)
			{
				processor.performSwitch();
				return false;
			}//end if
		}//end try
		catch(Exception e)
		{
			System.out.println("Error int Master Switch (READY TO COMMIT): " + e);
			processor.performSwitch();
			return false;
		}//end catch(Exception)
		
		
		
		
		try
		{
			System.out.println("Master Switch (PERFORM COMMIT): " + databasetting.getMaster());
			// The switch is applied before COMMIT_DONE is sent, so a failed send still leaves the
			// new setting in effect.
			processor.performSwitch();
			
			CommandProtocol.writeCommand(din,dout, CommandProtocol.COMMAND_ID_COMMIT_DONE, null, this);
			
			System.out.println("Master Switch (COMMIT): " + databasetting.getMaster());
			
			System.out.println("");
			lorlelin.communication.databasecentral.server.ServerConfigReader.printProperties(databasetting);
			System.out.println("");
			
			return true;
		}//end try
		catch(Exception e)
		{
			System.out.println("Error in Master Switch (PERFORM COMMIT): " + e);
			return false;
		}//end catch(Exception)
		
	}//end performMasterSwitchClient(.)
	
	

	
	/**
	 * Main loop: connect, handshake, initialize the processor, then serve commands. Whenever
	 * readData returns or anything throws, it waits 2000 ms and starts over, and
	 * establishConnection discards the old socket. The flag is rechecked between steps so
	 * terminate stops the cycle without starting a new handshake.
	 */
	public void run()
	{
		System.out.println("ClientConnectionHandler Tread Start");
		
		while(isKeepRunning())
		{
			try
			{
				
				establishConnection();
				
				Object[] result = null;
				if(isKeepRunning())
				{
					result =  CommandProtocol.connectionInit(din,dout, applicationType, this);
					DatabaseConfig databaseSetting = (DatabaseConfig)result[0];
					ConnectionPoolSettings[] poolSetting = (ConnectionPoolSettings[])result[1];
					
					lorlelin.communication.databasecentral.server.ServerConfigReader.printProperties(databaseSetting, poolSetting);
					
					processor.initSetting(databaseSetting, poolSetting);
				}//end if
				
				
				if(isKeepRunning())	
					readData();
					
			}//end try
			catch(Throwable e)
			{
				System.out.println(e);
			}//end catch
			
			
			try
			{
				Thread currentThread = Thread.currentThread();
				currentThread.sleep(2000);
			}//end try
			catch(Throwable e)
			{
			}//end catch
		}//end while()
		
		// Runs once the flag is cleared, releasing the last connection.
		closeConnection();
		System.out.println("ClientConnectionHandler Tread Done");
		
	}//end run(.)
	
	
	
	
}//end ClientHandler
