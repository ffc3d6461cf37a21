/*
 * Starts and stops the communication layer and lets callers block until it reports a connection. A
 * private listener, registered before initialization, sets a shared connected flag under one lock
 * and wakes waiters when the status is connected. The waiting methods read that flag under the
 * same lock, and stop clears it, wakes waiters and then shuts down routing, pipes and the work
 * distributor.
 */
package com.priritia.communication;

import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.routing.pipe.niotcp.NioPipeManager;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.util.HashMap;
import java.util.Map;

public class CommunicationInitializer {

    private static Logger log = LoggerFactory.getLogger(CommunicationInitializer.class);
    private static final boolean DEBUG = log.isDebugEnabled();

	private static final Object lock = new Object();
	/**
	 * Guarded by the lock above; read and written only inside synchronized blocks on it.
	 */
	private static Boolean isConnected = Boolean.FALSE;

	public static boolean getIsConnected() {

    	synchronized (lock)	{

    		return isConnected;
    	}
	}

	public static void start(Map config) {
		System.setProperty("java.net.preferIPv4Stack" , "true");
		// The listener is added before initialize runs, so a status reported during initialization
		// already reaches it.
		addConnectionStatusChangeListener (new StatusListener());
		CommunicationUtility.initialize (config);


	}

	public static void start(Map config, long millisec)
		throws PririTiaTimeoutException {
		start(config);
		waitForConnection(millisec);
	}

	/**
	 * Starts with authentication and channel encryption disabled.
	 */
	public static void startForUnitTest(Map config, long millisec)
		throws PririTiaTimeoutException {
		// A null config is replaced with an empty map, and the three flags are then forced off
		// even if the caller set them.
		if(null == config) {
			config = new HashMap();
		}
		config.put("EnableAuthentication", Boolean.FALSE);
		config.put("FORCE_AUTHENTICATION", Boolean.FALSE);
		config.put("EnableEncryptedChannel", Boolean.FALSE);
		start(config, millisec);
	}

	public static void stop() {

    	// Clearing the flag and calling notifyAll makes a timed waiter wake, see it false and
    	// throw the timeout at once.
    	synchronized (lock)	{
    		
    		isConnected = Boolean.FALSE;
    		lock.notifyAll ();
    	}
		
		//for performance test
		StopWatch.writeToCacheOrFile(null,true) ;
    	
		InternalCommunicationFactory.
			getSingleton().getRoutingAgentSingleton().stop();
		NioPipeManager.shutdown();
		WorkDistributor.getWorkDistributorSingleton().shutdown();
		
	}
	
	public static void logOut () {
		InternalCommunicationFactory.
			getSingleton().getRoutingAgentSingleton().clearAllPipes ();
	}
	
	
	/**
	 * Waits only once, so a wake-up from stop or a spurious wake-up with the flag still false
	 * throws the timeout early. A value of 0 waits without limit, as Object.wait does. An
	 * interrupt is logged and the method returns without throwing.
	 */
	public static void waitForConnection(long millisec)
		throws PririTiaTimeoutException {
		try
		{
			synchronized (lock)
			{
				if (!isConnected)
				{
					lock.wait (millisec);
				}
				if (!isConnected)
				{
					String errMsg = "Failed to connect to central server.";
					throw new PririTiaTimeoutException (errMsg);
				}
			}
		}
		catch (PririTiaTimeoutException te) {
			throw te;
		}
		catch (Exception e)
		{
			log.error (e);
		}
	}

	/**
	 * Loops until the flag is true, so the notifyAll from stop does not end this wait.
	 */
	public static void waitUntilConnected() throws InterruptedException {
    	synchronized (lock) {
    		while (!isConnected) {
    			lock.wait ();
    		}
    	}
	}

	public static void addConnectionStatusChangeListener(CommunicationStatusListener listener) {
		InternalCommunicationFactory.
			getSingleton().getRoutingAgentSingleton().addCommunicationStatusListener(listener);
	}

	public static void removeConnectionStatusChangeListener(CommunicationStatusListener listener) {
		InternalCommunicationFactory.
			getSingleton().getRoutingAgentSingleton().removeCommunicationStatusListener(listener);
	}

    private static class StatusListener implements CommunicationStatusListener {

        public void notifyCommunicationStatus(int status) {
        	// Any status other than 1 sets the flag false without waking waiters; only 1 wakes
        	// them.
        	synchronized (lock) {
	            if (DEBUG) {
                    log.debug ("status="+status);
	            }
	    		// status 1 means connected
	    		isConnected = new Boolean (status == 1);
	    		if (isConnected) {
	    			lock.notifyAll();
	    		}
        	}
        }
    }
}
