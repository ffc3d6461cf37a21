package com.priritia.communication.routing.discovery;

/**
 * Tracks one protocol's discovery status, attempt count and times. DiscoveryRoutingAgentState
 * keeps one per protocol.
 */
public class DiscoveryProtocolState {
	/**
	 * protocol which this represents.
	 */
	private final int protocol;

	/**
	 * The discovery status, STATUS_FREE or STATUS_DISCOVERING.
	 */
	private int status;

	/**
	 * This is a counter of the number of discovery attempts since the
	 * status last changed.
	 */
	private int discoveryAttempts;

	/**
	 * This is the time of creation or of the last reset.
	 */
	private long firstAttemptedDiscoveryTime;
	/**
	 * This is the most recent time at which the discoveryStatus transitioned to
	 * DISCOVERING.
	 */
	private long lastAttemptedDiscoveryTime;

	public static final int STATUS_FREE = 0;
	public static final int STATUS_DISCOVERING = 1;

	public DiscoveryProtocolState(int protocol) {
		this.status = STATUS_FREE;
		this.protocol = protocol;
		// Both times start at creation, so getTimeout first measures from construction.
		firstAttemptedDiscoveryTime = lastAttemptedDiscoveryTime = System
				.currentTimeMillis();

	}

	/**
	 * Return the string representation of this instance
	 * 
	 * @return
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("protocol=").append(protocol);
		sbuf.append(", status=").append(this.status);
		sbuf.append(", discoveryAttempts=").append(discoveryAttempts);
		sbuf.append(", firstAttemptedDiscoveryTime=").append(
				firstAttemptedDiscoveryTime);
		sbuf.append(", lastAttemptedDiscoveryTime=").append(
				lastAttemptedDiscoveryTime);
	

		return sbuf.toString();
	}

	/**
	 * Resets the times and sets the status to STATUS_FREE.
	 */
	public synchronized void reset() {
		// Sets status directly instead of through setStatus, so discoveryAttempts is left
		// unchanged.
		firstAttemptedDiscoveryTime = lastAttemptedDiscoveryTime = System
				.currentTimeMillis();
		this.status = STATUS_FREE;
	}

	/**
	 * @return the discoveryAttempts
	 */
	public int getDiscoveryAttempts() {
		return this.discoveryAttempts;
	}


	/**
	 * @return the firstAttemptedDiscoveryTime
	 */
	public long getFirstAttemptedDiscoveryTime() {
		return this.firstAttemptedDiscoveryTime;
	}

	/**
	 * @return the protocol
	 */
	public int getProtocol() {
		return this.protocol;
	}

	/**
	 * @return the lastAttemptedDiscoveryTime
	 */
	public long getLastAttemptedDiscoveryTime() {
		return this.lastAttemptedDiscoveryTime;
	}

	public void setLastAttemptedDiscoveryTime(long lastAttemptedDiscoveryTime) {
		this.lastAttemptedDiscoveryTime = lastAttemptedDiscoveryTime;
	}


	public synchronized int getStatus() {
		return this.status;
	}


	/**
	 * Gets the current status and sets the status to STATUS_DISCOVERING.
	 *
	 * If discovery is already initiated returns STATUS_DISCOVERING,
	 * otherwise initiates discovery and returns STATUS_FREE.
	 *
	 * @return The original status.
	 */
	public synchronized int getStatusAndStartDiscovery() {
		// The check and the set happen under the instance lock, so among concurrent callers only
		// one gets STATUS_FREE back and starts discovery.
		int currentStatus = this.status;

		// When discovery is already running, status, attempts and lastAttemptedDiscoveryTime are
		// left unchanged.
		if (currentStatus != STATUS_DISCOVERING)
      setStatus(STATUS_DISCOVERING);
	  return currentStatus;
	}

	/**
	 * Sets the current status and resets discoveryAttempts if this is new state.
	 *
	 * @param status
	 */
	private void setStatus(int status) {
		// Attempts reset only on a real transition, while lastAttemptedDiscoveryTime is stamped on
		// every call. This method is reached only from synchronized methods.
		if (this.status != status)
			this.setDiscoveryAttempts(0);

      this.status = status;
      this.lastAttemptedDiscoveryTime = System.currentTimeMillis();

	}

	/**
	 * @param discoveryAttempts the discoveryAttempts to set
	 */
	public synchronized void setDiscoveryAttempts(int discoveryAttempts) {
		this.discoveryAttempts = discoveryAttempts;
	}

	/**
	 * Increments discoveryAttempts by one.
	 */
	public synchronized void incrementDiscoveryAttempts() {
		this.discoveryAttempts++;
	}

	/**
	 * @param firstAttemptedDiscoveryTime the firstAttemptedDiscoveryTime to set
	 */
	public void setFirstAttemptedDiscoveryTime(long firstAttemptedDiscoveryTime) {
		this.firstAttemptedDiscoveryTime = firstAttemptedDiscoveryTime;
	}


	/**
	 *
	 * @return the time elapsed since lastAttemptedDiscoveryTime
	 *
	 */
	public long getTimeout() {
       // Elapsed milliseconds, e.g. last attempt at 1000 and now 4000 gives 3000.
       return System.currentTimeMillis() - this.lastAttemptedDiscoveryTime;
	}
}
