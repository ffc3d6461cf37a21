/*
 * A counting signal that wakes one waiting thread. signal adds to a count and notifies only while
 * a waiter is registered; waitForSignal blocks until the count is positive, then takes one. Every
 * method is synchronized, so the monitor guards all state.
 */
package lorlelin.embedded.test;

public class SignalWaiter {

	private int signalCount = 0;
	private boolean isWaiting = false;
	private boolean sendNotify = false;

	/**
	 * Signal to waiters that they may resume.
	 */
	public synchronized void signal() {
		signalCount++;
		if (isWaiting) {
			try {
				sendNotify = true;
				notify();
			} catch (Exception ex) {
	            System.out.println("Error in signaling: " + ex);
	            ex.printStackTrace();
			}
		}
	}

	/**
	 * Wait for a signal before proceeding.
	 */
	public synchronized void waitForSignal() {
		while (signalCount == 0) {
			sendNotify = false;
			isWaiting = true;
	        // Only signal sets sendNotify, so a wakeup without it, such as a spurious one, goes
	        // back to waiting.
	        while (! sendNotify) {
	            try {
	                wait();
	            } catch (Exception ex) {
	                System.out.println("Error in waiting: " + ex);
	                ex.printStackTrace();
	            }
	        }
			isWaiting = false;
		}
		signalCount--;
	}
	
	/**
	 * Wait for a signal, signalling itself once the timeout has passed.
	 */
	public synchronized void waitForSignal(long timeout) {
		if (timeout < 1) return;
		while (signalCount == 0) {
			sendNotify = false;
			isWaiting = true;
	        while (! sendNotify) {
	            try {
	                wait(timeout);
	            } catch (InterruptedException e) {
	            	System.out.println("waitForSignal: should never get here");
	                e.printStackTrace();
	            } catch (Exception ex) {
	                System.out.println("Error in waiting: " + ex);
	                ex.printStackTrace();
	            }
				// Signalling itself after each wait, timed out or not, sets sendNotify and raises
				// the count, so this returns after at most one wait of roughly timeout
				// milliseconds.
				signal();
	        }
			isWaiting = false;
		}
		signalCount--;
	}
}
