/*
 * Reassembles length-prefixed packets from a socket channel and hands each finished one to an
 * object dispenser, whose registered listener receives it. read() pulls bytes in 1024-byte chunks
 * and first gathers a 4-byte size. A positive size leads to a data body of that size, and any
 * other value leads to a fixed 20-byte command. Progress is kept in readOperation and the partial
 * PacketBuffers, so a packet may span several chunks or several read() calls.
 */
package lorlelin.communication.server.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PacketReader
{
	public static final int BUFFER_BLOCK_SIZE = 1024;
    private SocketChannel socketChannel = null;
	private lorlelin.util.objectdispenser.ObjectDispenserListener readerListener = null;
	public static final int NULL_COMMAND = -1841331221;
	private PacketBuffer packetSizeRead = null;
	private PacketBuffer commandRead = null;
	private PacketBuffer packetDataRead = null;
	public static final int COMMAND_SIZE = 20;
	// the largest packet a client reads into its fixed buffer (CommunicationChannel.readPacketStaticly): 16 KB overhead + 300000
	public static final int MAXIMUM_PACKET_SIZE = 16*1024 + 300000;
    public static final int NONE = 1;
    public static final int READ_COMMAND_IN_PROGRESS = 2;
    public static final int READ_DATA_IN_PROGRESS = 3;
	/**
	 * Parsing state kept between read() calls: NONE means the next bytes belong to a size prefix,
	 * and the other two values say which buffer is being filled.
	 */
	private int readOperation = NONE;
	private int packetSize;
	private ByteBuffer buf = null;
	private lorlelin.util.objectdispenser.ObjectDispenser readerDispenser = null;
	public String threadPoolName = null;
	private static final boolean DEBUG = false;
	/**
	 * read() stores the caught Throwable here before returning false. End of stream also returns
	 * false but leaves this field unchanged.
	 */
	public Throwable readProblemCause = null;
	public PacketReader(SocketChannel channel, lorlelin.util.objectdispenser.ObjectDispenserListener listener, String poolName)
	{
		this.socketChannel = channel;
		this.readerListener = listener;
		this.threadPoolName = poolName;
   		this.buf = ByteBuffer.allocate(BUFFER_BLOCK_SIZE);
		this.packetSizeRead = new PacketBuffer(4);//packet size is of INT type
		if (this.threadPoolName == null)
		{
			this.readerDispenser = new lorlelin.util.objectdispenser.ObjectDispenser();
		}else
		{
			this.readerDispenser = new lorlelin.util.objectdispenser.ObjectDispenser(this.threadPoolName);
		}
		this.readerDispenser.addListener(this.readerListener);
	}
	public void terminate()
	{
		this.readerDispenser.terminate();
	}
	/**
	 * Copies as many bytes as result still needs, capped by what is left in this chunk, from buf's
	 * backing array starting at bufIndex. It returns the count so the caller can advance bufIndex.
	 * Example: 4 bytes needed, bufIndex 1022, numOfByteRead 1024, so 2 bytes are copied and the
	 * other 2 come from the next chunk.
	 */
	private int extractByteBuffer(ByteBuffer buf, int bufIndex, int numOfByteRead, PacketBuffer result)
	{
		int lengthToRead = result.getLengthToRead();
		if (lengthToRead == 0)
			return 0;
	    if (buf.hasArray())
	    {
			int copyLength = 0;
	    	if (bufIndex+lengthToRead <= numOfByteRead)
	    	{
	    		copyLength = lengthToRead;
	    	}else
	    	{
	    		copyLength = (numOfByteRead-bufIndex);
	    	}
			System.arraycopy(buf.array(), bufIndex, result.getResult(), result.getIndex(), copyLength);
	        result.increaseIndex(copyLength);
	        return copyLength;
	    }
		return 0;
	}
	
    //------------------------------------------------------------
    //read all data currently available from the socket channel and
    //hand every completed command or data packet to the dispenser
    //------------------------------------------------------------
	public boolean read()
	{
        int numOfByteRead = 0;
        int bufIndex = 0;
		try
		{
			//------------- read the whole packet from socket into memory buffer
			while(true)
			{
				numOfByteRead = 0;
				bufIndex = 0;
				// Clearing before each read makes the channel fill the array from index 0, which
				// is where bufIndex starts counting.
				buf.clear();
	            numOfByteRead = socketChannel.read(buf); 
				buf.flip();
				// No bytes are available right now, so the loop exits and any partial packet state
				// waits for the next call.
				if (numOfByteRead == 0)
					break;
				// -1 means the peer closed the stream.
				if (numOfByteRead == -1)
					return false;

				// Repeats until every byte of the chunk is consumed, so several small packets in
				// one chunk are each dispatched.
				do//loop through each packet of data in the buffer
				{
					//---------------- read packet size, if it's not available in the previous packet
					if (this.readOperation == NONE)
					{
			            bufIndex += extractByteBuffer(buf, bufIndex, numOfByteRead, packetSizeRead);
						if (packetSizeRead.isComplete())//entire packet size acquired
						{
					        this.packetSizeRead.reset();
           					this.packetSize = packetSizeRead.getInt();
           					// An oversized length is thrown and caught below, making read() return
           					// false instead of allocating the buffer.
           					if (this.packetSize > MAXIMUM_PACKET_SIZE)
           						throw new Exception("Invalid packet size: " + this.packetSize);
           					if (this.packetSize > 0)
           					{
	           					this.readOperation = READ_DATA_IN_PROGRESS;
	           					this.packetDataRead = new PacketBuffer(this.packetSize);
	           					packetDataRead.intializeWithPrefix(packetSizeRead.getResult());//also set index for the buffer
           					}else
           					{
	           					this.readOperation = READ_COMMAND_IN_PROGRESS;
	           					this.commandRead = new PacketBuffer(COMMAND_SIZE);
	           					commandRead.intializeWithPrefix(packetSizeRead.getResult());//also set index for the buffer
           					}
						}else
						{
							// The extraction used the rest of the chunk, so the outer loop reads
							// more.
							break;//packet size still incomplete, wait for more data
						}
					}
					if (readOperation == READ_COMMAND_IN_PROGRESS)
					{
				        bufIndex += extractByteBuffer(buf, bufIndex, numOfByteRead, commandRead);
				        if (commandRead.isComplete())
				        {
				        	this.readOperation = NONE;
				        	// A command packet carries its bytes in the first argument and null
				        	// data.
				        	this.readerDispenser.addObject(new ReceivedPacket(commandRead.getResult(), null));
				        	this.commandRead = null;
				        }
					}else
					{
				        bufIndex += extractByteBuffer(buf, bufIndex, numOfByteRead, packetDataRead);
						if (packetDataRead.isComplete())//entire data packet has been acquired
						{
				        	this.readOperation = NONE;
				        	this.readerDispenser.addObject(new ReceivedPacket(null, packetDataRead.getResult()));
				        	this.packetDataRead = null;
						}
					}
				}while(bufIndex < numOfByteRead);
		    }
			// Reached only after the channel reported zero bytes.
			return true;
		}catch(Throwable e)
		{
			this.readProblemCause = e;
			System.out.println("Error in Reader read !!!*** a: "+e);
			System.out.println("Error in Reader read !!!*** b: remoteHost: "+socketChannel.socket().getInetAddress().getHostAddress()+", port:"+socketChannel.socket().getPort());
			return false;
		}
	}
	
	
}
