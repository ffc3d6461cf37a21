/*
 * Wraps one connected socket as a framed message link. Construction applies a read timeout from
 * the failover resource bundle, registers the handler with its SocketHandlerManager, and starts a
 * WorkThread that runs readSocket. Each frame is a boolean request flag, a long sequence number
 * and a UTF string. readSocket passes every decoded frame to handleReceivedMessage, and
 * sendMessage writes frames in the same order. Any read failure or partial frame ends the link
 * through handleFinishedSocketHandler and a socket close.
 */
package lorlelin.communication.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import com.priritia.util.ResourceUtilities;

public class SocketHandler implements GenericEventListener
{
	private static Log log = LogFactory.getLog(SocketHandler.class);
	
	private Socket socket;
	
	private SocketHandlerManager manager;
	
	/**
	 * Checked before each frame in readSocket, so clearing it through setContinueToRead stops
	 * reading only after the current read returns or times out.
	 */
	private boolean continueToRead;

	public SocketHandler(Socket socket, SocketHandlerManager manager) throws SocketException
	{
		this.socket = socket;
		this.manager = manager;
		// init runs inside the constructor, so socket and manager must be assigned before it is
		// called.
		init();
	}
	
	/**
	 * @return Returns the manager.
	 */
	public SocketHandlerManager getManager()
	{
		return manager;
	}

	/**
	 * @return Returns the socket.
	 */
	public Socket getSocket()
	{
		return socket;
	}
	
	/**
	 * @return Returns the continueToRead.
	 */
	public boolean isContinueToRead()
	{
		return continueToRead;
	}

	/**
	 * @param manager The manager to set.
	 */
	public void setManager(SocketHandlerManager manager)
	{
		this.manager = manager;
	}

	/**
	 * @param socket The socket to set.
	 */
	public void setSocket(Socket socket)
	{
		this.socket = socket;
	}
	
	/**
	 * @param continueToRead The continueToRead to set.
	 */
	public void setContinueToRead(boolean continueToRead)
	{
		this.continueToRead = continueToRead;
	}

	public void init()
		throws SocketException
	{
		// A value that is not an integer throws NumberFormatException out of the constructor, so
		// nothing is registered or started; zero makes reads block with no timeout.
		int socketReadTimeout = Integer.parseInt(ResourceUtilities.getResourceString("failover", "SocketReadTimeout"));
		socket.setSoTimeout(socketReadTimeout);		
		
		// Registration comes before the thread starts, so the manager knows this handler before
		// any handleReceivedMessage call for it.
		manager.handleNewSocketHandler(this);
		
		WorkThread socketReadThread = new WorkThread(this, "readSocket");
		socketReadThread.addThreadListener(this);		
		socketReadThread.start();		
	}
	
	public void readSocket()
	{
		try
		{
			DataInputStream dataInStream = new DataInputStream(socket.getInputStream());
			DataOutputStream dataOutStream = new DataOutputStream(socket.getOutputStream());
			
			String ip = socket.getInetAddress().toString();
			
			continueToRead = true;
			while (continueToRead)
			{
				// Records whether the current frame has consumed any byte, which decides below
				// whether a timeout is harmless.
				boolean messageStarted = false;
				try
				{
					//read from server
					log.debug("---> SocketHandler.java::readSocket() ATTEMPTING TO READ...");
					boolean request = dataInStream.readBoolean();
					messageStarted = true;
					long sequenceNumber = dataInStream.readLong();
					// readUTF expects a two-byte length followed by modified UTF-8, matching
					// writeUTF in sendMessage.
					String message = dataInStream.readUTF();
					
					SocketMessage socketMessage = new SocketMessage(request,
																	sequenceNumber,
																	message);
					log.debug("---> SocketHandler.java::readSocket() socketMessage = " + socketMessage);
					log.debug("---> SocketHandler.java::readSocket() manager = " + manager);
					manager.handleReceivedMessage(this, socketMessage);
				}
				catch (SocketTimeoutException ste)
				{
					// A timeout after the flag byte leaves the stream mid-frame, where the next
					// read would misparse, so the link is ended; a timeout before any byte just
					// loops to wait again.
					if (messageStarted)
					{
						//message only partly read, the stream cannot be resumed
						manager.handleFinishedSocketHandler(this);
						continueToRead = false;
						socket.close();
					}
					else
					{
						//nothing to read
						log.debug("---> SocketHandler.java::readSocket() NOTHING TO READ...");
					}
				}
				catch (Exception e)
				{
					// End of stream and a close from another thread also land here; if this close
					// throws, the outer IOException handler ends the method.
					manager.handleFinishedSocketHandler(this);
					continueToRead = false;
					socket.close();
				}
			}
		}
		catch (NumberFormatException e)
		{
			log.error(e);
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			log.error(e);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			log.error(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing the socket makes a blocked read in readSocket fail, which sends that thread through
	 * its catch-all path that notifies the manager.
	 */
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			log.error(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Only logs; for an ExceptionEvent the throwable stored under Inner Throwable is printed into
	 * a string so its full stack trace reaches the log.
	 */
	public void eventGenerated(GenericEvent event)
	{
		String eventType = (String)event.getAttribute("EventType");			
		if ("FinishedEvent".equals(eventType))
		{
			log.debug("SocketHandler received finish event from read socket thread");
		}
		else if ("ExceptionEvent".equals(eventType))
		{
			log.error("SocketHandler received exception event");
			Throwable t = (Throwable)event.getAttribute("Inner Throwable");
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);			
			t.printStackTrace(printWriter);
			log.error("SocketHandler providing error stack trace\n" + stringWriter.toString());
		}		
	}	
	
	/**
	 * Synchronized so frames from concurrent callers never interleave on the stream. A write
	 * failure, including a message too long for writeUTF, is rethrown as a WrappedException.
	 */
	public synchronized void sendMessage(SocketMessage message)
		throws WrappedException
	{
		String returnMessage = null;
		try
		{
			DataInputStream dataInStream = new DataInputStream(socket.getInputStream());
			DataOutputStream dataOutStream = new DataOutputStream(socket.getOutputStream());
			
			dataOutStream.writeBoolean(message.isRequest());
			dataOutStream.writeLong(message.getSequenceNumber());
			dataOutStream.writeUTF(message.getMessage());
			dataOutStream.flush();
		}
		catch (IOException e)
		{
			throw new WrappedException("lorlelinErrorMessages", "SocketHandler.CannotSendMessage", e);
		}
	}	
}
