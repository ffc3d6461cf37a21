/*
 * Wraps one client SocketChannel. The selector thread calls readData, which lets a PacketReader
 * read the channel, and the ObjectDispenserListener callback getObject casts each object it gets
 * to ReceivedPacket and passes it to the ConnectionEventReceiver. sendData writes a whole frame on
 * the calling thread. A failed read or write ends the connection and informs the receiver, while
 * terminate ends it without that call. getTerminationStatus lets the shutdown steps run at most
 * once.
 */
package lorlelin.communication.client.a;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import lorlelin.communication.server.nio.PacketReader;

// **********************************************************************************************
public class ConnectionHandler implements Connection,
		lorlelin.util.objectdispenser.ObjectDispenserListener
// **********************************************************************************************
{

	private final SocketChannel socketChannel;
	private PacketReader reader = null;
	private String threadPoolName = null;
	private ConnectionEventReceiver handlerNIOReceiver = null;
	/**
	 * Volatile so a thread looping in sendDataInternal sees the clear made by terminateProcess
	 * without taking the lock.
	 */
	private volatile boolean keepRunning = false;
	private boolean isTerminated = false;

	// ---------------------------------------------------------------------------------------
	public ConnectionHandler(SocketChannel socketChannel,
			String threadPoolName,
			ConnectionEventReceiver handlerNIOReceiver)
	// ---------------------------------------------------------------------------------------
	{
		this.socketChannel = socketChannel;
		this.threadPoolName = threadPoolName;
		this.handlerNIOReceiver = handlerNIOReceiver;
		this.keepRunning = true;
		// The reader gets this handler as its listener and the thread pool name.
		this.reader = new PacketReader(this.socketChannel,
				this, this.threadPoolName);
	}

	// ---------------------------------------------------------------------------------------
	public void terminate()
	// ---------------------------------------------------------------------------------------
	{
		// Closes the connection without calling terminateConnectionEvent on the receiver.
		terminateProcess(false);
	}

	// ---------------------------------------------------------------------------------------
	public void terminateDueInternalDetection()
	// ---------------------------------------------------------------------------------------
	{
		terminateProcess(true);
	}

	// ---------------------------------------------------------------------------------------
	private void terminateProcess(boolean isInformHandlerReceiver)
	// ---------------------------------------------------------------------------------------
	{
		// Cleared before taking the lock so a send loop holding it stops and releases it.
		this.keepRunning = false;
		// Only the first caller gets true and runs the shutdown steps; repeated or concurrent
		// calls only clear the flag.
		if (getTerminationStatus() == false)
			return;

		try {
			this.keepRunning = false;
		} catch (Throwable t) {
		}
		try {

			// The receiver is told before its reference is dropped and before the channel is
			// closed.
			if (isInformHandlerReceiver)
				if (this.handlerNIOReceiver != null) {
					this.handlerNIOReceiver.terminateConnectionEvent();
				}
		} catch (Throwable t) {
		}
		// With the receiver set to null, getObject drops any packet that arrives afterwards.
		this.handlerNIOReceiver = null;
		try {

			this.socketChannel.close();
		} catch (Throwable f) {
			f.printStackTrace();
		}
		try {
			if (this.reader != null) {
				this.reader.terminate();
			}
		} catch (Throwable t) {
		}
		this.reader = null;

		System.out.println("ConnectionHandlerNIO (= = =) Done,  h:" + hashCode());
	}

	// ---------------------------------------------------------------------------------------
	synchronized private boolean getTerminationStatus( )
	// ---------------------------------------------------------------------------------------
	{
	  // Test and set under the lock, so two threads cannot both win.
	  if (this.isTerminated == false) {
	    this.isTerminated = true;
	    return true ;
	  }
	  return false ;
	}

	// ---------------------------------------------------------------------------------------
	public SocketChannel getSocketChannel()
	// ---------------------------------------------------------------------------------------
	{
		return this.socketChannel;
	}

	// ---------------------------------------------------------------------------------------
	public void readData(SelectionKey key)
	// ---------------------------------------------------------------------------------------
	{
		// A false result from the reader ends the connection with the receiver informed.
		if (!this.reader.read()) {
			terminateDueInternalDetection();
		}
	}

	// ---------------------------------------------------------------------------------------
	public void getObject(Object o)
	// ---------------------------------------------------------------------------------------
	{
		if (this.handlerNIOReceiver != null) {
			this.handlerNIOReceiver.receiveData((lorlelin.communication.server.nio.ReceivedPacket) o);
		}
	}

	// ---------------------------------------------------------------------------------------
	public boolean sendData(byte[] frame, int offset, int length)
	// ---------------------------------------------------------------------------------------
	{
		// On failure, termination runs here; if the connection had already been terminated, the
		// guard makes that call return at once.
		if (sendDataInternal(frame, offset, length) == false) {
			terminateDueInternalDetection();
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	public boolean connectionStatus()
	// ---------------------------------------------------------------------------------------
	{

		try {
			// isOpen is true until the channel is closed, so this does not show whether the peer
			// can still be reached.
			return this.socketChannel.isOpen();
		} catch (Throwable t) {
		}
		return false;

	}

	// ---------------------------------------------------------------------------------------
	synchronized private boolean sendDataInternal(byte[] frame,
			int offset, int length)
	// ---------------------------------------------------------------------------------------
	{
		try {
			int byteWritten = 0;

			// The buffer covers offset to offset+length, and each write moves its position
			// forward, so a retry sends only the bytes still unsent.
			ByteBuffer buf = ByteBuffer.wrap(frame, offset, length);
			while (this.keepRunning == true) {
				// Once the selector has made the channel non-blocking, a write may send fewer
				// bytes, even 0; for example, 6000 of 10000 bytes, then a 25 ms sleep, then 4000
				// more, which reaches 10000 and ends the loop.
				byteWritten += this.socketChannel.write(buf);
				if (byteWritten >= length)
					break;
				try {
					Thread.sleep(25);
				} catch (Throwable t) {
					// Restores the interrupt flag that the sleep cleared, then reports failure.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		} catch (Throwable t) {
			System.out.println("Error in NIO send data (Client): " + t);
			return false;
		}

		// Returning the flag makes a send that was cut off by termination, or one begun after it,
		// report false.
		return this.keepRunning;
	}

}
