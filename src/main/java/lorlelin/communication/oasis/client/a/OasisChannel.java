/*
 * Wraps one transmission from the process-wide transmission manager behind a simple send and
 * receive API. The static initialize must run before any channel is constructed, because the
 * constructor asks OasisConnectivity for its manager, and that manager exists only between start
 * and stop. Both receive methods turn a null result into an InterruptedIOException, so callers
 * never get null back.
 */
package lorlelin.communication.oasis.client.a;

import java.io.InterruptedIOException;

public class OasisChannel {
	/**
	 * Shared by every channel in the process and set only by initialize.
	 */
	private static long sourceNodeID = -1;
	
	private lorlelin.communication.oasis.client.transmission.Transmission transmission = null;
	private int setOutletTimeOut = -1;
	
	public OasisChannel(long destinationNodeID, int applicationID, String serverAddress, int serverPort, int timeout) throws Exception {
		transmission = OasisConnectivity.getTransmissionManager().connect(destinationNodeID, applicationID, serverAddress, serverPort, timeout);
		if (transmission == null) {
			throw new Exception("Unable to connect to destination NodeID: "+destinationNodeID+":"+applicationID+":"+serverAddress+":"+serverPort+":"+timeout);
		}
	}
	/**
	 * Any non-positive value is stored as -1. The no-argument receive passes the stored value on
	 * to the transmission.
	 */
	public synchronized void setSetOutletTimeOut(int timeOut) {
		if (timeOut>0) {
			this.setOutletTimeOut = timeOut;
		}
		else {
			this.setOutletTimeOut = -1;
		}
	}
	public synchronized int getSetOutletTimeOut() {
		return this.setOutletTimeOut;
	}
	public static long getSourceNodeID() {
		return sourceNodeID;
	}
	public static void initialize(long sourceNodeIDL) {
		sourceNodeID = sourceNodeIDL;
		OasisConnectivity.start(sourceNodeID);
	}
	public static void terminate() {
		OasisConnectivity.stop();
	}
	public long getDestinationNodeID() {
		return transmission.getDestinationNodeID();
	}
	public int getApplicationID() {
		return transmission.getApplicationID();
	}
	public void send(byte[] data) throws Exception {
		transmission.send(data);
	}
	public void send(byte[] data, final int off, final int len) throws Exception {
		transmission.send(data, off, len);
	}
	public byte[] receive() throws Exception {
		byte[] result = transmission.receive(this.getSetOutletTimeOut());
		if (result == null) {throw new InterruptedIOException("Oasis receive interrupt");}
		return result;
	}
	public byte[] receive(int timeout) throws Exception {
		byte[] result = transmission.receive(timeout);
		if (result == null) {throw new InterruptedIOException("Oasis receive interrupt");}
		return result;
	}
	/**
	 * Hands the transmission back to whatever manager OasisConnectivity holds at the time of the
	 * call.
	 */
	public void close() {
		OasisConnectivity.getTransmissionManager().close(transmission);
	}
	public boolean isClosed() {
		return transmission.isClosed();
	}
}
