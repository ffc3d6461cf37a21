/*
 * Frames request and acknowledgement messages over a pair of data streams: every message opens
 * with an overhead of version, mode and sequence number, and a send message then carries a command
 * id plus a length-prefixed serialized object. writeCommand sends a command and blocks until the
 * peer acknowledges that same sequence; readCommand waits for a send message and answers it with
 * an acknowledgement. connectionInit and serveConnectionInit pair these calls into a handshake in
 * a fixed order: application type, then database setting, then pool settings. Both waiting loops
 * retry on read timeouts while the shared RunningFlag stays set.
 */
package lorlelin.communication.databasecentral.a.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;

/**
 * Has only static members, so it keeps no state of its own between calls.
 */
public class CommandProtocol
{
	
	// protocol version
	public static final short VERSION = 1;
	
	// mode
	public static final short SEND = 0;
	/**
	 * An ACK overhead is sent alone, with no command id or payload after it.
	 */
	public static final short ACK = 1;
	
	
	
	// maximum payload size (1,000,000 byte)
	public static final int MAXIMUM_PAYLOAD_SIZE = 1000000;
	
	// application commands 
	public static final int COMMAND_ID_INIT = 10000;
	public static final int COMMAND_ID_GET_READY_TO_SWITCH_DONE = 10001;
	public static final int COMMAND_ID_GET_READY_TO_SWITCH_ERROR = 10002;
	public static final int COMMAND_ID_COMMIT_DONE = 10003;
	public static final int COMMAND_ID_COMMIT_ERROR = 10004;
	
	// server commands
	public static final int COMMAND_ID_DATABASE_SETTING = 20000;
	/**
	 * serveConnectionInit sends 20000 and then 20001, and connectionInit expects them in exactly
	 * that order.
	 */
	public static final int COMMAND_ID_CONNECTION_POOL_SETTING = 20001;
	public static final int COMMAND_ID_GET_READY_TO_SWITCH_REQ = 20002;
	public static final int COMMAND_ID_COMMIT_REQ = 20003;
	public static final int COMMAND_ID_HEART_BEAT_CHECK = 20004;
	public static final int COMMAND_ID_MODIFY_DATABASE_SETTING = 20005;
	public static final int COMMAND_ID_MODIFY_CONNECTION_POOL_SETTING = 20006;
	
	
	/**
	 * Reads 8 bytes: a short version, a short mode and an int sequence. Timeouts or end of stream
	 * propagate as IOExceptions, which lets callers retry on InterruptedIOException.
	 */
	public static Overhead readOverhead(DataInputStream din) throws Exception
	{
		short version = din.readShort();
		short transmissionMode =  din.readShort();
		int seq = din.readInt();
		
		if(version != CommandProtocol.VERSION)
			throw new Exception("Invalid Comm Version: " + version);
		
		if(transmissionMode != CommandProtocol.SEND && transmissionMode != CommandProtocol.ACK)
			throw new Exception("Invalid Transmission Mode: " + transmissionMode);
		
		if(seq < 0)
			throw new Exception("Invalid Seq: " + seq);
		
		return new Overhead(version, transmissionMode, seq);
	}//end readOverhead(.)
			
