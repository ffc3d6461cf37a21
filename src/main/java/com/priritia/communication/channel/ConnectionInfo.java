package com.priritia.communication.channel;

import com.priritia.communication.routing.pipe.PipeImpl;

import org.jfree.util.Log;

/**
 * Save the connection information with the specific external participants in the priritia socket.
 *
 */
public class ConnectionInfo {
	/** Indicate the connection type */
	private int connectionType=-1;

	private PipeImpl pipe;
	
	/**
	 * Sampling window in milliseconds. The result is scaled by 1000/CALCULATEDTIME, which is
	 * integer division; 200 gives exactly 5.
	 */
	private static final int CALCULATEDTIME=200;
	
	public void setPipe(PipeImpl pipeImpl) {
		pipe = pipeImpl;
	}

	public void setConnectionType(int _connectionType) {
		this.connectionType = _connectionType;
	}
	
	public int getConnectionType(){
		return this.connectionType;
	}

	/**
	 * Samples the pipe's byte counters over a short interval and returns the
	 * larger of the send and receive rates, in bytes per second.
	 */
	public long getFastSpeed(){
		// setPipe must be called before this method.
		long startSendBytes= pipe.getSentBytes();
		long startReceiveBytes = pipe.getReceivedBytes();
		try {
			Thread.sleep(CALCULATEDTIME);
		} catch (InterruptedException e) {
			Log.error("Thread sleep error when calculate current speed!");
		}
		long endSendBytes= pipe.getSentBytes();
		long endReceiveBytes = pipe.getReceivedBytes();
		long sendSpeed=(endSendBytes-startSendBytes);
		long receiveSpeed=(endReceiveBytes-startReceiveBytes);
		long fastSpeed=(sendSpeed>receiveSpeed) ? sendSpeed:receiveSpeed;
		
		// Example: 3000 bytes in the 200 ms window gives 3000 * 5 = 15000 bytes per second.
		return fastSpeed*(1000/CALCULATEDTIME);
	}
}
