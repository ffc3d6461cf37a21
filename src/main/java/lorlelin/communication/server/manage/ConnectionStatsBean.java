/*
 * Holds a snapshot of one server connection's traffic counters for display, filled either field by
 * field through the setters or all at once by load from a ConnectionData record. load copies the
 * id, byte counts, receive interval and handler index, then follows the connection handler to its
 * NIO sender to read the peer socket address.
 */
package lorlelin.communication.server.manage;

import java.net.Socket;

import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.communication.server.ConnectionData;
import lorlelin.communication.server.ConnectionHandler;
import lorlelin.communication.server.nio.a.ServerNioConnection;
import lorlelin.communication.server.nio.ConnectionHandlerNIO;


/**
 * Represents statistics of data traffic on a RDCConnection-connection.
 * 
 */
public class ConnectionStatsBean extends StrutsObjectBean {
	private Integer connectionId;
	private Long bytesReceived;
	private Long bytesSent;
	private Integer interval;
	private String sourceIpAddress;
	private Integer sourcePort;
	private Integer canHandlersIndex;

	public Integer getConnectionId() {
		return connectionId;
	}
	
	public Long getBytesReceived() {
		return bytesReceived;
	}
	
	public Long getBytesSent() {
		return bytesSent;
	}

	public Integer getInterval() {
		return interval;
	}

	public String getSourceIpAddress() {
		return sourceIpAddress;
	}
	
	public Integer getSourcePort() {
		return sourcePort;
	}
	
	public Integer getCanHandlersIndex() {
		return canHandlersIndex;
	}

	public void setConnectionId(Integer connectionId) {
		this.connectionId = connectionId;
	}
	
	public void setBytesReceived(Long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}
	
	public void setBytesSent(Long bytesSent) {
		this.bytesSent = bytesSent;
	}
	
	public void setInterval(Integer interval) {
		this.interval = interval;
	}
	
	public void setSourceIpAddress(String sourceIpAddress) {
		this.sourceIpAddress = sourceIpAddress;
	}
	
	public void setSourcePort(Integer sourcePort) {
		this.sourcePort = sourcePort;
	}
	
	public void setCanHandlersIndex(Integer canHandlersIndex) {
		this.canHandlersIndex = canHandlersIndex;
	}

	/**
	 * Overwrites the five counter fields from connData on every call. sourceIpAddress and
	 * sourcePort are set only when the handler chain below resolves to an NIO socket; otherwise
	 * they keep their earlier values, which are null on a fresh bean.
	 */
	public void load(ConnectionData connData) {
		connectionId = new Integer(connData.connectionID);
		bytesReceived = new Long(connData.receiveBytes);
		bytesSent = new Long(connData.sentBytes);
		interval = new Integer(connData.receiveInterval);
		canHandlersIndex = new Integer(connData.canHandlersIndex);
		
		ConnectionHandler handlerL = connData.connectionHandler;
		
		// source address is only available for NIO socket connections
		if (handlerL instanceof ServerNioConnection) {
			ServerNioConnection nioHandler = (ServerNioConnection) handlerL;
			lorlelin.communication.server.nio.ConnectionHandler handlerNIOSenderL = nioHandler.getHandlerNIOSender();
			
			// Only a ConnectionHandlerNIO sender exposes a socket channel here, so any other
			// sender type, or a null sender, leaves the address fields untouched.
			if (handlerNIOSenderL instanceof ConnectionHandlerNIO) {
				ConnectionHandlerNIO connectionHandlerNIO = (ConnectionHandlerNIO) handlerNIOSenderL;
				Socket socket = connectionHandlerNIO.getSocketChannel().socket();
				
				// getInetAddress and getPort describe the remote end of the socket, so these
				// fields hold the peer's address and port, not the server's.
				sourceIpAddress = socket.getInetAddress().getHostAddress();
				sourcePort = new Integer(socket.getPort());
			}
		}
	}

}
