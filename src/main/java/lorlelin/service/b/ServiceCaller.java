/*
 * Runs a Service call on a new thread and hands the returned messages to registered listeners.
 * callService stores the service and receivers, marks the instance running and starts the thread.
 * run calls the service directly, or through CallRunner when a timeout is set. It then notifies
 * the listeners and clears the flag, so one instance handles one call at a time.
 */
package lorlelin.service.b;

import java.util.Vector;

import lorlelin.service.internal.engine.CallRunner;

/**
 * ServiceCaller: Run Service while monitoring output messages and exceptions
 * 
 */

public class ServiceCaller implements Runnable {

	private final static int INFINITE_TIMEOUT = -1;
	private Service service_M = null;
	private long[] receiverID_M = null;
	private int timeout_M = INFINITE_TIMEOUT;
	private boolean isRunning = false;
	private Vector serviceCallerListeners = new Vector(5, 5);

	/**
	 * Duplicates are judged by hashCode, not equals, so a second distinct listener with the same
	 * hash code is silently not added.
	 */
	public synchronized void addListener(ServiceCallerListener sasl) {
		for (int i = 0; i < serviceCallerListeners.size(); i++) {
			if (((ServiceCallerListener) serviceCallerListeners.elementAt(i))
					.hashCode() == sasl.hashCode())
				return; // listener already registered
		}
		serviceCallerListeners.addElement(sasl);
	}

	/**
	 * Removes the first listener whose hash code matches, which need not be the same object that
	 * was passed in.
	 */
	public synchronized void removeListener(ServiceCallerListener sasl) {
		for (int i = 0; i < serviceCallerListeners.size(); i++) {
			if (((ServiceCallerListener) serviceCallerListeners.elementAt(i))
					.hashCode() == sasl.hashCode()) {
				serviceCallerListeners.removeElementAt(i);
				return;
			}
		}
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	private synchronized void setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setTimeOut(int timeOutInMilliSec) {
		// Zero or negative values, e.g. 0, select INFINITE_TIMEOUT, so run calls the service with
		// no limit.
		if (timeOutInMilliSec > 0)
			timeout_M = timeOutInMilliSec;
		else {
			timeout_M = INFINITE_TIMEOUT;
		}

	}

	public synchronized boolean callService(Service service, long[] receiverID) {
		// The flag is set under this lock before the thread starts, so any further callService
		// returns false until run finishes.
		if (isRunning == true || service == null) {
			return false;
		}
		service_M = service;
		receiverID_M = receiverID;
		setIsRunning(true);

		Thread serviceThread = new Thread(this, "ServiceCaller");
		serviceThread.start();
		return true;
	}

	public synchronized void cancelService() {
		if (service_M != null)
			service_M.cancel();
	}

	/**
	 * Listeners are called on the worker thread while it holds this instance's lock. A callback
	 * that calls callService gets false, because the flag is still set.
	 */
	private synchronized void distributeReturnMessages(
			Message[] outputMessages) {
		ServiceCallerListener l = null;
		for (int i = 0; i < serviceCallerListeners.size(); i++) {
			l = (ServiceCallerListener) serviceCallerListeners.elementAt(i);
			l.gotReturnMessages(outputMessages, service_M, receiverID_M);
		}
	}

	public void run() {
		try {
			if (timeout_M == INFINITE_TIMEOUT)
				distributeReturnMessages(service_M.call(receiverID_M));
			else {
				CallRunner callRunner = new CallRunner();
				distributeReturnMessages(callRunner.call(service_M, // timeout:
						// milliSec
						receiverID_M, timeout_M));
			}
		} catch (Exception ex) {
			System.out.println("Error in ServiceCaller RUN: " + ex);
		}
		// Reached after success and after a caught exception, so a failed call still frees the
		// instance. On failure no listener is notified.
		setIsRunning(false);
	}
}
