/*
 * Counts signals so none are lost: each signal() adds one, and waitForSignal blocks until the
 * count is positive, then takes one. The timed wait, when it times out without a notify, calls
 * signal() itself, so it returns just as if it had been signalled.
 */
package lorlelin.util;

public class Signaler {
	private int signalCount = 0;
	private boolean isWaiting = false;
	private boolean sendNotify = false;

	public synchronized void signal() {
		signalCount++;

		if (isWaiting) {
			try {
				sendNotify = true;
				notify();
			} catch (Exception e) {
				System.out.println("Error in signaling: " + e);
				e.printStackTrace();
			}
		}
	}

	public synchronized void waitForSignal() {
		while (signalCount == 0) {
			sendNotify = false;
			isWaiting = true;

			// Only signal() sets sendNotify, so a spurious wakeup loops back into wait.
			while (!sendNotify) {
				try {
					wait();
				} catch (Exception e) {
					System.out.println("Error in waiting: " + e);
					e.printStackTrace();
				}
			}
			isWaiting = false;
		}
		signalCount--;
	}
	
	public synchronized void waitForSignal(long timeout) {
		// A zero or negative timeout returns at once and takes no signal.
		if (timeout < 1) {
			return;
		}
		
		while (signalCount == 0) {
			sendNotify = false;
			isWaiting = true;

			while (!sendNotify) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
						System.out.println("waitForSignal: should never get here");
						e.printStackTrace();
				}
				catch (Exception e) {
					System.out.println("Error in waiting: " + e);
					e.printStackTrace();
				}
				
				// On timeout the self-signal sets sendNotify and adds one to the count, which the
				// decrement below then takes back.
				if (!sendNotify) {
					signal();
				}
			}
			
			isWaiting = false;
		}
		signalCount--;
	}
}
