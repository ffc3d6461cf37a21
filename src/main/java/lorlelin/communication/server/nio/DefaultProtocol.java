/*
 * Echo protocol: after a fixed handshake it sends every received data packet or command straight
 * back on the same connection and logs what it saw. initializeConnection must succeed before
 * receiveData is called, because that is where the sending handler is stored.
 */
package lorlelin.communication.server.nio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DefaultProtocol implements Protocol
{
	private ConnectionHandler handlerNIOSender = null;
	/**
	 init connection handshake, if any
	 Whithin this process, handlerNIO should be associated with this connection to be able
	 to receive/send data through the connection when requested
	*/
	public boolean initializeConnection(DataInputStream din, DataOutputStream dout, ConnectionHandler handlerNIO)
	{
		try
		{
			System.out.println("Write Handshake");
			// The handshake writes five ints and flushes them before blocking to read five ints
			// from the peer; any I/O failure makes the method return false and leaves no handler
			// stored.
			dout.writeInt(-1); 
			dout.writeInt(-2);
			dout.writeInt(-3); 
			dout.writeInt(-4);
			dout.writeInt(-5); 
			dout.flush();
			System.out.println("Read Handshake");
			System.out.println("Handshake 1: "+din.readInt());
			System.out.println("Handshake 2: "+din.readInt());
			System.out.println("Handshake 3: "+din.readInt());
			System.out.println("Handshake 4: "+din.readInt());
			System.out.println("Handshake 5: "+din.readInt());
			handlerNIOSender = handlerNIO;
			return true;
		}catch(Throwable t)
		{
		}
		return false;
	}
   	public void receiveData(ReceivedPacket readData) 
   	{
   		handlerNIOSender.updateAccessTime();
   		// A null command means the reader delivered a size-prefixed data packet; otherwise the
   		// 20-byte command is echoed.
   		if (readData.command == null)
   		{
   			byte[] data = readData.packetData;
   			int ovs = readData.getPacketOverheadSize();
   			// The guard keeps every index printed below in bounds: data[8] needs a length above 8,
   			// data[ovs-2] needs ovs of at least 2, and data[ovs+1] needs ovs+1 below the length.
   			if (data.length > 8 && ovs >= 2 && ovs + 1 < data.length)
   				System.out.println("Got data: "+readData.getPacketSize()+" : "+data.length+" : "+ovs+" - "+data[8+0]+"..."+data[ovs-2]+"."+data[ovs-1]+"."+data[ovs]+"."+data[ovs+1]+"..."+data[data.length-1]);
   			else
   				System.out.println("Got data: "+readData.getPacketSize()+" : "+data.length+" : "+ovs);
   			if (handlerNIOSender != null)
   				handlerNIOSender.sendData(data, 0, data.length);
   			System.out.println("Send...2");
   		}else
   		{
           	ByteBuffer buf = ByteBuffer.allocate(readData.command.length);
           	buf.put(readData.command);
   			System.out.println("Got command: "+buf.getInt(0)+":"+buf.getInt(4)+":"+buf.getInt(8)+":"+buf.getInt(12)+":"+buf.getInt(16));
   			if (handlerNIOSender != null)
   				handlerNIOSender.sendData(readData.command, 0, readData.command.length);
   			System.out.println("Send...1");
   		}
   	}
	public void terminateConnectionEvent()
	{
		System.out.println("Prepare to Terminate Connection....");
	}
}
