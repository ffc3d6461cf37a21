/*
 * Accepts direct TCP pipe connections as the server side of discovery. startDiscoveryHandling
 * binds a ServerSocket. If binding fails, it moves to the next port reported by
 * AvailableTcpPortFinder and tries again, then runs the accept loop in start() on the
 * WorkDistributor. For each accepted socket, a separate work item reads the peer's name, replies
 * with the local name, wraps the socket in a server-side TcpDirectPipe and fires a discovery
 * event. The name exchange uses the framing from TcpDirectPipeDiscoveryInitiator.readString and
 * writeString, so both sides must use the same format.
 */
package com.priritia.communication.routing.discovery.tcpDirect;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;
import com.priritia.communication.routing.pipe.tcpDirect.TcpDirectPipe;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.concurrent.WorkDistributor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.lang.StringUtils;

public class TcpDirectPipeDiscoveryHandler extends PipeDiscoveryHandlerImpl {

	private ServerSocket serverSocket;

	private boolean killServer = false;
	/**
	 * Set once in the constructor, and false when os.name is missing or empty.
	 */
	private boolean isWindowsOs;
	

	/**
	 * Returns the same pipe type, 1, as TcpDirectPipeDiscoveryInitiator.
	 */
	public int getPipeType() {
		return 1;
	}

	public TcpDirectPipeDiscoveryHandler(RoutingAgentId localRoutingAgentId, int port) {

		super();
		this.port = port;
		this.localRoutingAgentId = localRoutingAgentId;
		
		String osName = System.getProperty("os.name");
		if ( StringUtils.isNotEmpty(osName) ){
			isWindowsOs = osName.toLowerCase().indexOf("windows") >= 0;
		} else {
			isWindowsOs = false;
		}
	}

	public void startDiscoveryHandling() {
		startTcpServer();
	}

	private void startTcpServer() {
		try {
			boolean seccess = false;
			// Keeps retrying until a bind succeeds, and the port field is updated each time. For
			// example, if the requested port is taken, the handler ends up bound to the next free
			// port the finder reports.
			while (!seccess) {
				try {
					serverSocket = new ServerSocket(port);
					seccess = true;
					if (DEBUG)
						log
								.debug("TcpDirectPipeDiscoveryHandler is running on "
										+ port);
				} catch (IOException e) {
					port = AvailableTcpPortFinder.getNextAvailable(port);
				}
			}

			killServer = false;
			Runnable r = new Runnable() {
				public void run() {
					start();
				}
			};
			// Handing start() to the WorkDistributor lets startDiscoveryHandling return once the
			// socket is bound, while accepting goes on in the background.
			WorkDistributor.getWorkDistributorSingleton()
					.doWork(
							1,
							r);

		} catch (Exception e) {
			log.error("", e);
		}
	}


	public void start() {
		
		final long ioExceptionWaitTime = 300;
		final long exceptionWaitTime = 300;
		
		if (DEBUG)
			log.debug("ServerSocket [" + serverSocket + "] started...");
		// killServer is reset to false just before this loop is scheduled, so the loop runs until
		// that flag is set or accept is interrupted.
		while (!killServer) {
			try {

				final Socket socket = serverSocket.accept();	

				try {
					socket.setReuseAddress(true);
				} catch (Exception ex) {}

				try {
					socket.setKeepAlive(false);
				} catch (Exception ex) {}

				try {
					// On Windows, a linger time of 0 makes close reset the connection immediately
					// instead of waiting for unsent data.
					if ( isWindowsOs )
						socket.setSoLinger(true,0);
				} catch (Exception ex) {}				

				// The name exchange runs on the WorkDistributor so that a peer which never sends
				// its name does not hold up the accept loop.
				WorkDistributor.getWorkDistributorSingleton().doWork(1, new Runnable() {
				public void run() {
				try {
					// read the remote routing agent id:
					String remoteRoutingAgentId = TcpDirectPipeDiscoveryInitiator.readString(socket.getInputStream());

					// The local name is written only after the peer's name has been read, which
					// matches the initiator's order of write then read.
					TcpDirectPipeDiscoveryInitiator.writeString(socket	.getOutputStream(), localRoutingAgentId.getName());

					TcpDirectPipe pipe = InternalCommunicationFactory .getSingleton().createTcpDirectPipe(socket);
					pipe.setServerSide(true);
					pipe.setRemoteRoutingAgentId(new RoutingAgentId(remoteRoutingAgentId));
					pipe.setLocalRoutingAgentId(localRoutingAgentId);

					if (DEBUG) {
						log.debug("Handle a new pipe:\n" + pipe);
					}
					TcpDirectPipeDiscoveryHandler.super.fireDiscovery(pipe);
				} catch (SocketException se) {
					try {
						socket.close();
					} catch (IOException e) {
						log.error("", e);
					}
				} catch (Exception ex) {
					log.error("", ex);
				}
				}
				});
			} catch ( InterruptedIOException ex1) {
				// an interrupted accept stops the server loop
				break;
			} catch (IOException ex) {				
				try {
					// Other accept failures pause for 300 ms before the loop retries, so a
					// persistent error does not spin the loop.
					Thread.sleep(ioExceptionWaitTime);
				} catch (InterruptedException ie) {}
			} catch (Exception ex3) {
				log.error("", ex3);
				try {
					Thread.sleep(exceptionWaitTime);
				} catch (InterruptedException ie) {}
			}
		}
		
	}

	
	
}
