package com.priritia.jmx.a;

/**
 * By standard MBean naming this interface belongs to a class named ServerStatus. Each getter
 * becomes an attribute, read-write where a setter exists, so Name is read-only.
 */
public interface ServerStatusMBean {

	public abstract String getName();

	/**
	 * Set maximum visits per second.
	 */
	public abstract void setMaxAccessesPerSecond(int maxAccessesPerSecond);

	/**
	 * Get maximum visits per second.
	 */
	public abstract int getMaxAccessesPerSecond();

	/**
	 * Set server log level
	 */
	public abstract void setLogLevel(String logLevel);

	/**
	 * Get server log level
	 */
	public abstract String getLogLevel();

	/**
	 * get total access count per second.
	 */
	public abstract int getAccessCountPerSecond();

	/**
	 * get total refused client count.
	 */
	public abstract int getRefusedClientCount();

	/**
	 * get refused client count per second.
	 */
	public abstract int getRefusedClientCountPerSecond();

	/**
	 * get total scalability access count.
	 */
	public abstract int getScalabilityAccessCount();

	/**
	 * get db currently active connection(s) count.
	 */
	public abstract int getDbActiveConnectionCount();

	/**
	 * get db max connection count.
	 */
	public abstract int getDbMaxConnectionCount();

	public abstract void setEnableStopWatch(boolean enableStopWatch);

	public abstract boolean getEnableStopWatch();

}