	/**
	 * A size of 0 yields a null payload, mirroring writePayload for null; a size such as 1,000,001
	 * is rejected before any buffer is allocated.
	 */
	private static CommandPacket readPayload(DataInputStream din) throws Exception
	{
		int commandID = din.readInt();
		int size = din.readInt();
		if(size < 0 || size > CommandProtocol.MAXIMUM_PAYLOAD_SIZE)
			throw new Exception("Invalid Size: " + size);

		if(size > 0)
		{
			byte[] result = new byte[size];
			din.readFully(result);
			
			ByteArrayInputStream bin =new ByteArrayInputStream(result);
			// The filter rejects each class name outside the list before it is loaded; Number is
			// needed because resolving Integer also resolves its superclass descriptor, and the
			// "[L...;" name covers the one-dimensional ConnectionPoolSettings array sent as a pool
			// setting.
			ObjectInputStream oin = new ObjectInputStream(bin)
			{
				// only what the peers send: the application type, the database setting and the pool settings
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					if(!name.equals("java.lang.Integer") && !name.equals("java.lang.Number")
					   && !name.equals(DatabaseConfig.class.getName())
					   && !name.equals(ConnectionPoolSettings.class.getName())
					   && !name.equals("[L" + ConnectionPoolSettings.class.getName() + ";"))
						throw new InvalidClassException(name, "Unexpected class in command payload");
					return super.resolveClass(desc);
				}
			};
			// Only one object is read, and any remaining bytes in the buffer are discarded with
			// it.
			Object payload = oin.readObject();
			
			oin.close();
			bin.close();
			
			return new CommandPacket(commandID, payload);
		}//end if(size > 0)
		else
		{
			return new CommandPacket(commandID, null);
		}//end else
		
	}//end readPayload(.)
	
	
	
	private static void writeAcknowledgementOverhead(DataOutputStream dout, int seq) throws Exception
	{
		dout.writeShort(CommandProtocol.VERSION);
		dout.writeShort(CommandProtocol.ACK);
		dout.writeInt(seq);
		
	}//end writeAcknowledgementOverhead(.)
	
	
	
	
	private static void writeSendOverhead(DataOutputStream dout, int seq) throws Exception
	{
		dout.writeShort(CommandProtocol.VERSION);
		dout.writeShort(CommandProtocol.SEND);
		dout.writeInt(seq);
	}//end writeSendOverhead(.)
	
	
	/**
	 * The object is serialized into memory first, so its byte length can be written ahead of the
	 * bytes.
	 */
	private static void writePayload(DataOutputStream dout, int commandID, Object payload) throws Exception
	{
		dout.writeInt(commandID);
		
		if(payload == null)
		{
			dout.writeInt(0);
		}//end if
		else
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream() ;
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			
			oout.writeObject(payload);
			byte[] result = bout.toByteArray();
		
			bout.close();
			oout.close();
			
			dout.writeInt(result.length);
			dout.write(result);
		}//end else
		
		
	}//end writePayload(.)
	
	
	/**
	 * Throws at once if the flag is already cleared, so nothing is sent.
	 */
	public static void writeCommand(DataInputStream din, DataOutputStream dout, int commandID, Object payload, RunningFlag running) throws Exception
	{
		if(!running.isKeepRunning())
			throw new Exception("Error in writeCommand");
		
		// get next ident
		int seq = lorlelin.communication.databasecentral.a.SequenceGenerator.next();
		
		// write command message from here
		writeSendOverhead(dout, seq);
		writePayload(dout, commandID, payload);
		
		Overhead overhead = null;
		
		// Any overhead other than an ACK carrying this sequence, such as a SEND from the peer,
		// throws; callers must therefore not have another exchange interleaved on the same
		// streams.
		while(running.isKeepRunning())
		{
			try
			{
				overhead = readOverhead(din);	
			}//end try
			catch(InterruptedIOException f)
			{
				continue;
			}//end catch(InterruptedIOException f)
			catch(Exception ee)
			{
				throw ee;
			}//end catch(Exception ee)
			
			if(overhead.isTransmisisonModeAck() && seq == overhead.getSequence())
			{
				return;
			}//end if
			else
			{
				throw new Exception("Error in writeCommand");
			}//end else
				
		}//end while
		
		// Reached only when the flag was cleared while the loop was waiting for the
		// acknowledgement.
		throw new Exception("Error in writeCommand");
		
	}//end writeCommand(.)
	
	
	/**
	 * Waits for one SEND message; receiving an ACK here is treated as a protocol error.
	 */
	public static CommandPacket readCommand(DataInputStream din, DataOutputStream dout, RunningFlag running) throws Exception
	{
		CommandPacket payload = null;
		Overhead overhead = null;
		
		while(running.isKeepRunning())
		{
			try
			{
				overhead = readOverhead(din);
				
				if(overhead.isTransmisisonModeSend())
				{
					payload = readPayload(din);
				}//end if
				else
				{
					throw new Exception("Error in readCommand");
				}//end else
				
				break;
			}//end try
			catch(InterruptedIOException f)
			{
				continue;
			}//end catch(InterruptedIOException f)
			catch(Exception ee)
			{
				throw ee;
			}//end catch(Exception ee)
			
		}//end while
		
		// If the loop ended because the flag was cleared, overhead may still be null; this check
		// skips the acknowledgement and throws instead of writing it.
		if(running.isKeepRunning())
		{
			writeAcknowledgementOverhead(dout, overhead.getSequence());
			return payload;
		}//end if(running.isKeepRunning() == true)
		
		throw new Exception("Error in readCommand");
		
	}//end readCommand(.)
	
	
	/**
	 * Returns a two-element array: the database setting at index 0 and the pool settings for this
	 * application type at index 1.
	 */
	public static Object[] connectionInit(DataInputStream din, DataOutputStream dout, int applicationType, RunningFlag running) throws Exception
	{
		try
		{
			CommandPacket payload = null;
			Object[] result = new Object[2];
		
		
			// send init
			writeCommand(din, dout, CommandProtocol.COMMAND_ID_INIT, new Integer(applicationType), running);
		
		
			// get database setting
			payload = readCommand(din, dout, running);
			if(payload.getCommandID() != CommandProtocol.COMMAND_ID_DATABASE_SETTING)
				throw new Exception("Error in getting Database Setting");
		
			result[0] = payload.getPayload();
		
			// get connection pool setting
			payload = readCommand(din, dout, running);
			if(payload.getCommandID() != CommandProtocol.COMMAND_ID_CONNECTION_POOL_SETTING)
				throw new Exception("Error in getting ConnectionPool Setting");
		
			result[1] = payload.getPayload();
		
			return result;
		}//end try
		catch(Exception e)
		{
			// Every failure, including a type rejected by the server, is rewrapped with the
			// application type in its message.
			throw new Exception("Error in connectionInit => " + 
								e + 
								", check for valid server address and verify application type: " + applicationType);
		}//end catch(.)
		
	}//end connectionInit(.)
	
	
	/**
	 * Server side of connectionInit; returns the application type the client sent.
	 */
	public static int serveConnectionInit(DataInputStream din, DataOutputStream dout, 
										  DatabaseConfig dbSetting,
										  ConnectionPoolSettings[][] poolSetting,
										  RunningFlag running) throws Exception
	{
		// get init
		CommandPacket payload = readCommand(din, dout, running);
		if(payload.getCommandID() != CommandProtocol.COMMAND_ID_INIT)
			throw new Exception("Error in serverConnectionInit");
		
		// A non-Integer payload gives a ClassCastException, and a size-0 payload, which reads as
		// null, gives a NullPointerException.
		int applicationType = ((Integer)payload.getPayload()).intValue();
		
		// write database setting
		writeCommand(din, dout, CommandProtocol.COMMAND_ID_DATABASE_SETTING, dbSetting, running);
		
		// write connection pool setting
		if(applicationType < 0 || applicationType > poolSetting.length -1)
			throw new Exception("Error in serverConnectionInit, invalid application type: " + applicationType);;
		
		// With poolSetting.length 3, types 0 to 2 pass the range check while 3 throws, although
		// the database setting has already been sent by then.
		writeCommand(din, dout, CommandProtocol.COMMAND_ID_CONNECTION_POOL_SETTING, poolSetting[applicationType], running);
		
		
		return applicationType;
		
	}//end serveConnectionInit(.)
	
	
	
}
